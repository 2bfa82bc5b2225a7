/*
 * Moves a first-person camera each frame. Key events set direction flags, which move the position
 * along the view line or sideways. Mouse drags change the pitch and yaw angles, and the target is
 * then placed one unit ahead of the position. Frame time is measured with FlaceTimer and capped,
 * so movement and turning scale with elapsed milliseconds. Optional move smoothing lets the camera
 * coast after movement stops. A jump is forwarded once per key press to an
 * AnimatorCollisionResponse on the animated node.
 */
package com.zenrotec.coppercubeplayer;

/**
* Animator which makes a camera controlled by the user
*
*/
public class AnimatorCameraFPS extends Animator
{

	//! Constructor
	public AnimatorCameraFPS(CameraSceneNode node, ICursorControl cursorControl)
	{
		InterfaceCreated = false;

		MaxVerticalAngle = 88.0f;

		moveSpeed = 0.06f;
		rotateSpeed = 200.0f;
		moveByMouseDown = true;
		moveByMouseMove = false;
		moveByPanoDrag = false;
		moveByMouseMoveSpeedFactor = 100.0f;
		NoVerticalMovement = false;
		leftKeyDown = false;
		rightKeyDown = false;
		upKeyDown = false;
		downKeyDown = false;
		jumpKeyDown = false;
		relativeRotationX = 0;
		relativeRotationY = 0;
		minZoom = 20.0f;
		maxZoom = 100.0f;
		// With the defaults this is (100 - 20) / 50 = 1.6.
		zoomSpeed = (maxZoom-minZoom)/50.0f;
		targetZoomValue = 90.0f;
		MoveSmoothing = 0;
		lastMoveVector = new Vect3dF(0.0f, 0.0f, 0.0f);
		lastMoveTime = 0;

		Camera = node;
		CursorControl = cursorControl;

		// Starts the clock here, so the first frame's time difference is measured from
		// construction.
		lastAnimTime = FlaceTimer.getTime();
		mayMove = true;
		mayZoom = true;

		LastMouseDownLookX = -1;
		LastMouseDownLookY = -1;

		LastTimeJumpKeyWasUp = true;

		// Takes the initial pitch and yaw from the camera's existing target so the view does not
		// jump on the first frame.
		if (Camera != null)
			lookAt ( Camera.getTarget() );
	}


	public void setMayMove(boolean enable)
	{
		mayMove = enable;
	}

	//! sets the direction the camera is looking
	public void lookAt(Vect3dF pos)
	{
		// X of the horizontal angle becomes pitch and Y becomes yaw.
		Vect3dF direction = pos.substract(Camera.Pos).getHorizontalAngle();
		relativeRotationX = direction.X;
		relativeRotationY = direction.Y;

		// Wraps a large pitch into the negative range so the later clamp to plus or minus
		// MaxVerticalAngle treats it as looking up, e.g. 350 becomes -10.
		if (relativeRotationX > MaxVerticalAngle)
			relativeRotationX -= 360.0;
	}


