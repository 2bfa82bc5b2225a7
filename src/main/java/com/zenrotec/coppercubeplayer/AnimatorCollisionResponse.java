/*
 * Moves a node through a triangle-selector world with gravity, jumping and collision. Each frame,
 * the movement made since the last frame and a gravity step go to
 * SceneCollisionManager.getCollisionResultPosition, and the node is placed at the returned point.
 * The collision result also decides whether the node is falling, and on ground an optional tilt
 * matches the contact triangle's slope. For a camera, the target is moved with it unless an
 * AnimatorCameraModelViewer is on the node. The method returns true when the node moved.
 */
package com.zenrotec.coppercubeplayer;

/**
* Animator which makes a scene node be affected by gravity and let him collide with the current world.
*/
public class AnimatorCollisionResponse extends Animator
{
	//! constructor
	public AnimatorCollisionResponse()
	{
		AffectedByGravity = true;
		UseFixedSlidingSpeed = false;
		JumpForce = 0;
		reset();
	}

	//! Creates a clone of this animator.
	@Override
	public Animator createClone(SceneNode node, SceneManager newManager, int oldNodeId, int newNodeId)
	{
		// Copies the settings and shares the same World; jump force and falling state start fresh
		// in the clone. Radius must be set, because it is cloned unconditionally.
		AnimatorCollisionResponse t = new AnimatorCollisionResponse();

		t.Radius = Radius.clone();
		t.AffectedByGravity = AffectedByGravity;

		if (Translation != null)
			t.Translation = Translation.clone();

		if (LastPosition != null)
			t.LastPosition = LastPosition.clone();

		t.UseInclination = UseInclination;
		t.UseFixedSlidingSpeed = UseFixedSlidingSpeed;
		t.SlidingSpeed = SlidingSpeed;

		t.World = World;

		return t;
	}

	//! resets the animator
	@Override
	public void reset()
	{
		// Clearing Node makes the next frame recapture LastPosition from the node, so nothing is
		// treated as movement across a reset.
		Node = null;
		LastAnimationTime = FlaceTimer.getTime();
	}

