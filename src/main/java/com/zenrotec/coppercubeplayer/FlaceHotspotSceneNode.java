package com.zenrotec.coppercubeplayer;

import java.util.Date;

/*
 * clickable scene node for a hotspot
 */ 

public class FlaceHotspotSceneNode extends SceneNode {

	public Box3dF Box;
	/// width
	public int Width;
	/// height
	public int Height;
	
	private ICursorControl CursorControl;
	
	public IEngineActionHandler ActionHandler;
	
	
	// link to the FlaceHotspot
	public Hotspot HotspotData;
	
	private boolean DateChecked = false;
	private boolean DateOK = false;
	
	public FlaceHotspotSceneNode(ICursorControl cursorControl, IEngineActionHandler actionHandler)
	{
		ActionHandler = actionHandler;
		CursorControl = cursorControl;
	}
	
	public Box3dF getBoundingBox() 
	{
		return Box;
	}	
	
	public SceneNode createClone(SceneNode parent, int oldNodeId, int newNodeId) 
	{
		// The clone shares the cursor control, action handler and HotspotData with the original;
		// only Box is copied.
		FlaceHotspotSceneNode newSceneNode = new FlaceHotspotSceneNode(CursorControl, ActionHandler);

		cloneMembers(newSceneNode, parent, oldNodeId, newNodeId);
		
		newSceneNode.Width = Width;
		newSceneNode.Height = Height;
		newSceneNode.HotspotData = HotspotData;
		
		if (Box != null) newSceneNode.Box = Box.clone();
		
		return newSceneNode;
	}

	
	/**
	 * Registers in pass 0, and passes registration on to children only when the node is visible
	 * and DateOK is true. Otherwise the whole subtree is skipped. DateOK is set from the date
	 * limit on the first call.
	 */
	public void OnRegisterSceneNode(SceneManager manager)
	{
		if (!DateChecked)
		{
			DateOK = !HotspotData.useDateLimit || isDateOK(HotspotData.dateLimit);
			DateChecked = true;
		}
		
		if (Visible && DateOK)
		{
			manager.registerNodeForRendering(this, SceneManager.REGISTER_MODE_DEFAULT);
			
			super.OnRegisterSceneNode(manager);
		}
	}
	
	/**
	 * Draws nothing itself.
	 */
	public void render(Renderer renderer) 
	{
	
	}
	
		
	// checks YYYY-DD-MM
	private boolean isDateOK(String str) 
	{
		// The string is read as year-day-month. For "Y-15-06" the day is 15 and the month index is
		// 5, since Date months count from zero. It returns false only while the current time is
		// before that date. A missing dash or any parse error returns true.
		try {
			
			if (str == null || str == "")
				return true;
			
			
			Date now = new Date();
			
			// Parse the string
			int firstDash = str.indexOf("-");
			if (firstDash == -1)
				return true; // invalid format
			
            int year = Integer.parseInt(str.substring(0, firstDash));
            
            int dayStart = firstDash + 1;
            int secondDash = str.indexOf("-", dayStart);
            if (secondDash == -1)
            	return true; // invalid format
            
            int dia = Integer.parseInt(str.substring(dayStart, secondDash));
			int mes = Integer.parseInt(str.substring(secondDash + 1));
			
			// Date counts years from 1900
			Date falta = new Date(year - 1900, (mes-1), dia);
			
			// Compare with Current Date
			if (now.before(falta))
				return false;

         }
         catch(Exception ex)
         {
			 Debug.print("Error parsing date");
         }

		return true;
	}	
		

	/**
	 * A tap inside the Width x Height area centred on the projected position calls
	 * onHotspotMouseDown, unless the hotspot is hidden or its date has not come.
	 */
	public void onTap(int x, int y, int but, Renderer renderer)
	{
		if (!DateOK || !isActuallyVisible())
			return;
		
		Vect2dF pos = renderer.get2DPosFrom3DPos(getAbsolutePosition());
		if (pos != null && Math.abs(x - pos.X) <= Width / 2.0f && Math.abs(y - pos.Y) <= Height / 2.0f)
			onHotspotMouseDown(x, y, but);
	}
	
	/**
	 * Actions run in this order: script, scene change, website. Each needs its flag and a string
	 * other than "". Any exception, including a null HotspotData, is swallowed here.
	 */
	public void onHotspotMouseDown(int x,int y,int but) {
		try
		{
		// check if the hotspot does anything
		if (HotspotData.bExecuteJavaScript)
		{
			if (!"".equals(HotspotData.executeJavaScript))
			{
				if (ActionHandler != null)
					ActionHandler.executeJavaScript(HotspotData.executeJavaScript);
			}
		}
		
		if (HotspotData.bGotoScene)
		{
			if (!"".equals(HotspotData.gotoScene))
			{
				// goto scene
				if (ActionHandler != null)
					ActionHandler.gotoScene(HotspotData.gotoScene, true);
			}
		}
		
		if (HotspotData.bOpenWebsite && !"".equals(HotspotData.website))
		{
			// open website
			if (ActionHandler != null)
				ActionHandler.openWebsite(HotspotData.website, HotspotData.websiteTarget);
		}
		}
		catch(Exception e)
		{
			// just to prevent app crash in case that there is a crash to the open website links
		}
	
	}	
	
}
