package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

//! A script can be specified which can access and modify the scene node affected by this action a lot more than normal actions.
public class ActionExtensionScript extends Action
{
	// name of the java script class to load and execute.
	public String JsClassName;

	//! Properties which can be saved from the editor and other places
	public ArrayList<ExtensionScriptProperty> Properties;

	//! Executes the action
	public void execute(SceneNode currentNode, SceneManager smgr)
	{
		if (JsClassName == null || JsClassName.length() == 0 || currentNode == null)
			return;

		// call JavaScript

		ScriptingInterface si = ScriptingInterface.getScriptingInterface();

		// For class Foo this builds "_ccbScriptTmp = new Foo();", creating the instance in a
		// script variable.
		String code = "_ccbScriptTmp = new ";
		code +=       JsClassName;
		code +=       "()";

		si.executeCode(code +";", JsClassName + "_init");

		// Property setup and execution are wrapped in try/catch, so script errors there are
		// swallowed.
		code = "try { ";
		code += ExtensionScriptProperty.generateInitJavaScriptCode("_ccbScriptTmp.", Properties);
		code += "} catch(e) { }";

		// execute initialization
		si.executeCode(code, JsClassName + "_init2");

		code = "try { _ccbScriptTmp.execute(ccbGetSceneNodeFromId(";
		// For node id 42 this runs _ccbScriptTmp.execute(ccbGetSceneNodeFromId(42)).
		code += String.valueOf(currentNode.Id);
		code += ")); } catch(e) { }";

		// execute the script on the node
		si.executeCode(code, JsClassName);
	}

	//! create a clone of this action
	//! \param oldNodeId Scene node id which may be referenced, to be replaced with newNodeId
	//! \param newNodeId Scene node id which may be referenced, did replace oldNodeId
	//! \return Clone of this action.
	public Action createClone(int oldNodeID, int newNodeID)
	{
		ActionExtensionScript copy = new ActionExtensionScript();
		copy.JsClassName = JsClassName;

		// Null properties are kept as null so positions match the original list.
		for (int i=0; i<Properties.size(); ++i)
		{
			ExtensionScriptProperty p = Properties.get(i);
			if (p != null)
				copy.Properties.add(p.createClone(oldNodeID, newNodeID));
			else
				copy.Properties.add(null);
		}
		return copy;
	}
	
	public ActionExtensionScript()
	{
		Properties= new ArrayList<ExtensionScriptProperty>();
	}
}