	//! animates a scene node
	@Override
	public boolean animateNode(SceneNode node, int timeMs)
	{
		if (Camera == null)
			return false;

		if ( node != null && node.getSceneManager() != null && node.getSceneManager().getActiveCamera() != Camera)
			return false;

		createInterface();

		int cur = FlaceTimer.getTime();
		int timeDiff = cur - lastAnimTime;
		// Caps a stall so one frame moves at most 250 * moveSpeed, which is 15 units with the
		// default 0.06.
		if ( timeDiff > 250 )
			timeDiff = 250;
		lastAnimTime = cur;

		// A request for mouse-move control is turned into mouse-down control on the first animated
		// frame.
		if (moveByMouseMove)
		{
			moveByMouseDown = true;
			moveByMouseMove = false;
		}

		Vect3dF pos = Camera.Pos.clone();

		if ( upKeyDown || downKeyDown  )
		{
			if (mayMove)
			{
				// This vector points from the target back to the camera, so forward movement uses
				// a negative scale; at 16 ms and speed 0.06 each step is 0.96 units.
				Vect3dF movedir = Camera.Pos.substract( Camera.getTarget() );
				if (NoVerticalMovement)
					movedir.Y = 0.0f;
				movedir.normalize();
				if (upKeyDown)
				{
					pos.addToThis( movedir.multiplyWithScal(  moveSpeed * -timeDiff ) );
				}

				if (downKeyDown)
				{
					pos.addToThis( movedir.multiplyWithScal(  moveSpeed * timeDiff ) );
				}
			}
		}

		if ( leftKeyDown || rightKeyDown   )
		{
			if (mayMove)
			{
				// The cross product of the backward vector and the up vector gives the sideways
				// axis, and the target is shifted by the same amount as the position.
				Vect3dF strafevect = Camera.Pos.substract( Camera.getTarget() ).crossProduct( Camera.getUpVector() );
				strafevect.normalize();
				if (leftKeyDown)
				{
					Vect3dF leftMove = strafevect.multiplyWithScal(  moveSpeed * -timeDiff );
					pos.addToThis( leftMove );
					Camera.setTarget(Camera.getTarget().add(leftMove));
				}

				if (rightKeyDown)
				{
					Vect3dF rightMove = strafevect.multiplyWithScal(  moveSpeed * timeDiff );
					pos.addToThis( rightMove );
					Camera.setTarget(Camera.getTarget().add(rightMove));
				}
			}
		}

		// lastMoveVector stores velocity per millisecond. Once movement stops, the camera keeps
		// drifting along that direction, with speed falling linearly to zero over MoveSmoothing ms
		// and halved. Example: 0.06 per ms, 50 ms after the stop, MoveSmoothing 200 and a 16 ms
		// frame give 0.06 * 0.75 * 16 * 0.5 = 0.36 units.
		if (MoveSmoothing != 0)
		{
			Vect3dF moveDiff = pos.substract(Camera.Pos);
			if (!moveDiff.equalsZero())
			{
				lastMoveVector = moveDiff;
				lastMoveVector.multiplyThisWithScal(1.0f/timeDiff);
				lastMoveTime = cur;
			}
			else
			{
				if (lastMoveTime != 0 && !lastMoveVector.equalsZero())
				{
					int timeDiffMove = cur-lastMoveTime;
					if (timeDiffMove > 0 && timeDiffMove < MoveSmoothing)
					{
						float moveSpeed = lastMoveVector.getLength() * (1.0f - (float)timeDiffMove / (float)MoveSmoothing) * timeDiff;
						Vect3dF lastMoveVectNorm = lastMoveVector.clone();
						lastMoveVectNorm.normalize();
						moveSpeed *= 0.5f;

						lastMoveVectNorm.multiplyThisWithScal(moveSpeed);
						pos.addToThis(lastMoveVectNorm);
					} else
						lastMoveVector.set(0.0f, 0.0f, 0.0f);
				}
			}
		}

		Camera.Pos = pos;

		// The direction is built from the angles before this frame's mouse update, so new look
		// input reaches the target one frame later.
		Vect3dF relativeRotation = new Vect3dF(0.0f, 0.0f, 1.0f);
		Matrix4 mat = new Matrix4();

		mat.setRotationDegrees( new Vect3dF(relativeRotationX, relativeRotationY, 0.0f));

		mat.transformVect(relativeRotation);


			// Example: a 10 pixel drag with rotateSpeed 200, the tripled factor 0.00006 and a 16
			// ms frame turns 10 * 200 * 0.00006 * 16 = 1.92 degrees.
			float fRotateSpeedFactor = 0.00002f * Config.Runtime_InputScaleFactor;

			if (moveByMouseDown)
			{
				fRotateSpeedFactor *= 3.0;
			}

			// Drags that start over a 2D overlay node do not rotate the view, and they reset the
			// stored cursor positions.
			boolean mouseIsOverOverlaySceneNode = false;
			if ( node != null && node.getSceneManager() != null && CursorControl != null )
			{
				mouseIsOverOverlaySceneNode = (node.getSceneManager().isCoordOver2DOverlayNode(
						CursorControl.getMouseX(),
						CursorControl.getMouseY(), true)) != null;
			}

			int dy = 0;
			if ( !mouseIsOverOverlaySceneNode )
			{
				if ( CursorControl != null && CursorControl.isMouseDown() )
				{
					int cursorY = CursorControl.getMouseY();
					// -1 means there is no previous sample, so the first frame of a drag gives
					// zero delta.
					if ( LastMouseDownLookY != -1 )
						dy = cursorY - LastMouseDownLookY;
					LastMouseDownLookY = cursorY;
				} else
					LastMouseDownLookY = -1;
			} else
				LastMouseDownLookY = -1;


			dy += getAdditionalYLookDiff();

			// The per-frame pixel delta is clamped to plus or minus 300 before it is scaled.
			if ( dy > 300 )
				dy = 300;

			if ( dy < -300 )
				dy = -300;

			relativeRotationX += dy * ( rotateSpeed * fRotateSpeedFactor * timeDiff );
			// Pitch is clamped to plus or minus MaxVerticalAngle, while yaw is left unbounded.
			if (relativeRotationX < -MaxVerticalAngle )
				relativeRotationX = -MaxVerticalAngle;
			if (relativeRotationX > MaxVerticalAngle )
				relativeRotationX = MaxVerticalAngle;

			int dx;

			if ( !mouseIsOverOverlaySceneNode )
			{
				if ( CursorControl != null && CursorControl.isMouseDown() )
				{
					int cursorX = CursorControl.getMouseX();
					dx = 0;
					if ( LastMouseDownLookX != -1 )
						dx = cursorX - LastMouseDownLookX;
					LastMouseDownLookX = cursorX;
				} else
				{
					dx = 0;
					LastMouseDownLookX = -1;
				}
			} else
			{
				dx = 0;
				LastMouseDownLookX = -1;
			}

			dx += getAdditionalXLookDiff();


			if ( dx > 300 )
				dx = 300;

			if ( dx < -300 )
				dx = -300;

			relativeRotationY += dx * ( rotateSpeed * fRotateSpeedFactor * timeDiff );


			if (moveByMouseDown && CursorControl != null)
				CursorControl.setMouseDownWhereMouseIsNow();

			if (mayMove)
			{
				if (jumpKeyDown)
				{
					// The flag is cleared only when a jump actually starts, so holding the key
					// while falling jumps again on landing, and holding it on the ground jumps
					// only once.
					if ( LastTimeJumpKeyWasUp)
					{
						AnimatorCollisionResponse anim = (AnimatorCollisionResponse)node.findAnimator(AnimatorCollisionResponse.class);
						if (anim!=null && !anim.isFalling())
						{
							LastTimeJumpKeyWasUp = false;
							anim.jump(jumpSpeed);
						}
					}
				} else
					LastTimeJumpKeyWasUp = true;
			}

			Camera.setTarget(Camera.Pos.add(relativeRotation));


		return false;
	}



