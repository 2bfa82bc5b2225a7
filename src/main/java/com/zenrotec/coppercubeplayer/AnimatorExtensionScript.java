package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class AnimatorExtensionScript extends Animator
{
	public String JsClassName; 	// name of the javascript class handling the animator. Script of this class should be loaded into javascript engine at start.
	public ArrayList<ExtensionScriptProperty> Properties = new ArrayList<ExtensionScriptProperty>(); // properties, see ExtensionScriptProperty. May contain null values.
	
	private boolean bAcceptsMouseEvents = false; // true if onMouseEvent is defined.
	private boolean bAcceptsKeyboardEvents = false; // true if onKeyEvent is defined.
	
	/**
	 * -1 means the script object does not exist yet. The first animateNode call replaces it with a
	 * unique id, which is the key into _ccbScriptCache for all later calls.
	 */
	private int ScriptIndex = -1;
	
	private boolean bIsAttachedToCamera = false;
	
	protected SceneManager SMGr;
	
	
	public AnimatorExtensionScript(SceneManager smgr)
	{
		SMGr = smgr;
	}
	
	// Sets if the script accepts mouse and keyboard events.
	// this can be used to set what the javascript object does in its events like onKeyEvent and onMouseEvent. If both parameters are false,
	// this animator does not care about any events at all.
	public void setAcceptsEvents(boolean acceptMouse, boolean acceptKeys)
	{
		bAcceptsMouseEvents = acceptMouse;
		bAcceptsKeyboardEvents = acceptKeys;
		
		// Registration is skipped once animateNode has found this animator on a camera node, and
		// when there is no scene manager.
		if (!bIsAttachedToCamera && SMGr != null)
			SMGr.registerSceneNodeAnimatorForEvents(this, false);		
	}

	public boolean animateNode(SceneNode node, int time) 
	{
		if (node == null)
			return false;
		
		// execute animate event
			
		if (JsClassName == null || JsClassName.length() == 0)
			return false;
		
		ScriptingInterface si = ScriptingInterface.getScriptingInterface();
		// Every script below runs with this animator marked as the running one. The mark is
		// cleared before the only return that follows.
		si.setCurrentlyRunningExtensionScriptAnimator(this);
		
		// This runs once per animator: it creates the script object, applies the property values
		// inside a try, and reports which event handlers it defines.
		if (ScriptIndex == -1)
		{
			ScriptIndex = si.getUniqueCounterID();
			
			// create new object of it.			
			String s = "if (typeof _ccbScriptCache == 'undefined') _ccbScriptCache = new Array(); _ccbScriptCache[" + ScriptIndex + "] = new ";			
			s += JsClassName;
			s += "();";
			si.executeCode(s, JsClassName +"_init0");
			
			
			String varname = "_ccbScriptCache[" + ScriptIndex + "].";						
			
			// execute init event
			
			String code = "try {";
			code += ExtensionScriptProperty.generateInitJavaScriptCode(varname, Properties);
			code += "} catch(e) { }";					

			si.executeCode(code, JsClassName +"_init1");
			
			// register mouse and key event handling
			
			bIsAttachedToCamera = (node instanceof FlaceCameraSceneNode) ? true : false;
			
			// The two flags tell whether the script object has onMouseEvent and onKeyEvent. Errors
			// from the call are ignored.
			code = "try { ccbRegisterBehaviorEventReceiver(typeof " + varname + "onMouseEvent != 'undefined', " +
			"typeof " + varname + "onKeyEvent != 'undefined'); } catch(e) { }";
			
			si.executeCode(code, JsClassName +"_register");
		}
		
		if (ScriptIndex != -1)
		{			
			String s;
			
			// onAnimate gets the node looked up by its Id, plus the current time. Script errors
			// are printed, not propagated, so this method still returns true.
			s = "try {  _ccbScriptCache[" + ScriptIndex + "].onAnimate(ccbGetSceneNodeFromId(";
			s += node.Id;			
			s += "), ";
			s += time;
			s += "); } catch(e) { print('Error running animator: ' + e); }";
			
			si.executeCode(s, JsClassName );
		}
		
		si.setCurrentlyRunningExtensionScriptAnimator(null);	
		return true;
	}

	public Animator createClone(SceneNode node, SceneManager newManager, int oldNodeId, int newNodeId) 
	{
		AnimatorExtensionScript newOne = new AnimatorExtensionScript(newManager);
		
		newOne.JsClassName = JsClassName;
		
		// Null entries are copied as null, so property indexes in the clone match this list.
		for (int i=0; i<Properties.size(); ++i)
		{
			ExtensionScriptProperty p = Properties.get(i);
			
			if (p != null)
				newOne.Properties.add(p.createClone(oldNodeId, newNodeId));
			else
				newOne.Properties.add(null);
		}
		
		return newOne;
	}

	public Action findAction(Class<?> searchedAction) 
	{
		for (int i=0; i<Properties.size(); ++i)
		{
			ExtensionScriptProperty p = Properties.get(i);
			
			// type 9: action handler property
			if (p != null && p.Type == 9 && p.ActionHandlerValue != null)
			{
				Action a = p.ActionHandlerValue.findAction(searchedAction);
				if (a != null)
					return a;
			}			
		}
		
		return null;
	}
	
	/**
	 * The event types sent are 0 move, 1 wheel (value is the direction), 2 button up and 3 button
	 * down. Unlike onAnimate, this call has no try/catch.
	 */
	private void sendMouseEvent(int eventType, int value)
	{
		if (bAcceptsMouseEvents)
		{
			String s = "_ccbScriptCache[" + ScriptIndex + "].onMouseEvent(";
			s += eventType;
			s += ",";
			s += value;
			s += ");";
			
			ScriptingInterface.getScriptingInterface().executeCode(s, JsClassName + "_onmouse");
		}		
	}
	
	private void sendKeyEvent(int keyCode, boolean down)
	{
		if (bAcceptsKeyboardEvents)
		{
			String s = "_ccbScriptCache[" + ScriptIndex + "].onKeyEvent(";
			s += keyCode;
			s += ", ";
			s += down ? "true);" : "false);";
	
			ScriptingInterface.getScriptingInterface().executeCode(s, JsClassName + "_onkey");
		}
	}
	
	// called when a mouse button is pressed. If returns true, the click is stopped
	public boolean onMouseDown(int x, int y, int button, int pointerId)
	{
		// Always returns false, so this animator never stops a click.
		sendMouseEvent(3, 0);
		return false;
	}
	
	// called when the mouse wheel is moved
	public void onMouseWheel(int direction)
	{
		sendMouseEvent(1, direction);
	}
	
	// called when a mouse button is released
	public boolean onMouseUp(int x, int y, int button, int pointerId)
	{
		sendMouseEvent(2, 0);
		return false;
	}
		
	// called when the mouse was moved
	public boolean onMouseMove(int x, int y, int pointerId)
	{
		sendMouseEvent(0, 0);
		return false;
	}

	// called when a key was pressed
	public void onKeyDown(char key)
	{
		sendKeyEvent(key, true);
	}
	
	// called when a key was released
	public void onKeyUp(char key)
	{
		sendKeyEvent(key, false);
	}
}