	//! animates a scene node
	@Override
	public boolean animateNode(SceneNode node, int timeMs)
	{
		if (World == null)
			return false;

		int timeDiff = timeMs - LastAnimationTime;

		// limit the time step to 150 ms (this doesn't lead to slower
		// movement, just to bigger movement steps if the animation
		// is that slow)
		if (timeDiff > 150)
			timeDiff = 150;

		LastAnimationTime = timeMs;

		if (Node != node)
		{
			Node = node;
			LastPosition = Node.Pos.clone();
		}

		Triangle3d triangle = new Triangle3d();
		// Movement made to the node since the last frame, for example by a camera animator, which
		// collision then checks.
		Vect3dF movement = Node.Pos.substract(LastPosition);

		// gravity
		Vect3dF gravity = new Vect3dF(0.0f, Node.TheSceneManager.Gravity * -0.1f, 0.0f);
		if (!AffectedByGravity)
			gravity.Y = 0.0f;

		gravity.multiplyThisWithScal(timeDiff);

		if (!Falling)
		{
			gravity.multiplyThisWithScal(0.001f);
		} else
		{
			int fallingTime = (LastAnimationTime - FallStartTime);
			float gravityMultiplier = fallingTime / 1000.0f;

			if (gravityMultiplier > 5.0f)
				gravityMultiplier = 5.0f;

			gravity.multiplyThisWithScal(gravityMultiplier);
		}

		if (JumpForce > 0)
		{
			// Example: jump(1) sets 100; a 20 ms frame adds 100 * 0.001 * 20 = 2 units upward and
			// leaves 80, so the lift fades over 100 ms.
			movement.Y += ((JumpForce * 0.001f * timeDiff));
			JumpForce -= timeDiff;
			if (JumpForce < 0)
				JumpForce = 0;
		}

		if (!movement.add(gravity).equalsZero())
		{
			// Unless fixed, sliding speed is a thousandth of the radius length.
			if (!UseFixedSlidingSpeed)
				SlidingSpeed = Radius.getLength() * 0.001f;

			CameraSceneNode cam = null;
			Vect3dF camTargetPos = null;
			if (node instanceof CameraSceneNode)
			{
				cam = (CameraSceneNode) node;
			}

			if (cam != null)
			{
				// Stores the camera's look offset so the target can follow the new position.
				camTargetPos = cam.Target.substract(cam.Pos);
			}

			FloatRef outFalling = new FloatRef();
			outFalling.N = 0.0f;

			// The node is excluded from its own collision query and restored to none afterwards.
			World.setNodeToIgnore(node);
			Vect3dF collisionPoint =
			SceneCollisionManager.getCollisionResultPosition(
					World,
					LastPosition.substract(Translation),
					Radius, movement, triangle, outFalling,
					SlidingSpeed, gravity);

			World.setNodeToIgnore(null);

			collisionPoint.addToThis(Translation);

			// An outFalling value of 0.5 or more counts as falling, and the fall start time is set
			// only on the first falling frame.
			if (outFalling.N < 0.5)
			{
				Falling = false;
			} else
			{
				if (!Falling)
					FallStartTime = LastAnimationTime;
				Falling = true;
			}

			// If the collision leaves the node where it already is, the frame reports no movement.
			if (Node.Pos.equals(collisionPoint))
			{
				LastPosition = Node.Pos.clone();
				return false;
			}

			Node.Pos = collisionPoint.clone();

			if (UseInclination && !Falling)
			{
				// An all-zero triangle means there was no contact triangle to tilt to.
				if (!triangle.pointA.equalsZero() || !triangle.pointB.equalsZero() || !triangle.pointC.equalsZero())
				{
					Vect3dF rot = Node.Rot.clone();

					float rotY = rot.Y;
					// The triangle is rotated about its XZ centre by the node's yaw, so the
					// normal's angles give pitch (X) and roll (Z) relative to the node's heading.
					Vect3dF center = triangle.pointA.add(triangle.pointB).add(triangle.pointC);
					center.multiplyThisWithScal(1.0f/3.0f);
					triangle.pointA.X -= center.X;
					triangle.pointA.Z -= center.Z;
					triangle.pointB.X -= center.X;
					triangle.pointB.Z -= center.Z;
					triangle.pointC.X -= center.X;
					triangle.pointC.Z -= center.Z;
					triangle.pointA.rotateXZBy(rotY);
					triangle.pointB.rotateXZBy(rotY);
					triangle.pointC.rotateXZBy(rotY);
					triangle.pointA.X += center.X;
					triangle.pointA.Z += center.Z;
					triangle.pointB.X += center.X;
					triangle.pointB.Z += center.Z;
					triangle.pointC.X += center.X;
					triangle.pointC.Z += center.Z;


					Vect3dF normal = triangle.getNormal();

					float groundAngle1 = (float) Math.atan2(normal.Z, normal.Y);
					float groundAngle2 = (float) (-Math.atan2(normal.X, normal.Y));
					// Radians to degrees.
					groundAngle1 *= Core.RADTODEG;
					groundAngle2 *= Core.RADTODEG;

					Vect3dF newRot = new Vect3dF();
					newRot.X = groundAngle1;
					newRot.Y = rot.Y;
					newRot.Z = groundAngle2;

					rot = newRot;
					Node.Rot = rot;
				}
			}

			if (cam != null && camTargetPos != null)
			{
				boolean hasSlide = false;
				// The target is not moved if a model-viewer animator is present on the node.
				for (int i=0; i<node.Animators.size(); ++i)
				{
					if ( node.Animators.get(i) instanceof AnimatorCameraModelViewer)
					{
						hasSlide = true;
						break;
					}
				}

				if (!hasSlide)
				{
					cam.Target = Node.Pos.add(camTargetPos);
				}
			}
		}

		// True when the node moved this frame.
		boolean ret = !LastPosition.equals(Node.Pos);
		LastPosition = Node.Pos.clone();

		return ret;
	}

	public void jump(float force)
	{
		// Ignored while an earlier jump still has force left.
		if (JumpForce == 0)
			JumpForce = 100.0f * force;
	}

	private float JumpForce;

	//! Returns if the scene node is falling, which means if it is in an area with no ground beneath it.
	public boolean isFalling()
	{
		return Falling;
	}

	public TriangleSelector World;

	/**
	 * Offset of the collision shape from the node position.
	 */
	public Vect3dF Translation;

	/**
	 * Radius of the collision shape; its length also sets the default sliding speed.
	 */
	public Vect3dF Radius;

	private int FallStartTime;

	//! enable slope inclination detection
	public boolean UseInclination;
	public boolean UseFixedSlidingSpeed;

	private SceneNode Node;
	/**
	 * Position after the last frame, compared with the current position to find movement and the
	 * return value.
	 */
	public Vect3dF LastPosition;
	private int LastAnimationTime;

	private boolean Falling;

	public float SlidingSpeed;
	public boolean AffectedByGravity;
}
