package com.zenrotec.coppercubeplayer;

///! We can modifiy the scale of a target scene node.

public class ActionChangeSceneNodeScale extends Action
{
	// change type
	
	private static final int EIT_ABSOLUTE_SCALE = 0;
	
	private static final int EIT_RELATIVE_SCALE = 1;

	public ActionChangeSceneNodeScale()
	{
		ScaleChangeType = EIT_ABSOLUTE_SCALE;
		ChangeCurrentSceneNode = false;
		Vector = null;		
	}
	
	//! The type of change
	public int ScaleChangeType;

	//! The id of the scene node which scale will be changed
	public int SceneNodeToChangeScale;

	//! Specifies if the scene node that initiated this action should be changed instead of the specified node
	public boolean ChangeCurrentSceneNode;

	//! the Vector
	public Vect3dF Vector;
	
	
	//! create a clone of this action
	//! \param oldNodeId Scene node id which may be referenced, to be replaced with newNodeId
	//! \param newNodeId Scene node id which may be referenced, did replace oldNodeId
	//! \return Clone of this action.
	public Action createClone(int oldNodeID, int newNodeID)
	{
		ActionChangeSceneNodeScale copy = new ActionChangeSceneNodeScale();
		copy.ScaleChangeType = this.ScaleChangeType;
		copy.SceneNodeToChangeScale = this.SceneNodeToChangeScale;
		copy.ChangeCurrentSceneNode = this.ChangeCurrentSceneNode;
		copy.Vector = this.Vector != null ? this.Vector.clone() : null;

		// Only a target equal to oldNodeID is remapped. Any other target is kept as it is.
		if (copy.SceneNodeToChangeScale == oldNodeID)
			copy.SceneNodeToChangeScale = newNodeID;

		return copy;
	}
	
	
	//! Executes the action
	public void execute(SceneNode currentNode, SceneManager smgr)
	{
		if (currentNode == null || smgr == null)
			return;

		SceneNode changeNode = null;
		if (ChangeCurrentSceneNode)
			changeNode = currentNode;
		else
		if (SceneNodeToChangeScale != -1)
			changeNode = smgr.getSceneNodeFromId(SceneNodeToChangeScale);

		if (changeNode == null)
			return;

		// Unknown types leave Scale unchanged. Relative mode multiplies the current scale by
		// Vector, so (1,2,1) with (2,2,2) gives (2,4,2).
		switch(ScaleChangeType)
		{
		case EIT_ABSOLUTE_SCALE:
			// Cloned so the node never shares the action's Vector.
			changeNode.Scale = Vector.clone();
			break;
		case EIT_RELATIVE_SCALE:
			changeNode.Scale = changeNode.Scale.multiplyWithVect(Vector);
			break;
		}   
	}
};
