/*
 * Changes the Visible flag of one scene node when executed: hides it, shows it or flips it, as
 * InvisibleMakeType selects. The node is either the node passed to execute or the one looked up by
 * SceneNodeToMakeInvisible through the scene manager. createClone copies the settings and remaps
 * that id when it equals the old current node id.
 */
package com.zenrotec.coppercubeplayer;

// Action makeing a scene node visible or invivisble
public class ActionMakeSceneNodeInvisible  extends Action
{
	private static final int EIT_MAKE_INVISIBLE = 0;
	private static final int EIT_MAKE_VISIBLE = 1;
	private static final int EIT_TOGGLE_VISIBILITY = 2;

	/**
	 * Selects the case in execute: 0 hides, 1 shows and 2 toggles. Any other value leaves the node
	 * unchanged.
	 */
	public int InvisibleMakeType;
	/**
	 * Scene node id. The value -1 means no node, so execute does nothing unless
	 * ChangeCurrentSceneNode is set.
	 */
	public int SceneNodeToMakeInvisible;
	public boolean ChangeCurrentSceneNode;


	@Override
	public  Action createClone(int oldCurrentNodeId, int newCurrentNodeID)
	{
		ActionMakeSceneNodeInvisible clone = new ActionMakeSceneNodeInvisible();

		clone.InvisibleMakeType = this.InvisibleMakeType;
		clone.SceneNodeToMakeInvisible = this.SceneNodeToMakeInvisible;
		clone.ChangeCurrentSceneNode = this.ChangeCurrentSceneNode;

		// fix scene node references
		if (clone.SceneNodeToMakeInvisible == oldCurrentNodeId) clone.SceneNodeToMakeInvisible = newCurrentNodeID;		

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
			node = SceneNodeToMakeInvisible != -1 ? sceneManager.getSceneNodeFromId(SceneNodeToMakeInvisible) : null;

		if (node== null)
			return;

		switch(InvisibleMakeType)
		{
		case EIT_MAKE_INVISIBLE:
			node.Visible = false;
			break;

		case EIT_MAKE_VISIBLE:
			node.Visible = true;
			break;

		case EIT_TOGGLE_VISIBILITY:
			node.Visible =! node.Visible;
			break;
		}
	}
}
