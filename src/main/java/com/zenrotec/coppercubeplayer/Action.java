package com.zenrotec.coppercubeplayer;

public class Action
{
	public Action()
	{
		
	}
	
	/**
	 * Returns null here. ActionHandler.addAction skips null, so cloned handlers drop such actions.
	 */
	public Action createClone(int oldNodeID, int newNodeID)
	{
		return null;
	}
	
	public void execute(SceneNode currentNode, SceneManager smgr)
	{
		// in subclasses, execute your action here
	}

};
