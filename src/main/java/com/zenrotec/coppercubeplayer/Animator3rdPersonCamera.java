/*
 * Moves a camera node to follow another scene node, which it finds once by id. Each animateNode
 * call clamps the frame delta and aims the camera at the followed node plus a height offset. On
 * first use it stores the camera's offset in the node's local frame. It then places the camera by
 * FollowMode and, optionally, pulls it toward the target when the world blocks the view. It
 * returns true only when the target or position changed, and it stops before moving when the
 * camera is not active.
 */
package com.zenrotec.coppercubeplayer;

public class Animator3rdPersonCamera extends Animator 
{
    public int SceneNodeIDToFollow;
    /**
     * In mode 1, larger values close the gap faster; 0 snaps straight to the desired spot.
     */
    public float FollowSmoothingSpeed = 15;
    /**
     * 1 follows the offset rotated with the node, 2 keeps an unrotated offset, and any other value
     * leaves the position alone apart from collision.
     */
    public int FollowMode = 0;
    public Vect3dF AdditionalRotationForLooking = new Vect3dF();
    public float TargetHeight = 0;
	public boolean CollidesWithWorld = false;
	public TriangleSelector World;
	
	/**
	 * Once set, linking is not retried even if no node was found; clones start unset and link on
	 * their own.
	 */
	public boolean TriedToLinkWithNode = false;
	
    protected boolean firstUpdate = true;
    
    private int LastAnimationTime = FlaceTimer.getTime();
    
    private Vect3dF DeltaToCenterOfFollowObject = new Vect3dF();
    /**
     * Stays zero until the first active frame. A zero vector triggers recomputation, so a camera
     * sitting exactly at the node recomputes it every frame.
     */
    private Vect3dF InitialDeltaToObject = new Vect3dF();
    
    private SceneNode NodeToFollow;

	/**
	 * NodeToFollow and the link state are not copied, and SceneNodeIDToFollow is not remapped by
	 * the given ids.
	 */
	@Override
	public Animator createClone(SceneNode node, SceneManager newManager,	int oldNodeId, int newNodeId) 
	{
		Animator3rdPersonCamera c = new Animator3rdPersonCamera();
		
		c.SceneNodeIDToFollow = this.SceneNodeIDToFollow;
		c.FollowSmoothingSpeed = this.FollowSmoothingSpeed;
		c.AdditionalRotationForLooking = this.AdditionalRotationForLooking.clone();
		c.FollowMode = this.FollowMode;
		c.TargetHeight = this.TargetHeight;
		c.CollidesWithWorld = this.CollidesWithWorld;
		c.World = this.World;

		return c;
	}

