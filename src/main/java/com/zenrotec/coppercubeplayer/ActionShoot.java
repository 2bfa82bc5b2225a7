/*
 * Fires a shot along a line taken from a chosen shooter node, from the AI animator's current
 * shooting line, or from the active camera. execute builds that line, stretches it to WeaponRange,
 * and cuts it at the first world hit. It then either hits the nearest AI-animated node directly or
 * spawns a moving clone of a bullet template. Both private helpers shorten the ray in place by
 * rewriting its end. The AI helper also returns the node it hit, and the shooter node is passed
 * along so it is never hit by its own shot.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class ActionShoot extends Action
{
	/**
	 * 0 hits instantly along the ray, 1 spawns a bullet node; any other value builds the ray but
	 * fires nothing.
	 */
	public int ShootType = 0;
	public int Damage = 0;
	public float BulletSpeed;
	public int SceneNodeToUseAsBullet = -1;
	public float WeaponRange = 100.0f;
	/**
	 * -1 means no shooter node, so the AI animator's line or the camera supplies the ray instead.
	 */
	public int SceneNodeToShootFrom = -1;
	public boolean ShootToCameraTarget = false;
	/**
	 * Extra rotation in degrees, applied after the shooter's absolute transformation; only used
	 * when not aiming at the camera target.
	 */
	public Vect3dF AdditionalDirectionRotation = null;
	public ActionHandler ActionHandlerOnImpact;
	/**
	 * Offset added to the shooter's bounding box center in its local space, before the transform
	 * to world space.
	 */
	public Vect3dF ShootDisplacement = new Vect3dF();
	
	private static final int EST_DIRECT = 0;
	private static final int ESIT_BULLET = 1;

    /**
     * AdditionalDirectionRotation is copied by reference, while the impact handler and
     * displacement are cloned. Node ids that pointed at the cloned node are remapped so the copy
     * shoots from, and with, its own new node.
     */
    public Action createClone(int clonedScenenodeId, int newClonedScenenodeId)
    {
    	ActionShoot newone = new ActionShoot();

	    newone.ShootType = this.ShootType;
	    newone.Damage = this.Damage;
	    newone.BulletSpeed = this.BulletSpeed;
	    newone.SceneNodeToUseAsBullet = this.SceneNodeToUseAsBullet;
	    newone.WeaponRange = this.WeaponRange;
	    newone.SceneNodeToShootFrom = this.SceneNodeToShootFrom;
	    newone.ShootToCameraTarget = this.ShootToCameraTarget;
	    newone.AdditionalDirectionRotation = this.AdditionalDirectionRotation;
	    newone.ActionHandlerOnImpact = this.ActionHandlerOnImpact != null ? this.ActionHandlerOnImpact.createClone(clonedScenenodeId, newClonedScenenodeId) : null;
	    newone.ShootDisplacement = ShootDisplacement.clone();
	    
		if (newone.SceneNodeToUseAsBullet == clonedScenenodeId) 
			newone.SceneNodeToUseAsBullet = newClonedScenenodeId;
			
		if (newone.SceneNodeToShootFrom == clonedScenenodeId) 
			newone.SceneNodeToShootFrom = newClonedScenenodeId;

    	return newone;
    }
    
	@Override
	public void execute(SceneNode SourceNode, SceneManager sceneManager) 
	{
		if (sceneManager == null)
			return;

		Line3D line = new Line3D();
		// lastNode is the node excluded from collision tests, so the shooter cannot hit itself.
		SceneNode lastNode = SourceNode;
		boolean hasLine = false;
		// Every AI-animated node is a possible direct-hit target, and the first one also supplies
		// the world selector.
		ArrayList<SceneNode> associatedAnimatorNodes = sceneManager.getAllSceneNodesWithAnimator(AnimatorGameAI.class);

		if (SceneNodeToShootFrom != -1)
		{
			//shoot from scene node
			SceneNode nodeToShootFrom = sceneManager.getSceneNodeFromId(SceneNodeToShootFrom);
			lastNode = nodeToShootFrom;

			if (nodeToShootFrom != null)
			{
				// The start is computed in local space (box center plus displacement) and then
				// moved into world space.
				line.start = nodeToShootFrom.getBoundingBox().getCenter();
				line.start.addToThis(ShootDisplacement);

				nodeToShootFrom.AbsoluteTransformation.transformVect(line.start);

				CameraSceneNode cam = sceneManager.getActiveCamera();
				// The camera's view ray is cut at the first world or AI hit, so the shot goes from
				// the weapon to whatever the camera target points at.
				if (ShootToCameraTarget && cam != null)
				{
					//camera
					Line3D camLine = new Line3D();
					camLine.start = cam.getAbsolutePosition();
					camLine.end = cam.getTarget();
					camLine.end = camLine.start.add(camLine.getVector().setLength(WeaponRange));

					shortenRayToClosestCollisionPointWithWorld(camLine, associatedAnimatorNodes, WeaponRange, sceneManager);
					shortenRayToClosestCollisionPointWithAIAnimator(camLine, associatedAnimatorNodes, WeaponRange, nodeToShootFrom, sceneManager);
					
					line.end = camLine.end;
				}
				else
				{
					Matrix4 mat = nodeToShootFrom.AbsoluteTransformation;

					if (AdditionalDirectionRotation != null)
					{ 
						Matrix4 mat2 = new Matrix4();
						mat2.setRotationDegrees(AdditionalDirectionRotation);
						mat = mat.multiply(mat2);
					}

					line.end.set(1,0,0);
					mat.rotateVect(line.end);
					line.end.addToThis(line.start);
				}

				hasLine = true;
			}
		}
		else if (SourceNode != null)
		{
			//shoot along the line the AI animator is currently shooting
			AnimatorGameAI aiAnimator = (AnimatorGameAI) SourceNode.findAnimator(AnimatorGameAI.class);
			// If the AI is not shooting, hasLine stays false and the camera is used.
			if (aiAnimator != null && aiAnimator.isCurrentlyShooting())
			{
				line = aiAnimator.getCurrentlyShootingLine();
				hasLine = true;
			}
		}
		else
			lastNode = null;

		if (hasLine == false)
		{
			//shoot from camera
			CameraSceneNode cam = sceneManager.getActiveCamera();
			if (cam != null) 
			{
				line.start = cam.getAbsolutePosition();
				line.end = cam.getTarget();	

				hasLine = true;
				lastNode = cam;
			} 
		}

		if (hasLine == false)
			return; // nothing to do

		// Rescales the line to exactly WeaponRange, whatever its length was. For example, start
		// (0,0,0), end (1,0,0) and range 100 give an end of (100,0,0).
		Vect3dF vToEnd = line.getVector();
		vToEnd.setLength(WeaponRange);
		line.end = line.start.add(vToEnd);

		//shorten the line to the nearest collision with the world
		shortenRayToClosestCollisionPointWithWorld(line, associatedAnimatorNodes, WeaponRange, sceneManager);

		if (ShootType == ESIT_BULLET)
		{
			// The template node is cloned, so the template itself is left in place.
			SceneNode bulletSource = SceneNodeToUseAsBullet != -1 ? sceneManager.getSceneNodeFromId(SceneNodeToUseAsBullet) : null;
			if (bulletSource != null)
			{
				SceneNode bulletNode = bulletSource.createClone(sceneManager.getRootSceneNode(), -1, -1);
				sceneManager.getRootSceneNode().addChild(bulletNode);

				if (bulletNode != null)
				{
					//node pos rot
					bulletNode.Pos = line.start;
					bulletNode.updateAbsolutePosition();
					bulletNode.Visible = true;
					// The clone gets id -1 and an empty name instead of the template's id and
					// name.
					bulletNode.Id = -1;
					bulletNode.Name = "";
					// The bullet is turned to face along the flight direction.
					bulletNode.Rot = line.getVector().getHorizontalAngle();

					//movement animator
					AnimatorFlyStraight anim = new AnimatorFlyStraight();
					anim.Start = line.start;
					anim.End = line.end;
	
					float speed = BulletSpeed;
					// A speed of 0 is replaced by 1 to avoid division by zero in the two time
					// values below.
					if (speed == 0)
						speed = 1.0f;

					// For example, a 50-unit line at speed 0.5 gives 100.
					anim.TimeForWay = (int)(line.getLength() / speed);
					anim.DeleteMeAfterEndReached = true;
					anim.recalculateImidiateValues();
					anim.TestShootCollisionWithBullet = true;
					anim.ShootCollisionNodeToIgnore = lastNode;
					anim.ShootCollisionDamage = Damage;
					anim.DeleteSceneNodeAfterEndReached = true;
					anim.ActionToExecuteOnEnd = ActionHandlerOnImpact;
					// This threshold equals the flight time over the full WeaponRange. For
					// example, range 100 at speed 2 gives 50, while a ray cut to 40 units by the
					// world gives a TimeForWay of 20.
					anim.ExecuteActionOnEndOnlyIfTimeSmallerThen = (int)(WeaponRange / speed);

					bulletNode.addAnimator(anim);
				}
			}
		}
		else if (ShootType == EST_DIRECT)
		{
			//shoot directly
			SceneNode collisionNode = shortenRayToClosestCollisionPointWithAIAnimator(line, associatedAnimatorNodes, WeaponRange, lastNode, sceneManager);
			if (collisionNode != null)
			{
				// line.end is now the hit point, because the helper shortened the line.
				sceneManager.LastBulletImpactPosition = line.end.clone();
				AnimatorGameAI aiAnimator = (AnimatorGameAI) collisionNode.findAnimator(AnimatorGameAI.class);
				
				if (aiAnimator != null)
					aiAnimator.OnHit(Damage, collisionNode);
			}
		}
	}

	public float getWeaponRange() 
	{
		return WeaponRange;
	}
	
	/**
	 * Uses only the world selector of the first AI-animated node. With no such node or selector,
	 * the ray stays at full length.
	 */
	private void shortenRayToClosestCollisionPointWithWorld(Line3D ray, ArrayList<SceneNode> associatedAnimatorNodes, float weaponRange, SceneManager sm)
	{
		if (associatedAnimatorNodes.size() == 0)
			return;
		AnimatorGameAI aiAnimator = (AnimatorGameAI) associatedAnimatorNodes.get(0).findAnimator(AnimatorGameAI.class);	
		if (aiAnimator == null)
			return;
		TriangleSelector selector = aiAnimator.World;
		if (selector == null)
				return;
		
		float d = AnimatorOnClick.static_getDistanceToNearestCollisionPointWithWorld(sm, ray.start, ray.end, selector, true);
		
		if (d < weaponRange)
		{
			Vect3dF vToEnd = ray.getVector();
			vToEnd.setLength(d);
			ray.end = ray.start.add(vToEnd);
		}
	}
	
	private SceneNode shortenRayToClosestCollisionPointWithAIAnimator(Line3D ray, ArrayList<SceneNode> associatedAnimatorNodes, float weaponRange, SceneNode nodeToIgnoreOnCollision, SceneManager sm)
	{
		SceneNode nearestNode = null;
		// Starting at weaponRange means only hits closer than the range count.
		float nearest = weaponRange; 

		for (int i=0; i<associatedAnimatorNodes.size(); ++i)
			if (associatedAnimatorNodes.get(i) != nodeToIgnoreOnCollision)
			{
				AnimatorGameAI aiAnimator = (AnimatorGameAI) associatedAnimatorNodes.get(i).findAnimator(AnimatorGameAI.class);	

				// Nodes whose AI animator reports not alive are skipped.
				if (aiAnimator == null || aiAnimator.isAlive())
				{
					FloatRef outResult = new FloatRef();
					boolean found = AnimatorOnClick.static_getCollisionDistanceWithNode(sm, associatedAnimatorNodes.get(i), ray, false, false, null, outResult);
					if (found && outResult.N < nearest)
					{
						nearest = (float)outResult.N;
						nearestNode = associatedAnimatorNodes.get(i);
					}
				}
			}

		if (nearestNode != null)
		{
			Vect3dF vToEnd = ray.getVector();
			vToEnd.setLength(nearest);
			ray.end = ray.start.add(vToEnd);
		}

		return nearestNode;
	}
}
