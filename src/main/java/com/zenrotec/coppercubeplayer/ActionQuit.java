/*
 * Asks the cursor control given at construction to quit when executed; each clone shares that same
 * cursor control.
 */
package com.zenrotec.coppercubeplayer;

//ActionQuit quits the complete application
public class ActionQuit  extends Action
{
	ICursorControl cursorControl;

	public ActionQuit(ICursorControl cControl)
	{
		cursorControl = cControl;
	}

	@Override
	public  Action createClone(int oldCurrentNodeId, int newCurrentNodeID)
	{
		return 	new ActionQuit(cursorControl);
	}

	@Override
	public void execute(SceneNode currentNode, SceneManager sceneManager) 
	{
		// Nothing happens without a scene manager or a cursor control.
		if (sceneManager == null || cursorControl == null)
			return;
		cursorControl.quit();
	}
}
