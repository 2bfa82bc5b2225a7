/*
 * Moves a node on a circle of Radius around Center, in the plane at right angles to Direction,
 * with the angle growing with time since construction. init must run first, because it builds the
 * unit axes VecU and VecV that animateNode and createClone use.
 */
package com.zenrotec.coppercubeplayer;

// flys the scene node in a circle starting at the time of creating
// the animator
public class AnimatorFlyCircle extends Animator
{
	public Vect3dF Center;
	public Vect3dF Direction;
	public float Radius;
	public float Speed;
	public Vect3dF VecU;
	public Vect3dF VecV;
	
	private int StartTime;
	
    public AnimatorFlyCircle ()
    {
		StartTime = FlaceTimer.getTime();
	}

	// clones this animator
	public Animator createClone(SceneNode node, SceneManager newManager, int oldNodeId, int newNodeId) 
    {
		// The clone takes its own construction time as StartTime, so its circle starts over from
		// angle zero.
		AnimatorFlyCircle a = new AnimatorFlyCircle();

		a.Center = Center.clone();
		a.Direction = Direction.clone();
		a.VecU = VecU.clone();
		a.VecV = VecV.clone();
		a.Speed = Speed;
		a.Radius = Radius;

		return a;
	}
	
	public boolean animateNode(SceneNode node, int ms)
	{
		int timediff = ms - StartTime;

		if (timediff == 0)
			return false;

		// The angle in radians is timediff * Speed; for example, Speed 0.001 turns one radian per
		// second.
		Vect3dF x = VecU.multiplyWithScal((float)Math.cos(timediff * Speed));
		Vect3dF y = VecV.multiplyWithScal((float)Math.sin(timediff * Speed));

		Vect3dF pos = x.add(y);

		pos.multiplyThisWithScal(Radius);
		node.Pos = Center.add(pos);

		return true;
	}


	public void init()
	{
		Direction.normalize();

		// The helper axis is never parallel to Direction: a Direction with nonzero Y is never
		// along X, and one with zero Y is never along Y.
		if (Direction.Y != 0)
			VecV = (new Vect3dF(50,0,0)).crossProduct(Direction);
		else
			VecV = (new Vect3dF(0,50,0)).crossProduct(Direction);

		VecV.normalize();
		VecU = VecV.crossProduct(Direction);
		VecU.normalize();
	}
}
