/*
 * Holds one typed property of an extension script and turns a list of them into JavaScript
 * assignment statements. Type selects which value field is used. generateInitJavaScriptCode writes
 * one "prefix + Name = value; " statement per non-null property, and createClone copies a property
 * for a cloned node.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class ExtensionScriptProperty
{
	static final int EESP_TYPE_FLOAT = 1;
	static final int EESP_TYPE_STRING = 2;
	static final int EESP_TYPE_BOOL = 3;
	static final int EESP_TYPE_VECTOR = 6;
	static final int EESP_TYPE_TEXTURE = 7;
	static final int EESP_TYPE_OBJECT_DESCRIPTION = 8; // a scene node id
	static final int EESP_TYPE_FUNCTION = 9; // a function
	
	/**
	 * The vector is copied and the action handler is cloned with the old and new node ids, while
	 * the string and texture are shared with the original.
	 */
	public ExtensionScriptProperty createClone(int oldNodeId, int newNodeId)
	{
		ExtensionScriptProperty p = new ExtensionScriptProperty();
		
		p.Type = Type;
		p.Name = Name;
		p.StringValue = StringValue;
		p.VectorValue = (VectorValue != null) ? VectorValue.clone() : null;
		p.FloatValue = FloatValue;
		p.IntValue = IntValue;
		p.ActionHandlerValue = ActionHandlerValue != null ? ActionHandlerValue.createClone(oldNodeId, newNodeId) : null;
		p.TextureValue = TextureValue; // use same texture on clone
		
		return p;
	}
	
	private static String stringReplace(String str, String from, String to)
	{
		return str.replace(from, to);
	}
	
	//! escapes backslashes, double quotes and line breaks for a double-quoted script string
	private static String escape(String str)
	{
		// Backslashes are doubled first. Otherwise the backslashes added in front of quotes and
		// line breaks would be doubled again.
		return stringReplace(stringReplace(stringReplace(stringReplace(str, "\\", "\\\\"), "\"", "\\\""),
			"\n", "\\n"), "\r", "\\r");
	}
	
	/**
	 * For example, prefix "p.", Name "speed" and float 2.5 give "p.speed = 2.5; ". Type codes not
	 * listed in the switch, such as 4 or 5, fall to default and write IntValue.
	 */
	public static String generateInitJavaScriptCode(String functionPrefix, ArrayList<ExtensionScriptProperty> props)
	{
		String s = "";
		
		for (int i=0; i<props.size(); ++i)
		{
			ExtensionScriptProperty p = props.get(i);
			if (p == null)
				continue;
				
			s += functionPrefix + p.Name + " = ";
				
			switch(p.Type)
			{
				case EESP_TYPE_FUNCTION:
					{
						// register this function
						s += ScriptingInterface.getScriptingInterface().registerExtensionScriptActionHandler(p.ActionHandlerValue) + "; ";
					}
					break;
				
				default:
					s += p.IntValue + "; ";
					break;
				
				case EESP_TYPE_STRING:
					// Backslashes, double quotes and line breaks are escaped: a"b becomes "a\"b".
					s += "\"" + escape(p.StringValue) + "\"; ";
					break;
					
				case EESP_TYPE_OBJECT_DESCRIPTION:
					s += "ccbGetSceneNodeFromId(" + p.IntValue + "); ";
					break;
				
				case EESP_TYPE_FLOAT:
					s += p.FloatValue + "; ";
					break;
					
				case EESP_TYPE_VECTOR:
					// A vector property requires a non-null VectorValue.
					s += "new vector3d(" + p.VectorValue.X + ", " + p.VectorValue.Y + ", " + p.VectorValue.Z + "); ";
					break;
				
				case EESP_TYPE_BOOL:
					// Any non-zero IntValue becomes true.
					s += ((p.IntValue != 0) ? "true" : "false") + "; ";
					break;
					
				case EESP_TYPE_TEXTURE:
					s += "\"" + (p.TextureValue != null ? escape(p.TextureValue.Name) : "") + "\"; ";
					break;
				
			}
		}
		
		return s;
	}
	
	public int Type;
	public String Name;
	public String StringValue;
	public Vect3dF VectorValue;
	public double FloatValue;
	public int IntValue;
	public ActionHandler ActionHandlerValue;
	public FlaceTexture TextureValue;
}
