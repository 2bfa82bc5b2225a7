package com.zenrotec.coppercubeplayer;

/// We can modifiy the position of a target scene node

public class ActionChangeSceneNodePosition extends Action
{
	// change types
	
	//! The position will be set to the specified vector
	private static final int EIT_ABSOLUTE_POSITION = 0;
	
	//! The current position will be changed by moving the current position relative to the old
	private static final int EIT_RELATIVE_POSITION = 1;
	
	//! The current position will be changed by moving the current position relative to another scene node
	private static final int EIT_RELATIVE_TO_SCENE_NODE = 2;
	
	//! The node will be moved in its own facing direction by the length of the specified vector
	private static final int EIT_RELATIVE_IN_FACING_DIRECTION = 3;

	//! The scene nodes position will be changed to a random position in the specified area
	private static final int EIT_RANDOM_POSITION = 4;
	
	/**
	 * Offsets Vector from the scene manager's LastBulletImpactPosition.
	 */
	private static final int EIT_RELATIVE_TO_LAST_BULLET_IMPACT = 5;
	

	/**
	 * Defaults to absolute placement of the specified node, applied at once.
	 */
	public ActionChangeSceneNodePosition()
	{
		PositionChangeType = EIT_ABSOLUTE_POSITION;
		ChangeCurrentSceneNode = false;
		RelativeToCurrentSceneNode = false;
		Vector = null;		
		TimeNeededForMovementMs = 0;
		UseAnimatedMovement = false;
	}

	//! The type of change
	public int PositionChangeType;

	//! The id of the scene node which position will be changed
	public int SceneNodeToChangePosition;

	//! Specifies if the scene node that initiated this action should be changed instead of the specified node
	public boolean ChangeCurrentSceneNode;
	
	//! The id of the scene node which position will be used for calculations
	public int SceneNodeRelativeTo;
	
	//! Specifies if the scene node that initiated this to which the calculations will be done.
	public boolean RelativeToCurrentSceneNode;

	//! A vector. Meaning can vary depending on type
	public Vect3dF Vector;
	
	//! An area, only used if position change rype is RandomPosition
	public Vect3dF Area3DEnd;

	//! If > 0 then the change will not directly be done but using an animator with this duration in thousandths of seconds.
	public int TimeNeededForMovementMs;

	//! If to use animated movement
	public boolean UseAnimatedMovement;
	

	//! create a clone of this action
	//! \param oldNodeId Scene node id which may be referenced, to be replaced with newNodeId
	//! \param newNodeId Scene node id which may be referenced, did replace oldNodeId
	//! \return Clone of this action.
	public Action createClone(int oldNodeID, int newNodeID)
	{
		ActionChangeSceneNodePosition copy = new ActionChangeSceneNodePosition();
		copy.PositionChangeType = this.PositionChangeType;
		copy.SceneNodeToChangePosition = this.SceneNodeToChangePosition;
		copy.SceneNodeRelativeTo = this.SceneNodeRelativeTo;
		copy.ChangeCurrentSceneNode = this.ChangeCurrentSceneNode;
		copy.RelativeToCurrentSceneNode = this.RelativeToCurrentSceneNode;
		// Vectors are cloned so the copy and the original never share them. Node ids equal to
		// oldNodeID are remapped to newNodeID below.
		copy.Vector = this.Vector != null ? this.Vector.clone() : null;
		copy.Area3DEnd = this.Area3DEnd != null ? this.Area3DEnd.clone() : null;
		copy.UseAnimatedMovement = this.UseAnimatedMovement;
		copy.TimeNeededForMovementMs = this.TimeNeededForMovementMs;

		if (copy.SceneNodeToChangePosition == oldNodeID)
			copy.SceneNodeToChangePosition = newNodeID;

		if (copy.SceneNodeRelativeTo == oldNodeID)
			copy.SceneNodeRelativeTo = newNodeID;

		return copy;
	}

