/*
 * Runs the per-frame loop and routes input to whatever scene RenderScene points at. onEnterFrame
 * calls the onBeforeRendering hook and then, unless paused or without a scene, advances the timer.
 * It animates the scene, draws only when doAnimate reports a change, lets scripts draw on top, and
 * finishes with onAfterRendering. Pointer and key events go first to top-priority animators, then
 * (for mouse down) to hotspots, then to the active camera and finally to low-priority animators.
 * Cursor position and button state are kept in fields that other code reads through the getters.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;
import java.util.TreeSet;

public class DisplayEngineBase implements ICursorControl
{
	protected Renderer TheRenderer;
	
	protected String LicenseString;
	
	protected FlaceScene RenderScene;
	
	private int LastBGColorSet;
	private boolean MouseInContainer;
	private boolean WantsToQuit;
	
	/**
	 * When null there is no pointer information, and isPointerIdStillValid treats every id as
	 * valid.
	 */
	public TreeSet<Integer> PointerIdSet;
	
	int debuglastSizePrinted = 0;
	
	/**
	 * The size and texture manager are not stored here. The renderer is supplied later through
	 * setRenderer.
	 */
	public DisplayEngineBase(float w, float h, TextureManager tm)
	{
		LastBGColorSet = 0xffffffff;
		MouseInContainer = true;
		WantsToQuit = false;
		PointerIdSet = null;
	}
	
	
	public void setRenderer(Renderer r)
	{
		TheRenderer = r;
	}	
	
	/**
	 * The flag is set before the activity finishes, so wantsToQuit already reports true.
	 */
	public void quit()
	{
		WantsToQuit = true;
		CopperCubePlayerActivity.lastActitivy.finish();
	}
	
	public boolean wantsToQuit()
	{
		return WantsToQuit;
	}
	
	public Renderer getRenderer()
	{
		return TheRenderer;
	}
	
	/**
	 * With a renderer, returns the renderer's answer and skips the redraw. Without one, it only
	 * requests a redraw and reports no change.
	 */
	public boolean updateSize(int w, int h)
	{
		if (TheRenderer != null)
			return TheRenderer.updateSize(w, h);
		
		forceRedrawNextFrame();
		return false;
	}	
	
	/**
	 * A renderer must be set before a scene is, because it is used without a null check. An
	 * exception in any step is logged and ends only the current frame, and onAfterRendering is
	 * skipped for that frame.
	 */
	public void onEnterFrame()
	{
		try
		{
			onBeforeRendering();
			
			// While paused the timer is not ticked, so virtual time stands still, but both hooks
			// still run.
			if (!IsPaused && RenderScene != null)
			{
				FlaceTimer.tick();
					
				TheRenderer.registerFrame();
					
				// When doAnimate returns false nothing is drawn and the previous frame stays on
				// screen.
				if (RenderScene.TheSceneManager.doAnimate(TheRenderer))
				{		
					TheRenderer.beginScene(RenderScene.BackgroundColor);
					
					RenderScene.TheSceneManager.drawAll(TheRenderer);
					
					// render things on top of scene 
					ScriptingInterface escripting = ScriptingInterface.getScriptingInterfaceReadOnly();
					// The read-only getter can return null, in which case script draw callbacks
					// are skipped.
					if (escripting != null)
					{
						escripting.runDrawCallbacks(TheRenderer);
					}
		
					TheRenderer.endScene();
				}
			}
			
			onAfterRendering();
		}
		catch(Exception e)
		{
			Debug.print("problem rendering:" + e);		
		}
	}
	
	private boolean MouseIsDown = false;
	private int MouseDownX, MouseDownY;
	private int MouseX, MouseY;
	protected boolean IsPaused = false;
	
	public boolean isMouseDown() { return MouseIsDown; }
	public int getMouseDownX() { return MouseDownX; }
	public int getMouseDownY() { return MouseDownY; }
	public boolean getIsMouseInContainer() { return MouseInContainer; }
	public int getMouseX() { return MouseX; }
	public int getMouseY() { return MouseY; }
	/**
	 * Moves the drag origin to the current cursor, so later movement is measured from here.
	 */
	public void setMouseDownWhereMouseIsNow() { MouseDownX = getMouseX(); MouseDownY = getMouseY(); }		
		
	public void onMouseLeave()
	{
		MouseInContainer = false;
	}
	
	public void onMouseOver()
	{
		MouseInContainer = true;
	}
	
	public void onMouseWheel(int delta)
	{
		if (RenderScene == null || RenderScene.TheSceneManager == null)
			return;
			
		if (RenderScene.TheSceneManager.getActiveCamera() != null)
			RenderScene.TheSceneManager.getActiveCamera().onMouseWheel(delta);

		// post to all animators
		RenderScene.TheSceneManager.postMouseWheelToAnimators(delta);
	}
	
	/**
	 * If a top-priority animator consumes the press, hotspots, the camera and the stored mouse
	 * state are all left unchanged.
	 */
	public void onMouseDown(int x, int y, int button, int pointerId)
	{
		MouseInContainer = true;
		
		if (RenderScene == null || RenderScene.TheSceneManager == null)
			return;
				
		// post as top-priority event to all global animators
		if (RenderScene.TheSceneManager.postMouseDownToAnimators(x,y, button, pointerId, true))
		{
			return;
		}
			
		// a tap over a hotspot's screen area runs its actions
		ArrayList<SceneNode> hotspots = RenderScene.TheSceneManager.getAllSceneNodesOfType(FlaceHotspotSceneNode.class);
		// Every hotspot receives the tap, and each one decides from the coordinates whether it was
		// hit.
		for (int i=0; i<hotspots.size(); ++i)
			((FlaceHotspotSceneNode)hotspots.get(i)).onTap(x, y, pointerId, TheRenderer);
		
		// if scene doesn't handle event, handle as camera event
        if (!MouseIsDown)
		{
			// Only the first press sets the origin, so a second finger touching down while one is
			// held does not move it.
			MouseIsDown = true;
        	MouseDownX = x;
        	MouseDownY = y;
 		}

		MouseX = x;
        MouseY = y;
		 
		if (RenderScene.TheSceneManager.getActiveCamera() != null)
			RenderScene.TheSceneManager.getActiveCamera().onMouseDown(x, y, button, pointerId);
		
		// post as low-priority event to other global animators
		RenderScene.TheSceneManager.postMouseDownToAnimators(x,y, button, pointerId, false);
	}
	
	/**
	 * With forceUp the down flag is cleared even when there is no scene or an animator consumes
	 * the release.
	 */
	public void onMouseUp(int x, int y, int button, int pointerId, boolean forceUp)
	{
		MouseInContainer = true;
		
		// force mouse up even if multi-touch isn't totally synchronized
		if (forceUp)
			MouseIsDown = false;
			
		if (RenderScene == null || RenderScene.TheSceneManager == null)
			return;
		
		// post as top-priority event to all global animators
		if (RenderScene.TheSceneManager.postMouseUpToAnimators(x,y, button, pointerId, true))
		{
			return;
		}
				
	    MouseIsDown = false;
	    MouseX = x;
	    MouseY = y;
	    		 
		if (RenderScene.TheSceneManager.getActiveCamera() != null)
			RenderScene.TheSceneManager.getActiveCamera().onMouseUp(x, y, button, pointerId);
			
		// post as low-priority event to other global animators
		RenderScene.TheSceneManager.postMouseUpToAnimators(x,y, button, pointerId, false);
	}
	
	/**
	 * A move consumed by a top-priority animator does not update MouseX or MouseY.
	 */
	public void onMouseMove(int x, int y, int pointerId)
	{	
		if (RenderScene == null || RenderScene.TheSceneManager == null)
			return;
				
		// post as top-priority event to all global animators
		if (RenderScene.TheSceneManager.postMouseMoveToAnimators(x,y, pointerId, true))
		{
			return;
		}
			
		// if scene doesn't handle event, handle as camera event
		{
			MouseX = x;
			MouseY = y;
		
			if (RenderScene.TheSceneManager.getActiveCamera() != null)
				RenderScene.TheSceneManager.getActiveCamera().onMouseMove(x, y, pointerId);
				
			
			// post as low-priority event to other global animators
			RenderScene.TheSceneManager.postMouseMoveToAnimators(x,y, pointerId, false);
			}
	}
	
	public void onKeyDown(char c)
	{
		if (RenderScene == null || RenderScene.TheSceneManager == null)
			return;
			
		if (RenderScene.TheSceneManager.getActiveCamera() != null)
			RenderScene.TheSceneManager.getActiveCamera().onKeyDown(c);
		
		RenderScene.TheSceneManager.postKeyDownToAnimators(c);
	}
	
	public void onKeyUp(char c)
	{
		if (RenderScene == null || RenderScene.TheSceneManager == null)
			return;
			
		if (RenderScene.TheSceneManager.getActiveCamera() != null)
			RenderScene.TheSceneManager.getActiveCamera().onKeyUp(c);
			
		RenderScene.TheSceneManager.postKeyUpToAnimators(c);
	}
	
	public boolean isPointerIdStillValid(int id)
	{
		if (PointerIdSet != null)
			return PointerIdSet.contains(id);
		
		// there is no info on set pointer Ids
		return true;
	}
	
	/**
	 * Returns 0 while no renderer is set.
	 */
	public int getFrameRectWidth()
	{
		return TheRenderer != null ? (int)TheRenderer.Width : 0;
	}

	public int getFrameRectHeight()
	{
		return TheRenderer != null ? (int)TheRenderer.Height : 0;
	}
	
	public void forceRedrawNextFrame()
	{
	}
	
    /**
     * Returns null here, so callers must handle a null projection.
     */
    public Vect2dF projectVertex(Vect3dF vertex, CameraSceneNode cam)
    {
    	return null;
    }
    
    public boolean isInPointerLockMode() { return false; }
	
	// overridden by subclasses
	protected void onBeforeRendering() { }
	protected void onAfterRendering() { }
}
