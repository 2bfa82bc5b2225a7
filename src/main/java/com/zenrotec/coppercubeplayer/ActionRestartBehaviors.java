/*
 * Resets the animators of one scene node, which is either the current node or the node found by
 * SceneNodeToRestart through the scene manager. createClone remaps that id when it equals the old
 * current node id.
 */
package com.zenrotec.coppercubeplayer;

//Action for restarting the behaviors of a scene node
public class ActionRestartBehaviors  extends Action
{
	public boolean ChangeCurrentSceneNode;
	public int SceneNodeToRestart;

	@Override
	public Action createClone(int oldCurrentNodeId, int newCurrentNodeID)
	{
		ActionRestartBehaviors clone = new ActionRestartBehaviors();

		clone.SceneNodeToRestart = this.SceneNodeToRestart;
		clone.ChangeCurrentSceneNode = this.ChangeCurrentSceneNode;


		// fix scene node references
		if (clone.SceneNodeToRestart == oldCurrentNodeId) clone.SceneNodeToRestart = newCurrentNodeID;

		return clone;
	}

	@Override
	public void execute(SceneNode currentNode, SceneManager sceneManager) 
	{
		if (currentNode == null || sceneManager == null)
			return;

		SceneNode node;

		if (ChangeCurrentSceneNode)
			node = currentNode;
		else
			node = SceneNodeToRestart != -1 ? sceneManager.getSceneNodeFromId(SceneNodeToRestart) : null;

		if (node!=null)
		{
			Animator anim;

			// Animators are reset in list order, and null entries are skipped.
			for (int i=0; i<node.Animators.size(); ++i)
			{
				anim = node.Animators.get(i);
				if (anim != null)
				{
					anim.reset();
				}
			}
		}
	}
}
