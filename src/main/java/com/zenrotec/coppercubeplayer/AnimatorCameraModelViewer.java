/*
 * Orbits a camera around its target. A horizontal drag moves the position along a flat sideways
 * axis, and a vertical drag moves it along the up vector. Each frame the position is then put back
 * at distance Radius from the target. Optional sliding keeps the orbit going after release with a
 * decaying speed. Optional zooming eases the field of view toward a value set by the mouse wheel.
 */
package com.zenrotec.coppercubeplayer;

/**
* Camera which orbits around its target, controlled by mouse dragging
*/
public class AnimatorCameraModelViewer extends Animator {

	public float RotateSpeed; //!< rotation speed
	public float Radius;       //!< Radius
	public boolean NoVerticalMovement;
	public boolean SlideAfterMovementEnd;
	public float SlidingSpeed;

	//! zooming
	public boolean AllowZooming;
	public float MinZoom;
	public float MaxZoom;
	public float ZoomSpeed;

	//! constructor
	public AnimatorCameraModelViewer(CameraSceneNode camera, ICursorControl cursorControl)
	{
		RotateSpeed = 0.06f;
		Radius = 100.0f;
		NoVerticalMovement = false;
		SlideAfterMovementEnd = false;
		SlidingSpeed = 0.0f;
		SlidingMoveX = 0.0f;
		SlidingMoveY = 0.0f;

		AllowZooming = false;
		MinZoom = 50.0f;
		MaxZoom = 100.0f;
		ZoomSpeed = 80.0f / 50.0f;
		TargetZoomValue = 90.0f;
		// -66666 marks the locked height as not yet captured.
		NoVerticalMovementYPos = -66666.0f;

		lastAnimTime = FlaceTimer.getTime();

		Camera = camera;
		CursorControl = cursorControl;
	}