	@Override
	public boolean animateNode(SceneNode node, int animationTime) 
	{
		if (node == null)
			return false;

		// The delta uses FlaceTimer rather than animationTime and is capped. A 1000 gap becomes
		// 250, so smoothing does not jump after a pause.
		int t = FlaceTimer.getTime();
		int timeDelta = t - LastAnimationTime;
		if (timeDelta > 250) 
			timeDelta = 250;

		LastAnimationTime = t;

		CameraSceneNode camera = node instanceof CameraSceneNode ? (CameraSceneNode)node : null;
		if (camera == null) 
			return false;
		
		boolean changed = false;
		
		linkWithNode(node.TheSceneManager);

		if (NodeToFollow == null) 
			return false;

		Vect3dF oldTarget = camera.Target.clone();
		// The target is set before the first-update block, so on the very first frame
		// DeltaToCenterOfFollowObject is still zero.
		camera.Target = NodeToFollow.getAbsolutePosition();
		camera.Target.addToThis(DeltaToCenterOfFollowObject);

		// add target height
		camera.Target.Y += TargetHeight;

		if (!camera.Target.equals(oldTarget)) 
			changed = true;

		if (firstUpdate) 
		{
			NodeToFollow.updateAbsolutePosition();
			camera.updateAbsolutePosition();

			// Keeps half the box's Y extent. For example, extent (2,4,6) becomes (0,2,0).
			DeltaToCenterOfFollowObject = NodeToFollow.getBoundingBox().getExtent();
			DeltaToCenterOfFollowObject.Y /= 2;
			DeltaToCenterOfFollowObject.X = DeltaToCenterOfFollowObject.Z = 0;

			LastAnimationTime = animationTime;
			firstUpdate = false;
		}

		// Inactive cameras keep their target updated but neither move nor report a change.
		if (camera.TheSceneManager != null && camera.TheSceneManager.getActiveCamera() != camera) 
			return false;

		if (InitialDeltaToObject.equalsZero()) 
		{
			// The node-minus-camera offset is un-rotated by the node's rotation, so mode 1 can
			// rotate it back as the node turns.
			InitialDeltaToObject = NodeToFollow.getAbsolutePosition().substract(camera.getAbsolutePosition());

			Matrix4 mat = new Matrix4();
	        mat.setRotationDegrees(NodeToFollow.Rot);
	        mat.inverseRotateVect(InitialDeltaToObject);
		}

		Vect3dF rot = NodeToFollow.Rot;

        Matrix4 baseMatrix = new Matrix4();
		baseMatrix.setRotationDegrees(rot);
		
		Matrix4 addMatrix = new Matrix4();
		addMatrix.setRotationDegrees(AdditionalRotationForLooking);
		
		Matrix4 usedMatrix = baseMatrix.multiply(addMatrix);

		Vect3dF newCamPos = camera.Pos.clone();

		switch (FollowMode) 
		{
			// Applies the stored offset without rotation, so the camera ignores the node's
			// turning.
			case 2:
				newCamPos = NodeToFollow.getAbsolutePosition().substract(InitialDeltaToObject);
				break;
			case 1:
			{
				Vect3dF delta = InitialDeltaToObject.clone();
                usedMatrix.rotateVect(delta);
				Vect3dF mustbe = NodeToFollow.getAbsolutePosition().substract(delta);

				float distance = camera.getAbsolutePosition().getDistanceTo(mustbe);
				float initDistance = InitialDeltaToObject.getLength();

				// Snaps when smoothing is 0 or the camera lags past 2.2 times the initial
				// distance. For example, with an initial distance of 10, a distance of 25 exceeds
				// 22.
				if (Core.equals(FollowSmoothingSpeed, 0.0f) || distance > initDistance * 2.2) 
					newCamPos = mustbe.clone();
				else 
				{
					// The step grows with the square root of the distance. Distance 16, 100 ms and
					// speed 15 give 4×0.1×15 = 6 units, capped at the distance so the camera never
					// overshoots.
					float diff = (float)Math.sqrt(distance) * ((float)timeDelta / 1000.0f) * FollowSmoothingSpeed;

					if (diff > distance) 
						diff = distance;

					newCamPos = mustbe.substract(camera.Pos);
					newCamPos.setLength(diff);
					newCamPos.addToThis(camera.Pos);
				}
				break;
			}
		}

		// do collision checking
		if (CollidesWithWorld && World != null && !camera.Pos.equals(newCamPos)) 
		{
			// no collision with player model
			
			World.setNodeToIgnore(NodeToFollow);

			Line3D ray = new Line3D();
			ray.start = camera.Target.clone();
			ray.end = newCamPos.clone();

			Vect3dF rayVector = ray.getVector();
			float camDistance = rayVector.getLength();
			float initialDistance = InitialDeltaToObject.getLength();
			// The ray runs from the target past the desired position by a tenth of the initial
			// distance, so walls just behind the camera are also found.
			float minDistance = initialDistance / 10;

			rayVector.setLength(minDistance);

			// add initial distance to end
			ray.end.addToThis(rayVector);

			Vect3dF hit = SceneCollisionManager.getCollisionPointOfWorldWithLine(World, ray.start, ray.end, true, true);
			if (hit != null) 
			{
				Vect3dF vect = hit.substract(ray.start);

				// move cam a bit to front
				float diff = vect.getLength();
				// Keeps the camera minDistance in front of the hit, never behind the target, and
				// never farther than planned. For example, a minDistance of 1 and a hit 5 units
				// out give 4.
				if (diff < minDistance) diff = minDistance;
				diff -= minDistance;

				if (diff > camDistance) 
					diff = camDistance;
	
				vect.setLength(diff);

				newCamPos = ray.start.add(vect);
			}

			World.setNodeToIgnore(null);
		}

		if (!camera.Pos.equals(newCamPos)) 
		{
			camera.Pos = newCamPos;
			changed = true;
		}

		return changed;
	} 	
	
	public SceneNode getNodeToFollow()
	{
		return NodeToFollow;
	}

	
	/**
	 * If the id is -1 or there is no scene manager, it returns before marking the attempt, so a
	 * later call can still link. A newly found node restarts the first-update setup.
	 */
	protected void linkWithNode(SceneManager sceneManager)
	{
		if (TriedToLinkWithNode)
			return;
		if (SceneNodeIDToFollow == -1)
			return;
		if (sceneManager == null)
			return;

		SceneNode nd = sceneManager.getSceneNodeFromId(SceneNodeIDToFollow);
		if (nd != null && nd != NodeToFollow) 
		{
			NodeToFollow = nd;
			firstUpdate = true;
		}
		
		TriedToLinkWithNode = true;
	}
}
