/*
 * Runs the first-person camera as a look-only viewer. Movement and jumping are off, and drag
 * turning uses the untripled rotation factor. The look hooks add nothing and no interface is
 * created.
 */
package com.zenrotec.coppercubeplayer;

public class AnimatorCameraPano extends AnimatorCameraFPS
{

	//! constructor
	public AnimatorCameraPano(CameraSceneNode node, ICursorControl cursorControl, FlaceTexture theTexture)
	{
		super(node, cursorControl);
		mayMove = false;
		mayZoom = true;
		moveByMouseDown = false;
		moveByMouseMove = false;
		moveByPanoDrag = true;
	}

	//! animates a scene node
	@Override
	public boolean animateNode(SceneNode node, int timeMs)
	{
		return super.animateNode(node, timeMs);
	}

	//! the pano animator creates no interface
	@Override 
	protected void createInterface()
	{
	}	
	
	/**
	 * These overrides return zero, the same as the base class.
	 */
	@Override
	protected int getAdditionalXLookDiff()
	{
		return 0;
	}

	@Override
	protected int getAdditionalYLookDiff()
	{
		return 0;
	}

	@Override
	protected float getAdditionalZoomDiff()
	{
		return 0.0f;
	}
}
