package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/// Keeps an action list and sends events to them.
public class ActionHandler
{

	//! last set engine action handler for the last SM
	public static IEngineActionHandler LastActionHandler;
	
	//! Constructor
	public ActionHandler(SceneManager smgr)
	{
		Actions = new ArrayList<Action>();
		SMGr= smgr;
	}

	// called by scene node to let action handler affect the passed scene node
	public void execute(SceneNode affectedNode)
	{
		// Actions run in the order they were added, all on the same node.
		for (int i=0; i<Actions.size(); ++i)
			Actions.get(i).execute(affectedNode, SMGr);
	}

	//! adds a Action
	public void addAction(Action a)
	{
		// Null is ignored, which also drops actions whose createClone returns null.
		if (a != null)
			Actions.add(a);
	}

	//! find a action by its class
	public Action findAction(Class<?> a)
	{
		// Matches the exact class only. Subclasses do not match.
		for (int i=0; i<Actions.size(); ++i)
			if (Actions.get(i).getClass()==a)
				return Actions.get(i);

		return null;
	}

	
	//! create a clone of this action handler
	//! \param oldNodeId Scene node id which may be referenced, to be replaced with newNodeId
	//! \param newNodeId Scene node id which may be referenced, did replace oldNodeId
	//! \return Clone of this action.
	public ActionHandler createClone(int oldNodeID, int newNodeID)
	{
		// The copy shares the same scene manager.
		ActionHandler copy = new ActionHandler(SMGr);

		for (int i=0; i<Actions.size(); ++i)
		{
			copy.addAction(Actions.get(i).createClone(oldNodeID, newNodeID));
		}

		return copy;
	}   
	
	private ArrayList<Action> Actions;


	private SceneManager SMGr;

}
