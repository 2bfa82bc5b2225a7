/*
 * Moves the point a camera looks at, either at once or by a straight flight over time. The camera
 * is the current node or the one found by SceneNodeToChangePosition, and PositionChangeType
 * decides how the new target is built from Vector. An animated move adds a self-deleting
 * AnimatorFlyStraight that drives the target rather than the position. An instant move sets the
 * target and also points any first-person camera animator at it.
 */
package com.zenrotec.coppercubeplayer;

//ActionSetCameraTarget sets the target of a camera in the scene
public class ActionSetCameraTarget  extends Action
{
	private static final int EIT_ABSOLUTE_POSITION = 0;
	private static final int EIT_RELATIVE_POSITION = 1;
	private static final int EIT_RELATIVE_TO_SCENE_NODE = 2;

	/**
	 * 0 uses Vector as the absolute target, 1 offsets Vector from the camera's own position, and 2
	 * offsets it from another node's position.
	 */
	public int PositionChangeType;
	public int SceneNodeToChangePosition;
	public int SceneNodeRelativeTo;
	public boolean ChangeCurrentSceneNode;
	public boolean RelativeToCurrentSceneNode;
	public Vect3dF Vector;
	public boolean UseAnimatedMovement = false;
	public int TimeNeededForMovementMs = 0;

	@Override
	public Action createClone(int oldCurrentNodeId, int newCurrentNodeID)
	{
		ActionSetCameraTarget clone = new ActionSetCameraTarget();

		clone.PositionChangeType = this.PositionChangeType;
		clone.SceneNodeToChangePosition = this.SceneNodeToChangePosition;
		clone.SceneNodeRelativeTo = this.SceneNodeRelativeTo;
		clone.ChangeCurrentSceneNode = this.ChangeCurrentSceneNode;
		clone.RelativeToCurrentSceneNode = this.RelativeToCurrentSceneNode;		
		clone.Vector = this.Vector != null ? this.Vector.clone() : null;
		clone.UseAnimatedMovement = this.UseAnimatedMovement;
		clone.TimeNeededForMovementMs = this.TimeNeededForMovementMs;

		// fix scene node references
		if (clone.SceneNodeToChangePosition == oldCurrentNodeId) clone.SceneNodeToChangePosition = newCurrentNodeID;
		if (clone.SceneNodeRelativeTo == oldCurrentNodeId) clone.SceneNodeRelativeTo = newCurrentNodeID;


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
			node = SceneNodeToChangePosition != -1 ? sceneManager.getSceneNodeFromId(SceneNodeToChangePosition) : null;


		CameraSceneNode cnode = (CameraSceneNode) node;
		if (cnode==null) return;

		// Starts from the current target, so an unknown change type or a missing relative node
		// leaves the target where it is.
		Vect3dF targetpos = cnode.getTarget().clone();

		switch (PositionChangeType)
		{
		case EIT_ABSOLUTE_POSITION:	 
			targetpos = Vector.clone();
			break;
		case EIT_RELATIVE_POSITION:
			// The offset is taken from the camera's position, not its old target: a camera at
			// (1,2,3) with Vector (0,0,5) targets (1,2,8).
			targetpos = node.Pos.add(Vector);
			break;

		case EIT_RELATIVE_TO_SCENE_NODE:
			SceneNode relativeTo; 

			if (RelativeToCurrentSceneNode)
				relativeTo = currentNode;
			else
				relativeTo = SceneNodeRelativeTo != -1 ? sceneManager.getSceneNodeFromId(SceneNodeRelativeTo) : null;				
			// When no relative node is found, the copy of the current target is kept.
			if (relativeTo != null)
			{
				targetpos = relativeTo.Pos.add(Vector);
			}
			break;
		}

		if (targetpos != null)
		{
			// A zero or negative duration falls back to the instant change.
			if (UseAnimatedMovement && TimeNeededForMovementMs > 0)
			{
				AnimatorFlyStraight animator = new AnimatorFlyStraight();
				animator.Start = cnode.getTarget().clone();
				animator.End = targetpos;
				animator.TimeForWay = TimeNeededForMovementMs;
				animator.DeleteMeAfterEndReached=true;
				animator.AnimateCameraTargetInsteadOfPosition=true;
				// Called only after Start, End and TimeForWay are set.
				animator.recalculateImidiateValues();
				node.addAnimator(animator);				
			}
			else
			{
				cnode.setTarget(targetpos);
				// Also points any first-person camera animator at the new target.
				AnimatorCameraFPS camanim = (AnimatorCameraFPS) cnode.findAnimator(AnimatorCameraFPS.class);
				if (camanim!=null)
					camanim.lookAt(targetpos);
			}
		}

	}
}
