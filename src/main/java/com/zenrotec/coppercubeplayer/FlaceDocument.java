/*
 * Holds a document's scenes with the index of the scene being shown, the update mode and frame
 * rate used on Android, and a set of flag constants.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class FlaceDocument 
{
	/**
	 * getCurrentScene returns null when this index lies outside the Scenes list.
	 */
	public int CurrentScene;
	public ArrayList<FlaceScene> Scenes;

	public int AndroidDocumentUpdateMode;
	public int AndroidDocumentFPS;
	
	/**
	 * Each flag is a distinct power of two, so several can be combined into one bitmask.
	 */
	public static final int EFTF_HIGH_PRECISION = 8;

	public static final int EFTF_SHOW_PAUSE_BUTTON_ALWAYS = 1;
	public static final int EFTF_SHOW_PAUSE_BUTTON_DURING_CAMERA_FLIGHTS = 2;
	public static final int EFTF_START_PAUSED = 4;
	public static final int EFTF_HIGH_CHARACTER_ANIMATION_PRECISION = 16;
	public static final int EFTF_SHOW_COPYRIGHT_IN_CONTEXT_MENU = 32;
	public static final int EFTF_TRANSPARENT_BACKGROUND = 64;
	
	public FlaceDocument()
	{
		Scenes = new ArrayList<FlaceScene>();
		AndroidDocumentUpdateMode = SceneManager.REDRAW_WHEN_SCENE_CHANGED;
	}
	
	public FlaceScene getCurrentScene()
	{
		if (CurrentScene>=0 && CurrentScene<Scenes.size())
			return Scenes.get(CurrentScene);
		return null;
	}
	
	public void addScene(FlaceScene newScene)
	{
		if (newScene!=null)
			Scenes.add(newScene);
	}
	
	public void replaceScene(int idx, FlaceScene newScene)
	{
		// Out-of-range indices are ignored; unlike addScene, the replacement is not checked for
		// null.
		if (idx>=0 && idx<Scenes.size())
			Scenes.set(idx, newScene);
	}
	
	public boolean needsPauseButton()
	{
		return false;
	}

}
