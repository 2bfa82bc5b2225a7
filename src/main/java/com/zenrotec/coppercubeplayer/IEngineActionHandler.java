package com.zenrotec.coppercubeplayer;

/**
 * Hooks the engine calls for scene changes, web pages, JavaScript and camera switches. The boolean
 * methods report success, so callers should check the result.
 */
public interface IEngineActionHandler {
	/**
     * Loads next scene by filename. 
	 * @param filename None absolute header filename
	 * @param wait Control returns to the current scene if set to false, the current scene is not unloaded.
     * @return if it was success
     */
	public boolean gotoScene(String filename, boolean wait);

	/**
     * Unloads current scene and reloads it. 
	 * @param filenameForDebugging filename of current scene (assumes absolute path is current folder of scene)
     * @return if it was success
     */
	public boolean reloadScene(String filenameForDebugging);
	
	/**
	 * Opens a web page in the user's browser
	 * @param url
	 */
	public void openWebsite(String url, String urlTarget);
	
	
	/**
	 * Executes JavaScript for HTML mode.
	 * @param js
	 */
	public void executeJavaScript(String js);


	
	/**
	 * Main camera will be the camera in this scene on the next drawAll
	 * @param cam
	 */
	public void setActiveCameraNextFrame(FlaceCameraSceneNode cam);


}
