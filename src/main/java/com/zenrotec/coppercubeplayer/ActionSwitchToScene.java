/*
 * Switches scenes through the static ActionHandler.LastActionHandler, passing SceneName. It does
 * nothing without a source node, a scene manager or that handler.
 */
package com.zenrotec.coppercubeplayer;

public class ActionSwitchToScene extends Action
{
	public String SceneName;
	
    public Action createClone(int clonedScenenodeId, int newClonedScenenodeId)
    {
    	ActionSwitchToScene newone = new ActionSwitchToScene();

    	newone.SceneName = this.SceneName;

    	return newone;
    }
    
	@Override
	public void execute(SceneNode SourceNode, SceneManager sceneManager) 
	{
		if (SourceNode == null || sceneManager == null)
			return;

		if (ActionHandler.LastActionHandler == null) 
			return;

		ActionHandler.LastActionHandler.gotoScene(SceneName, true);
	}

}