	//! Event receiver  	
	@Override
	public boolean onMouseDown(int x, int y, int button, int pointerId)
	{
		super.onMouseDown(x, y, button, pointerId);
		return false;
	}

	//! Event receiver
	@Override
	public boolean onMouseUp(int x, int y, int button, int pointerId)
	{
		super.onMouseUp(x, y, button, pointerId);
		return false;
	}

	//! Event receiver
	@Override
	public boolean onMouseMove(int x, int y, int pointerId)
	{
		super.onMouseMove(x, y, pointerId);
		return false;
	}

	//! Event receiver
	@Override
	public void onMouseWheel(int value)
	{
	}

	/**
	 * Each pair of codes sets one direction flag, and code 32 sets the jump flag; the same key
	 * code on key up clears the flag again.
	 */
	private void setKeyBool(boolean down, int keyNum)
	{
		if (keyNum == 37 || keyNum == 65)
			leftKeyDown = down;

		if (keyNum == 39 || keyNum == 68)
			rightKeyDown = down;

		if (keyNum == 38 || keyNum == 87)
			upKeyDown = down;

		if (keyNum == 40 || keyNum == 83)
			downKeyDown = down;

		if (keyNum == 32)
			jumpKeyDown = down;
	}

	//! Event receiver		 	
	@Override
	public void onKeyDown(char inChar)
	{
		setKeyBool(true, inChar);
	}

	//! Event receiver
	@Override	
	public void onKeyUp(char inChar)
	{
		setKeyBool(false, inChar);
	}

	/**
	 * Only marks the interface as created, and only once a cursor control exists.
	 */
	protected void createInterface()
	{
		if (InterfaceCreated)
			return;

		if (CursorControl==null)
			return;

		InterfaceCreated = true;
	}	


	/**
	 * Hooks for subclasses to add extra look input; they return zero here and are added to the
	 * mouse deltas before the clamp.
	 */
	protected int getAdditionalXLookDiff()
	{
		return 0;
	}

	protected int getAdditionalYLookDiff()
	{
		return 0;
	}

	protected float getAdditionalZoomDiff()
	{
		return 0.0f;
	}

	/**
	 * Pitch limit in degrees; the default is 88.
	 */
	public float MaxVerticalAngle;
	public float moveSpeed;
	public float jumpSpeed;
	public float rotateSpeed;
	public boolean moveByMouseDown;
	public boolean moveByMouseMove;
	public boolean moveByPanoDrag;
	protected final float moveByMouseMoveSpeedFactor;
	public boolean NoVerticalMovement;

	private int lastAnimTime;
	protected CameraSceneNode Camera;
	protected boolean mayMove;
	public boolean mayZoom;

	/**
	 * Cursor positions from the previous frame of a drag, with -1 meaning none.
	 */
	protected int LastMouseDownLookX;
	protected int LastMouseDownLookY;

	protected ICursorControl CursorControl;

	protected boolean InterfaceCreated;

	protected boolean leftKeyDown;
	protected boolean rightKeyDown;
	protected boolean upKeyDown;
	protected boolean downKeyDown;
	protected boolean jumpKeyDown;

	/**
	 * Pitch (X) and yaw (Y) in degrees, applied through a rotation matrix to the forward vector
	 * (0, 0, 1).
	 */
	private float relativeRotationX;
	private float relativeRotationY;

	public float minZoom;
	public float maxZoom;
	public float zoomSpeed;
	public float targetZoomValue;

	/**
	 * Coasting duration in milliseconds; 0 turns smoothing off.
	 */
	public int MoveSmoothing;
	protected Vect3dF lastMoveVector;
	protected int lastMoveTime;

	protected boolean LastTimeJumpKeyWasUp;
}
