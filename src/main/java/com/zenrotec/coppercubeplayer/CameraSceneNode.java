/*
 * Camera node holding a perspective projection matrix and a look-at view matrix. The projection is
 * rebuilt when the field of view or aspect changes through their setters. The view matrix is
 * rebuilt from the absolute position and Target on every animation step, unless
 * ViewMatrixIsSetByUser is set. render hands both matrices to the renderer, and the input
 * callbacks forward events to the node's animators.
 */
package com.zenrotec.coppercubeplayer;

public class CameraSceneNode extends SceneNode {

    /**
     * When true, setTarget also turns Rot to face the target.
     */
    public boolean TargetAndRotationAreBound = true;
    public boolean ViewMatrixIsSetByUser = false;

    public Vect3dF UpVector = new Vect3dF(0,1,0);
    public Vect3dF Target = new Vect3dF(0,0,10);

    public Matrix4 Projection = new Matrix4();
    public Matrix4 ViewMatrix = new Matrix4();

    public float ZNear = 0.1f;
    public float ZFar = 3000.0f;
    /**
     * 1.2566371 radians is 72 degrees.
     */
    public float Fovy = 1.2566371f;   // Field of view, in radians.
    public float Aspect = 4.0f / 3.0f;         // Aspect ratio.

    public Box3dF Box;

    public CameraSceneNode() {

        recalculateProjectionMatrix();
        recalculateViewArea();
    }

    public void recalculateProjectionMatrix()
    {
        Projection.buildProjectionMatrixPerspectiveFovLH(Fovy, Aspect, ZNear, ZFar);
    }

    /**
     * Uses a tolerant compare, so the projection is rebuilt only on a real change.
     */
    public void setAspectRatio(float aspectRatio)
    {
    	if (!Core.equals(Aspect, aspectRatio))
    	{
    		Aspect = aspectRatio;
    		recalculateProjectionMatrix();
    	}
    }

    public float getFov()
    {
    	return Fovy;
    }

    public void setFov(float newFov)
    {
    	if (!Core.equals(Fovy, newFov))
    	{
    		Fovy = newFov;
    		recalculateProjectionMatrix();
    	}
    }

    public void setTarget(Vect3dF target)
    {
        Target = target.clone();
        if (TargetAndRotationAreBound)
        {
        	// Refreshes the absolute position first, so the direction uses the current transform.
        	updateAbsolutePosition();

            // Rot becomes the horizontal angle of the direction to the target.
            Vect3dF toTarget = target.substract(getAbsolutePosition());
            Vect3dF requiredRotation = toTarget.getHorizontalAngle();
            Rot = requiredRotation;
        }
    }

    public Vect3dF getTarget()
    {
    	return Target;
    }

    public Vect3dF getUpVector()
    {
    	return UpVector;
    }

    public float getNearValue()
    {
    	return ZNear;
    }

    public float getFarValue()
    {
    	return ZFar;
    }

    private void recalculateViewArea() {
    }

    public boolean OnAnimate(SceneManager manager, int currentTimeMs)
    {
    	// The base step runs animators first, so the view matrix uses the position they just set.
    	boolean ret = super.OnAnimate(manager, currentTimeMs);

        // update view matrix

    	Vect3dF pos = getAbsolutePosition();
        Vect3dF tgtv = Target.clone();

        // Special case, target is at the camera's position
        if (pos.equals(tgtv))
        {
            // Moves the target by one unit along X, so the look direction is never zero-length.
            tgtv.X++;
        }

        // When the user supplies the view matrix, it is left as is.
        if (!ViewMatrixIsSetByUser)
        {
            ViewMatrix.buildCameraLookAtMatrixLH(pos, tgtv, UpVector);
            recalculateViewArea();
        }

        return ret;
    }

    //! Prepares the scene node for rendering.
    public void OnRegisterSceneNode(SceneManager manager)
    {
        // register me for automatic rendering
        manager.registerNodeForRendering(this, SceneManager.REGISTER_MODE_CAMERA);

        super.OnRegisterSceneNode(manager);
    }

    public void render(Renderer vd)
    {
    	// Aspect 0 means derive it from the viewport; if the viewport is zero-sized, 0.75 is used
    	// instead.
    	if (Aspect == 0)
    	{
    		setAutoAspectIfNoFixedSet(vd.getViewWidth(), vd.getViewHeight());
    		if (Aspect == 0)
    			setAspectRatio(0.75f); // just some value not to divide by zero
    	}

        vd.setProjection(Projection);
        vd.setView(ViewMatrix);
    }

    // forwards input events to all animators
    public void onMouseDown(int x, int y, int mouseButtonFlag, int pointerId)
    {
    	// Each animator gets the event; their return values are ignored.
    	for (int i=0; i < Animators.size(); ++i)
            Animators.get(i).onMouseDown(x,y,mouseButtonFlag,pointerId);
    }

    public void onMouseWheel(int wheelDelta)
	{
    	for (int i=0; i < Animators.size(); ++i)
            Animators.get(i).onMouseWheel(wheelDelta);
	}


    public void onMouseUp(int x, int y, int lButton, int pointerId)
    {
    	for (int i=0; i < Animators.size(); ++i)
            Animators.get(i).onMouseUp(x,y,lButton,pointerId);
    }

    public void onMouseMove(int x, int y, int pointerId)
    {
    	for (int i=0; i < Animators.size(); ++i)
            Animators.get(i).onMouseMove(x,y,pointerId);
    }

    public void onKeyDown(char keyCode)
    {
    	for (int i=0; i < Animators.size(); ++i)
            Animators.get(i).onKeyDown(keyCode);
    }

    public void onKeyUp(char keyCode)
    {
    	for (int i=0; i < Animators.size(); ++i)
            Animators.get(i).onKeyUp(keyCode);
    }




	@Override
	public SceneNode createClone(SceneNode parent, int oldNodeId, int newNodeId) {
		// The constructor builds default matrices, which are then replaced by copies of this
		// camera's matrices.
		CameraSceneNode newone = new CameraSceneNode();

		cloneMembers(newone, parent, oldNodeId, newNodeId);

		if (Target != null)
			newone.Target = Target.clone();
		if (UpVector != null)
			newone.UpVector = UpVector.clone();
		if (Projection != null)
			newone.Projection = Projection.clone();
		if (ViewMatrix != null)
			newone.ViewMatrix = ViewMatrix.clone();

		newone.Fovy = Fovy;
		newone.Aspect = Aspect;
		newone.ZNear = ZNear;
		newone.ZFar = ZFar;

		if (Box != null)
			newone.Box = Box.clone();


		return newone;
	}

    /**
     * Only fills in an aspect of 0; a nonzero aspect is kept. A zero width or height is ignored.
     */
    public void setAutoAspectIfNoFixedSet(int viewWidth, int viewHeight)
	{
		if (viewWidth != 0 && viewHeight != 0)
		{
			if (!Core.equals(Aspect, 0.0f))
				return;

			// For example, 800x600 gives 1.333.
			setAspectRatio(viewWidth / (float)viewHeight);
		}
	}

	@Override
	public String getTypeAsString() {
		return "camera";
	}
}