	//! Executes the action
	public void execute(SceneNode currentNode, SceneManager smgr)
	{
		if (currentNode == null || smgr == null)
			return;

		// ChangeCurrentSceneNode takes precedence over the id. An id of -1 means no target, and
		// execution stops.
		SceneNode changeNode = null;
		if (ChangeCurrentSceneNode)
			changeNode = currentNode;
		else
		if (SceneNodeToChangePosition != -1)
			changeNode = smgr.getSceneNodeFromId(SceneNodeToChangePosition);

		if (changeNode == null)
			return;

		Vect3dF finalPos = null;
		switch(PositionChangeType)
		{
			case EIT_ABSOLUTE_POSITION:
				finalPos = Vector.clone();
				break;
			case EIT_RELATIVE_POSITION:
				finalPos = changeNode.Pos.add(Vector);
				break;
			case EIT_RELATIVE_IN_FACING_DIRECTION:
				{
					// Only the length of Vector is used here, so (3,4,0) moves the node 5 units
					// forward.
					float distance = Vector.getLength();

					// get the direction vector of the scene node we are facing now

					Matrix4 mat = changeNode.AbsoluteTransformation;
					// Forward is the local +X axis turned by the absolute transformation. Cameras
					// use the direction to their target instead.
					Vect3dF dir = new Vect3dF(1,0,0);
					mat.rotateVect(dir);

					//! if changeNode is a camera, we set the facing direction to the camera target position
					if (changeNode instanceof CameraSceneNode)
					{
						CameraSceneNode cam = (CameraSceneNode)changeNode;
						dir = cam.getTarget().substract(cam.Pos);
					}

					// set the vector to the needed length to get the position we need
					dir.setLength(distance);
					// now add this vector to the current position of the node to get the needed final position
					finalPos = changeNode.Pos.add(dir);
				}
				break;
			case EIT_RELATIVE_TO_SCENE_NODE:
				{
					SceneNode otherNode = null;
					if (RelativeToCurrentSceneNode)
						otherNode = currentNode;
					else
					if (SceneNodeRelativeTo != -1)
						otherNode = smgr.getSceneNodeFromId(SceneNodeRelativeTo);

					// If the reference node is missing, finalPos stays null and the node does not
					// move.
					if (otherNode != null)
						finalPos = otherNode.Pos.add(Vector);
				}
				break;
			case EIT_RANDOM_POSITION:
				{
					// The box is grown from both corners, so Vector and Area3DEnd may come in any
					// order. For example, (10,0,0) and (0,5,0) give X in [0,10), Y in [0,5) and Z
					// = 0.
					Box3dF box = new Box3dF();
					box.resetByVector(Vector);
					box.addInternalPointByVector(Area3DEnd);
					// this is a random position in this area:
					finalPos = new Vect3dF();
					finalPos.X = box.MinEdge.X + (float) (Math.random() * (box.MaxEdge.X - box.MinEdge.X));
					finalPos.Y = box.MinEdge.Y + (float) (Math.random() * (box.MaxEdge.Y - box.MinEdge.Y));
					finalPos.Z = box.MinEdge.Z + (float) (Math.random() * (box.MaxEdge.Z - box.MinEdge.Z));
				}
				break;

			case EIT_RELATIVE_TO_LAST_BULLET_IMPACT:
				{
					finalPos = smgr.LastBulletImpactPosition.add(Vector);
				}
				break;
		}

		// set the final position new in the scene node
		if (finalPos != null)
		{
			// A duration of zero or less sets the position at once, even when animated movement is
			// on.
			if (!UseAnimatedMovement || TimeNeededForMovementMs <= 0)
			{
				changeNode.Pos = finalPos;
			}
			else
			{
				// add animator
				AnimatorFlyStraight anim = new AnimatorFlyStraight();
				// Start is cloned so later changes to Pos do not shift the animation's start. The
				// animator is flagged to delete itself once End is reached.
				anim.Start = changeNode.Pos.clone();
				anim.End = finalPos;
				anim.TimeForWay = TimeNeededForMovementMs;
				anim.DeleteMeAfterEndReached = true;
				anim.recalculateImidiateValues();
				changeNode.addAnimator(anim);
			}
		}
	}    
};