	//! animates the cameras scene node
	@Override
	public boolean animateNode(SceneNode node, int timeMs)
	{
		if (Camera == null)
			return false;

		if ( node != null && node.getSceneManager() != null && node.getSceneManager().getActiveCamera() != Camera)
			return false;

		int now = FlaceTimer.getTime();
		int timeDiff = now - lastAnimTime;
		if ( timeDiff > 250 )
			timeDiff = 250;
		lastAnimTime = now;

		Vect3dF target = Camera.Target.clone();
		Vect3dF pos = Camera.Pos.clone();

		// Offset from the camera's absolute position to the target, used to build the sideways
		// axis.
		Vect3dF relTarget = target.substract ( Camera.getAbsolutePosition() );

		Vect3dF rotHorizontal = new Vect3dF(0,0,0);
		Vect3dF rotVertical = new Vect3dF(0,0,0);

		if (CursorControl.isMouseDown())
		{
			// Drag distance from the cursor control's mouse-down point, scaled by RotateSpeed /
			// 50000 and the input scale factor, e.g. 100 pixels at 0.06 gives 0.00012.
			rotHorizontal.X = (CursorControl.getMouseX() - CursorControl.getMouseDownX()) * RotateSpeed / 50000.0f * Config.Runtime_InputScaleFactor;
			rotVertical.X = (CursorControl.getMouseY() - CursorControl.getMouseDownY()) * RotateSpeed / 50000.0f * Config.Runtime_InputScaleFactor;
		}


		// While dragging, the sliding speed records the current drag. After release it is replayed
		// each frame, multiplied by 0.9 times the input scale, and then moved toward zero by
		// timeDiff / SlidingSpeed without crossing zero.
		if (SlideAfterMovementEnd && SlidingSpeed != 0)
		{
			if (Core.iszero(rotHorizontal.X))
			{
				rotHorizontal.X = SlidingMoveX;
				SlidingMoveX *= 0.9f * Config.Runtime_InputScaleFactor;
				if (SlidingMoveX > 0)
					SlidingMoveX = Math.max(0, SlidingMoveX - timeDiff/SlidingSpeed);
				else
					if (SlidingMoveX < 0)
						SlidingMoveX = Math.min(0, SlidingMoveX + timeDiff/SlidingSpeed);
			} else
				SlidingMoveX = SlidingSpeed / 1000.0f * rotHorizontal.X * Config.Runtime_InputScaleFactor;

			if (Core.iszero(rotVertical.X))
			{
				rotVertical.X = SlidingMoveY;
				SlidingMoveY *= Config.Runtime_InputScaleFactor * 0.9;
				if (SlidingMoveY > 0)
					SlidingMoveY = Math.max(0, SlidingMoveY - timeDiff/SlidingSpeed);
				else
					if (SlidingMoveY < 0)
						SlidingMoveY = Math.min(0, SlidingMoveY + timeDiff/SlidingSpeed);
			} else
				SlidingMoveY = SlidingSpeed / 1000.0f * rotVertical.X * Config.Runtime_InputScaleFactor;
		}


		// Offsets are multiplied by the frame time, so the orbit speed scales with elapsed
		// milliseconds.
		float moveSpeed = timeDiff;

		// Y is zeroed so horizontal orbiting never tilts the camera up or down.
		Vect3dF pos3D = relTarget.crossProduct(Camera.UpVector);
		pos3D.Y = 0;
		pos3D.normalize();

		if (!Core.iszero(rotHorizontal.X))
		{
			pos3D.multiplyThisWithScal(moveSpeed * rotHorizontal.X);
			pos.addToThis(pos3D);
		}

		if (!NoVerticalMovement && !Core.iszero(rotVertical.X))
		{
			Vect3dF add = Camera.UpVector.clone();
			add.normalize();
			add.multiplyThisWithScal(moveSpeed * rotVertical.X);
			pos3D = pos.add(add);

			Vect3dF pointA = pos3D.clone();
			pointA.Y = target.Y;

			// A vertical step is rejected if it would bring the camera within Radius / 10 of the
			// target horizontally (10 units at Radius 100), which keeps it from passing over the
			// top.
			float md = Radius / 10.0f;

			if (pointA.getDistanceTo(target) > md)
				pos = pos3D;
		}

		if (NoVerticalMovement)
		{
			// Captures the height of the first frame and holds the camera at it from then on.
			if (Core.equals(NoVerticalMovementYPos, -66666.0f))
				NoVerticalMovementYPos = pos.Y;
			pos.Y = NoVerticalMovementYPos;
		}

		CursorControl.setMouseDownWhereMouseIsNow();

		if (AllowZooming)
		{
			float currentFOV = Core.radToDeg( Camera.getFov() );

			if (TargetZoomValue <  MinZoom )	TargetZoomValue = MinZoom;
			if (TargetZoomValue > MaxZoom)	TargetZoomValue = MaxZoom;

			// Each frame closes an eighth of the remaining gap, but never less than ZoomSpeed;
			// from 90 toward 50 the first step is 5 degrees.
			float zoomSpeed = Math.abs(TargetZoomValue - currentFOV) / 8.0f;
			if (zoomSpeed < ZoomSpeed)
				zoomSpeed = ZoomSpeed;

			if (currentFOV < MaxZoom - zoomSpeed && currentFOV < TargetZoomValue)
			{
				currentFOV += zoomSpeed;
				if (currentFOV > MaxZoom)
					currentFOV = MaxZoom;
			}

			if (currentFOV > MinZoom + zoomSpeed && currentFOV > TargetZoomValue)
			{
				currentFOV -= zoomSpeed;
				if (currentFOV < MinZoom)
					currentFOV = MinZoom;
			}

			Camera.setFov( Core.degToRad( currentFOV));
		}

		// Rescaling the offset keeps the camera exactly Radius from the target, whatever the drag
		// steps did.
		pos = pos.substract(target);
		pos.setLength(Radius);

		Camera.Pos = target.add(pos);

		return false;
	}

	//! Event receiver
	@Override
	public void onMouseWheel(int wheelDelta)
	{
		// Each wheel unit shifts the target field of view by ZoomSpeed, 1.6 by default, clamped to
		// the zoom range.
		TargetZoomValue += wheelDelta * ZoomSpeed;
		if ( TargetZoomValue < MinZoom )	TargetZoomValue = MinZoom;
		if ( TargetZoomValue > MaxZoom )	TargetZoomValue = MaxZoom;
	}

	protected CameraSceneNode Camera;
	protected ICursorControl CursorControl;
	private float SlidingMoveX;
	private float SlidingMoveY;
	private float TargetZoomValue;
	private float NoVerticalMovementYPos;
	private int lastAnimTime;
}
