/*
 * Rotates a node in one of two modes. By default it adds Rotation scaled by elapsed time to the
 * node's Euler rotation on every frame. After setRotateToTargetAndStop it interpolates from
 * BeginRotation to the target over a fixed span with quaternion slerp. At the end of that span it
 * snaps to the target and removes itself from the node.
 */
package com.zenrotec.coppercubeplayer;

public class AnimatorRotation extends Animator {

	public Vect3dF Rotation;

	private int StartTime;

	private boolean RotateToTargetAndStop=false;
	private int RotateToTargetEndTime;
	private Vect3dF BeginRotation;

	/**
	 * Constructor
	 */
	public AnimatorRotation()
	{
		StartTime = FlaceTimer.getTime();
	}


	@Override
	public Animator createClone(SceneNode newManagedNode, SceneManager newManager, int oldNodeId, int newNodeId) {

		AnimatorRotation newOne = new AnimatorRotation();

		// Only the continuous-rotation state is copied, so the clone starts in continuous mode.
		newOne.Rotation = Rotation.clone();
		newOne.StartTime = StartTime;

		return newOne;
	}


	@Override
	public boolean animateNode(SceneNode node, int timeMs) {

		int diff = timeMs - StartTime;

		if (!RotateToTargetAndStop)
		{
			// Rate is Rotation per 10 ms: with Rotation (0,36,0) and 20 ms elapsed, Y grows by 72
			// degrees.
			if (diff != 0) {
				// continuous rotation
				node.Rot.addToThis(Rotation.multiplyWithScal(diff / 10.0f));

				// Moving StartTime forward makes the next diff the time since this frame.
				StartTime = timeMs;
				return true;
			}
		}
		else
		{
			int tdiff = RotateToTargetEndTime - StartTime;
			if (tdiff == 0)
				return false;

			// StartTime is not advanced in this mode, so progress counts from the start: start
			// 1000, end 1500, now 1250 gives factor 0.5.
			float factor = (float) (timeMs - StartTime) / tdiff;
			if (factor > 1)
			{
				// done
				node.Rot = Rotation.clone();

				// animating done, we can remove this animator

				node.removeAnimator(this);
				return false;
			}

			// degrees to radians
			Quaternion from = new Quaternion();
			// Angles are converted to radians and back, because the quaternion works in radians
			// while node rotations are in degrees.
			from.setFromEuler(BeginRotation.X * Core.DEGTORAD, BeginRotation.Y * Core.DEGTORAD, BeginRotation.Z * Core.DEGTORAD);
			Quaternion to = new Quaternion();
			to.setFromEuler(Rotation.X * Core.DEGTORAD, Rotation.Y * Core.DEGTORAD, Rotation.Z * Core.DEGTORAD);

	        // slerp
	        from.slerp(from, to, factor);

	        // to euler, radians to degrees
	        Vect3dF rot = new Vect3dF();
	        from.toEuler(rot);
	        rot.multiplyThisWithScal(Core.RADTODEG);
	        node.Rot = rot;

	        return true;
		}

		// no movement
		return false;
	}

	public void setRotateToTargetAndStop(Vect3dF target, Vect3dF currentRotation, int time)
	{
		RotateToTargetAndStop=true;
		Rotation = target.clone();
		BeginRotation = currentRotation.clone();
		// The end is measured from StartTime, which is construction time or the last continuous
		// step, not from the moment of this call.
		RotateToTargetEndTime = StartTime + time;
	}
}
