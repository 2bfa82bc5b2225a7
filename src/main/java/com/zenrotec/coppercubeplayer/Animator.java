/*
 * Base animator with do-nothing defaults. animateNode and the pointer handlers return false,
 * createClone and findAction return null, and the wheel, key and reset hooks are empty, so
 * subclasses override only what they need.
 */
package com.zenrotec.coppercubeplayer;

public class Animator 
{
	public boolean animateNode(SceneNode node, int timeMs) 
	{
		return false;
	}
	
	public Animator createClone(SceneNode node, SceneManager newManager, int oldNodeId, int newNodeId) 
	{
		return null;
	}

	public Action findAction(Class<?> actionclass) 
	{
		return null;
	}
	
	public boolean onMouseUp(int x, int y, int button, int pointer)
	{
		return false;
	}

	public boolean onMouseDown(int x, int y, int button, int pointer) 
	{
		return false;
	}

	public boolean onMouseMove(int x, int y, int pointer) 
	{
		return false;
	}

	public void onMouseWheel(int m) 
	{
	}

	public void onKeyDown(char ct) 
	{
	}

	public void onKeyUp(char ct) 
	{
	}
	
	public void reset()
	{
	}
};
