package com.zenrotec.coppercubeplayer;

/**
 * Plain data for a 2D button; each action has a string plus a flag, and all flags start false.
 */
public class Hotspot {
	//! used by 2d interface for buttons and static elements
	public FlaceTexture TheTexture;

	//! if this is not empty, this text will be displayed on the button until the mouse leaves its area
	public String caption;

	//! date limit for the behaviour actions
	public String dateLimit;
	public boolean useDateLimit; // true if using date limit is enabled for this hot spot
	
	//! the action as plain javascript code, only executed if not empty
	public String executeJavaScript;
	public boolean bExecuteJavaScript = false;
	
	//! goto scene when clicked on the button, if not empty.
	public String gotoScene;
	public boolean bGotoScene = false;
	
	//! the target to set when opening the website
	public String websiteTarget;
	//! the website to open, if not empty. 
	public String website;
	public boolean bOpenWebsite = false;
}
