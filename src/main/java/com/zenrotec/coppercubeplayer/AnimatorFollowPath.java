package com.zenrotec.coppercubeplayer;

public class AnimatorFollowPath extends Animator
{
	public int TimeNeeded; // Period in milliseconds for trip along a closed path
	public boolean LookIntoMovementDirection; // if true, the node will be rotated into the direction in which it moves
	public Vect3dF AdditionalRotation; // additional rotation which will always be added to the rotation of an object, making it possible to let it loop two coordinate axes, for example.
	public String PathToFollow; // must be a pathNodeSceneNode if found
	public int TimeDisplacement; // time displacement in ms to add when calculating the current position on the path
	public int EndMode; // what to do when the end of the path is reached: stop, start again, switch to other camera, execute action, or execute action and start again from beginning
	public String CameraToSwitchTo; // name of camera to switch to when the last checkpoint on the path was reached
	public boolean OnlyMoveWhenCameraActive;
	public ActionHandler TheActionHandler;
	
	
	public static final int EFPFEM_START_AGAIN = 0;
	public static final int EFPFEM_STOP = 1;
	public static final int EFPFEM_SWITCH_TO_CAMERA = 2;
	
 	/**
 	 * This stays true after end mode 4 fires, so the action runs only once per animator. Clones
 	 * start with false.
 	 */
 	private Boolean bActionFired;
 	/**
 	 * End mode 3 compares the current percentage with this value, so the action fires once per
 	 * full lap past the end.
 	 */
 	private float LastPercentageDoneActionFired;
 	

	private SceneNode LastObject;
	private boolean TriedToLinkWithPath = false;
	private boolean IsCamera = false;
	private FlacePathSceneNode PathNodeToFollow;
	private int StartTime;
	private boolean LastTimeCameraWasInactive = true;
	private SceneManager Manager;
	private boolean SwitchedToNextCamera = false;

	public AnimatorFollowPath(SceneManager mngr)
	{
		StartTime = 0;
		EndMode = 0;
		Manager = mngr;
		TheActionHandler = null; 
		bActionFired = false;
		LastPercentageDoneActionFired = 0.0f;
		TimeNeeded = 5000;
		TimeDisplacement = 0;
		LookIntoMovementDirection = false;
		OnlyMoveWhenCameraActive = true;
		LastTimeCameraWasInactive = true;
	}

	public Animator createClone(SceneNode node, SceneManager newManager, int oldNodeId, int newNodeId) 
	{
		AnimatorFollowPath a = new AnimatorFollowPath(newManager);

		a.TimeNeeded = TimeNeeded;
		a.LookIntoMovementDirection = LookIntoMovementDirection;
		a.OnlyMoveWhenCameraActive = OnlyMoveWhenCameraActive;
		a.PathToFollow = PathToFollow;
		a.TimeDisplacement = TimeDisplacement;
		a.AdditionalRotation = AdditionalRotation != null ? AdditionalRotation.clone() : null;
		a.EndMode = EndMode;
		a.CameraToSwitchTo = CameraToSwitchTo;
		a.TheActionHandler = TheActionHandler != null ? TheActionHandler.createClone(oldNodeId, newNodeId) : null;

		return a;
	}

