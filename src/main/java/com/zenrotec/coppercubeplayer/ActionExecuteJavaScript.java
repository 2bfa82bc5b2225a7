package com.zenrotec.coppercubeplayer;

//!  JavaScript can be executed with this action.
public class ActionExecuteJavaScript extends Action
{
	//! The JavaScript Code to execute
	public String JScript;

	//! create a clone of this action
	//! \param oldNodeId Scene node id which may be referenced, to be replaced with newNodeId
	//! \param newNodeId Scene node id which may be referenced, did replace oldNodeId
	//! \return Clone of this action.
	public Action createClone(int oldNodeID, int newNodeID)
	{
		ActionExecuteJavaScript copy = new ActionExecuteJavaScript();
		copy.JScript = JScript;

		return copy;
	}

	//! Executes the action
	public void execute(SceneNode currentNode, SceneManager smgr)
	{
		// Unlike other actions, a null node or manager does not stop execution. Only a missing or
		// empty script does.
		if (JScript == null || JScript.isEmpty())
			return;

		// call JavaScript

		try
		{
			ScriptingInterface si = ScriptingInterface.getScriptingInterface();

			//Setup current Node for the javascript-interface
			si.currentNode = currentNode;

			si.executeCode( JScript, "jscript_Action");

			//Set current Node to null
			si.currentNode = null;
		}
		catch(Exception e)
		{
			// Script errors are printed, not rethrown.
			Debug.print("Error calling javascript " + e);
		}
	}
}
