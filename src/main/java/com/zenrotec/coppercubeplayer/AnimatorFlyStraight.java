package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

// Moves a scene node (or the target of a camera) along a straight line from Start to End.
public class AnimatorFlyStraight extends Animator
{
	
	public Vect3dF Start; // Start position of the animation.
	public Vect3dF End; // End position of the animation.
	public Vect3dF Vector; // Normalized direction from start to end position.
	private float WayLength; // Length of trip from start to end position.
	private float TimeFactor; // Speed factor for the trip from start to end position.
	public int TimeForWay;// Period in milliseconds for trip from start to end position.
	public boolean Loop; // If set to false, the node stops when end position is reached.
	public boolean DeleteMeAfterEndReached = false;
	public boolean AnimateCameraTargetInsteadOfPosition = false;
	public boolean DeleteSceneNodeAfterEndReached = false;
	public boolean TestShootCollisionWithBullet = false;
	public SceneNode ShootCollisionNodeToIgnore = null; 
	public int ShootCollisionDamage = 0;
	public ActionHandler ActionToExecuteOnEnd = null;
	public int ExecuteActionOnEndOnlyIfTimeSmallerThen = 0; // if not zero
	
		
	private int StartTime; // Time of creation (n milliseconds)
	

	public AnimatorFlyStraight ()
	{
		StartTime = FlaceTimer.getTime(); 
	}

	public Animator createClone(SceneNode node, SceneManager newManager, int oldNodeId, int newNodeId) 
	{
		// The clone gets a fresh StartTime, so its trip starts over from Start.
		AnimatorFlyStraight a = new AnimatorFlyStraight();

		a.Start = Start.clone();
		a.End = End.clone();
		a.Vector = Vector.clone();
		a.WayLength = WayLength;
		a.TimeFactor  =TimeFactor;
		a.TimeForWay = TimeForWay;
		a.Loop = Loop;
		a.DeleteMeAfterEndReached = DeleteMeAfterEndReached;
		a.AnimateCameraTargetInsteadOfPosition = AnimateCameraTargetInsteadOfPosition;
		a.DeleteSceneNodeAfterEndReached = DeleteSceneNodeAfterEndReached;
		a.TestShootCollisionWithBullet = TestShootCollisionWithBullet;
		a.ShootCollisionNodeToIgnore = ShootCollisionNodeToIgnore;
		a.ShootCollisionDamage = ShootCollisionDamage;
		a.ActionToExecuteOnEnd = ActionToExecuteOnEnd != null ? ActionToExecuteOnEnd.createClone(oldNodeId, newNodeId) : null;
		a.ExecuteActionOnEndOnlyIfTimeSmallerThen = ExecuteActionOnEndOnlyIfTimeSmallerThen;

		return a;
	}

	public boolean animateNode(SceneNode node, int ms)
	{
		//! get time since start
		int timediff = ms - StartTime;
		
		if (timediff == 0)
			return false;
		
		Vect3dF targetpos = null; 
		boolean animationFinished = false;

		if (Loop || (timediff < TimeForWay))
		{
			//! if the time has not yet elapsed continue calculations
			
			//! move on one frame or a few
			int dTime = timediff % TimeForWay;

			targetpos = Start.clone();
			targetpos.addToThis(Vector.multiplyWithScal(dTime * TimeFactor));
		}
		else
		{
			//! moving done - goto end position
			targetpos = End.clone();
			// Only the non-looping branch ends the trip here. A bullet hit can also end it below.
			animationFinished = true;
		}
		
		if (AnimateCameraTargetInsteadOfPosition)
		{
			CameraSceneNode cam = (CameraSceneNode)node;
			if (cam != null)
			{
				cam.setTarget(targetpos);				
				
				// make camera rotate
				AnimatorCameraFPS a = (AnimatorCameraFPS)(cam.findAnimator(AnimatorCameraFPS.class));
				if (a != null)
				{
					a.lookAt(targetpos);
				}
			}
		}
		else
		{
			node.Pos = targetpos;
		}

		if (TestShootCollisionWithBullet && StartTime != ms)
		{
			if (doShootCollisionTest(node)==true)
				animationFinished = true;
		}

		if (animationFinished)
		{
			// node.Pos is recorded even when the camera target was moved instead of the position.
			if (node.TheSceneManager != null)
				node.TheSceneManager.LastBulletImpactPosition = node.Pos.clone();
			// we reached the end
			
			if (ActionToExecuteOnEnd != null && (ExecuteActionOnEndOnlyIfTimeSmallerThen <= 0 || (timediff <= ExecuteActionOnEndOnlyIfTimeSmallerThen)))
				ActionToExecuteOnEnd.execute(node);

			if (DeleteMeAfterEndReached)
				node.removeAnimator(this);
			if (DeleteSceneNodeAfterEndReached)
			{
				// Only nodes that still have a parent are queued for deletion.
				if (node.Parent != null)
					node.TheSceneManager.addToDeletionQueue(node, 0);
			}
		}

		return true;
	}

	// recalculate Vector and WayLength based on Start and End position
	public void recalculateImidiateValues()
	{
		// This must be called again after Start, End or TimeForWay change. TimeForWay must not be
		// 0, because animateNode takes timediff modulo it.
		Vector = End.substract(Start);
		WayLength = Vector.getLength();

		Vector.normalize();
		TimeFactor = WayLength / TimeForWay;
	}

	
	/**
	 * This tests the node's box against every node with an AnimatorGameAI, except the ignored
	 * shooter and dead AIs. The first hit takes the damage and ends the test with true.
	 */
	private boolean doShootCollisionTest(SceneNode n)
	{
		if (n == null)
			return false;

		n.updateAbsolutePosition();
		
		Box3dF bbox = n.getTransformedBoundingBox();

		//! get all scene nodes with a game AI animator
		ArrayList<SceneNode> children = n.TheSceneManager.getAllSceneNodesWithAnimator(AnimatorGameAI.class);

		// get bounding boxes and test

		for (int i=0; i<children.size(); ++i)
		{
			SceneNode c = children.get(i);

			if (c != ShootCollisionNodeToIgnore)
			{
				AnimatorGameAI anim = (AnimatorGameAI)c.findAnimator(AnimatorGameAI.class);

				if (anim == null || anim.isAlive())
				{
					Box3dF cbox = c.getTransformedBoundingBox();
									
					if (bbox.intersectsWithBox(cbox))
					{
						if (anim != null)
							anim.OnHit(ShootCollisionDamage, c);
					
						return true; // only one node can collide...
					}
				}
			}

		}

		return false;
	}
}
