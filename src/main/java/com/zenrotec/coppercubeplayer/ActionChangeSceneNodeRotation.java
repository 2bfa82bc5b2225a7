package com.zenrotec.coppercubeplayer;

/// We can modifiy the rotation of a target scene node.

public class ActionChangeSceneNodeRotation extends Action
{
	// change types
	
	private static final int EIT_ABSOLUTE_ROTATION = 0;
	
	private static final int EIT_RELATIVE_ROTATION = 1;
	
	/**
	 * Defaults to absolute rotation of the specified node, without animation.
	 */
	public ActionChangeSceneNodeRotation()
	{
		RotationChangeType = EIT_ABSOLUTE_ROTATION;
		ChangeCurrentSceneNode = false;
		Vector = null;		
		RotateAnimated = false;
		TimeNeededForRotationMs = 0;
	}

	//! The type of change
	public int RotationChangeType;

	//! The id of the scene node which rotation will be changed
	public int SceneNodeToChangeRotation;

	//! Specifies if the scene node that initiated this action should be changed instead of the specified node
	public boolean ChangeCurrentSceneNode;

	//! the Vector
	public Vect3dF Vector;
	
	//! If to rotate the scene node using an animator to animate the rotation.
	public boolean RotateAnimated;
	
	//! Duration of the animated rotation in milliseconds.
	public int TimeNeededForRotationMs;

	//! create a clone of this action
	//! \param oldNodeId Scene node id which may be referenced, to be replaced with newNodeId
	//! \param newNodeId Scene node id which may be referenced, did replace oldNodeId
	//! \return Clone of this action.
	public Action createClone(int oldNodeID, int newNodeID)
	{
		ActionChangeSceneNodeRotation copy = new ActionChangeSceneNodeRotation();
		copy.RotationChangeType = this.RotationChangeType;
		copy.SceneNodeToChangeRotation = this.SceneNodeToChangeRotation;
		copy.ChangeCurrentSceneNode = this.ChangeCurrentSceneNode;
		copy.Vector = this.Vector != null ? this.Vector.clone() : null;
		copy.RotateAnimated = this.RotateAnimated;
		copy.TimeNeededForRotationMs = this.TimeNeededForRotationMs;

		if (copy.SceneNodeToChangeRotation == oldNodeID)
			copy.SceneNodeToChangeRotation = newNodeID;

		return copy;
	}

	//! Executes the action
	public void execute(SceneNode currentNode, SceneManager smgr)
	{
		if (currentNode == null || smgr == null)
			return;

		// ChangeCurrentSceneNode takes precedence over the id. An id of -1 or an unknown id stops
		// execution.
		SceneNode changeNode = null;
		if (ChangeCurrentSceneNode)
			changeNode = currentNode;
		else
			if (SceneNodeToChangeRotation != -1)
				changeNode = smgr.getSceneNodeFromId(SceneNodeToChangeRotation);

		if (changeNode == null)
			return;

		// now affect the scene node

		Vect3dF finalRot = null;
		// Types other than 0 and 1 leave finalRot null, so the rotation stays unchanged.
		switch(RotationChangeType)
		{
			case EIT_ABSOLUTE_ROTATION:
				finalRot = Vector.clone();
				break;
			case EIT_RELATIVE_ROTATION:
				// Relative mode offsets the current Rot by Vector instead of replacing it.
				finalRot = changeNode.Rot.add(Vector);
				break;
		}

		if (finalRot != null)
		{
			if (!RotateAnimated)
			{
				changeNode.Rot = finalRot;
			}
			else
			{
				AnimatorRotation anim = new AnimatorRotation();
				// The animator turns from the current rotation to finalRot over
				// TimeNeededForRotationMs. Rot itself is not set here.
				anim.setRotateToTargetAndStop(finalRot, changeNode.Rot, TimeNeededForRotationMs);
				changeNode.addAnimator(anim);
			}
		}
	}	    
};
