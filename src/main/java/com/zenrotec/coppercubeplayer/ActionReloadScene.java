/*
 * Reloads the scene named by SceneName by passing it to the static LastActionHandler.
 */
package com.zenrotec.coppercubeplayer;

//ActionReloadScene reloads a scene
public class ActionReloadScene  extends Action
{
	public String SceneName;

	@Override
	public Action  createClone(int oldCurrentNodeId, int newCurrentNodeID)
	{
		ActionReloadScene clone = new ActionReloadScene();

		clone.SceneName = this.SceneName;

		return clone;
	}

	@Override
	public void execute(SceneNode currentNode, SceneManager sceneManager) 
	{
		if (currentNode == null || sceneManager == null)
			return;

		// A current node and a set LastActionHandler are both required; otherwise the reload is
		// skipped without notice.
		if (ActionHandler.LastActionHandler==null) return;
		ActionHandler. LastActionHandler.reloadScene(SceneName);
	}
}