	public boolean animateNode(SceneNode node, int timeMs)
	{
		if (node == null || Manager == null || TimeNeeded == 0)
			return false;

		// The first call on a new node only records it and returns false. Movement starts on the
		// next call.
		if (node != LastObject)
		{
			// binded to different object
			setNode(node);
			return false;
		}

		linkWithPath();
		// The value stays null when no node has that name or the node is not a path node, and
		// nothing is moved then.
		if (PathNodeToFollow == null)
			return false;

		// only move when active camera
		
		if (IsCamera && OnlyMoveWhenCameraActive)
		{
			// This is read before the flag is updated, so a camera that just became active
			// restarts its trip from the current time.
			boolean isLastTimeActive = !LastTimeCameraWasInactive;
			
			CameraSceneNode camera = ((CameraSceneNode)node);

			if (Manager.getActiveCamera() != camera)
			{
				// camera is not active
				if (PathNodeToFollow.Nodes.size() != 0)
					camera.Pos = PathNodeToFollow.getPathNodePosition(0);
				LastTimeCameraWasInactive = true;
				return false;
			}
			else
			{
				// camera is active
				LastTimeCameraWasInactive = false;
				if (StartTime == 0 || !isLastTimeActive)
					StartTime = timeMs;
			}

		}

		// update position

		if (StartTime == 0)
			StartTime = Manager.getStartTime();

		// calculate position

		float percentage = (float)(timeMs - StartTime + TimeDisplacement) / TimeNeeded;

		if (percentage > 1.0 && !PathNodeToFollow.IsClosedCircle)
		{
			// reached end. 

			switch (EndMode)
			{
			case EFPFEM_START_AGAIN:					
				percentage %= 1.0f;
				break;
			case EFPFEM_STOP:
				percentage = 1.0f;
				break;
			case EFPFEM_SWITCH_TO_CAMERA:
				percentage = 1.0f;
				if (!SwitchedToNextCamera)
				{
					switchToNextCamera();
					SwitchedToNextCamera = true;
				}
				break;
			case 3: // execute action each time the end is reached, then start again
				// Example: after firing at 1.02, the action fires again only when the percentage
				// exceeds 2.02. Without a handler, the reference value never advances.
				if (percentage > LastPercentageDoneActionFired + 1.0f)
				{
					if (TheActionHandler != null)
					{
						TheActionHandler.execute(node);
						LastPercentageDoneActionFired = percentage;
					}
				}
				percentage = percentage % 1.0f;
				break;
			case 4: // execute action once and stop at the end
				percentage = 1.0f;
				if (!bActionFired)
				{
					if (TheActionHandler != null)
					{
						TheActionHandler.execute(node);
						bActionFired = true;
					}
				}
				break;
			}			
		}
		else
		{
			// Dropping back to 1 or below, for example after the camera restarts its trip, allows
			// another switch the next time the end is reached.
			SwitchedToNextCamera = false;
		}

		Vect3dF newTarget = PathNodeToFollow.getPointOnPath(percentage);
		
		boolean hasChanged = !newTarget.equals(node.Pos); 
		node.Pos = newTarget;

		if (LookIntoMovementDirection)
		{
			if (PathNodeToFollow.Nodes.size() > 0)
			{
				Vect3dF dest;
				// The movement direction is taken from a point 0.001 further along the path. Both
				// branches below sample it the same way.
				float PercentageDest = percentage + 0.001f;

				if(PathNodeToFollow.IsClosedCircle)
				{
					dest = PathNodeToFollow.getPointOnPath(PercentageDest );
				}
				else
				{	
					dest = PathNodeToFollow.getPointOnPath( PercentageDest);
				}
				
				if (!Core.iszero(dest.getDistanceTo(newTarget)))
				{

					Vect3dF n =  dest.substract(newTarget); 					
					// The camera target is placed 100 units ahead along the movement direction.
					n.setLength(100);
					
					if (IsCamera)
					{
						CameraSceneNode camera = ((CameraSceneNode)node);
						
						Vect3dF targetPos = newTarget.add(n);
						hasChanged = hasChanged || !targetPos.equals(camera.Target); 
						
						camera.setTarget(targetPos);
					}
					else
					{ 				
						if (AdditionalRotation != null && !AdditionalRotation.equalsZero())
						{
							Matrix4 m1 = new Matrix4();
							m1.setRotationDegrees(n.getHorizontalAngle());
							Matrix4 m2 = new Matrix4();
							m2.setRotationDegrees(AdditionalRotation);		
							m1 = m1.multiply(m2);
							Vect3dF rot = m1.getRotationDegrees();
							hasChanged = hasChanged || !rot.equals(node.Rot);
							node.Rot = rot;
						}
						else
						{
							Vect3dF r = n.getHorizontalAngle();
							hasChanged = hasChanged || !r.equals(node.Rot);
							node.Rot = r;
						}
					}
				}
			}
		} 

		
		// The result is true if the position, the camera target or the rotation changed on this
		// call.
		return hasChanged;
	}

	private void setNode(SceneNode node)
	{
		LastObject = node;

		if (node != null)
		{
			IsCamera = node instanceof CameraSceneNode;
		}
	}

	private void linkWithPath()
	{
		if (TriedToLinkWithPath)
			return;

		// PathToFollow must not be null here.
		if (PathToFollow.length() == 0)
			return;

		if (Manager == null)
			return;

		SceneNode n = Manager.getSceneNodeFromName(PathToFollow);	
		if (n != null)
			setPathToFollow(n instanceof FlacePathSceneNode ? (FlacePathSceneNode)n : null);
	}

	private void setPathToFollow(FlacePathSceneNode path)
	{
		PathNodeToFollow = path;
	}

	private void switchToNextCamera()
	{
		if (Manager == null)
			return;

		if (CameraToSwitchTo.length() == 0)
			return;

		SceneNode cam = Manager.getSceneNodeFromName(CameraToSwitchTo);

		if (cam != null)
		{
			CameraSceneNode c = (CameraSceneNode)cam;
			
			if (c != null)
			{
				Renderer r = Manager.getLastUsedRenderer();
				if (r != null)
					c.setAutoAspectIfNoFixedSet(r.getViewWidth(), r.getViewHeight());
				
				Manager.setActiveCamera(c);
			}
		}
	}

	public Action findAction(Class<?> searchedAction) 
	{
		if (TheActionHandler != null)
			return TheActionHandler.findAction(searchedAction);

		return null;
	}

}
