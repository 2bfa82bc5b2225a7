package com.zenrotec.coppercubeplayer;

//! deletes a certain scene node
public class ActionDeleteSceneNode extends Action
{
	public ActionDeleteSceneNode()
	{
		DeleteCurrentSceneNode = false;
		TimeAfterDelete = 0;
	}

	//! The id of the scene node which should be deleted
	public int SceneNodeToDelete;

	//! Specifies if the scene node that initiated this action should be deleted  instead of the specified node.
	public boolean DeleteCurrentSceneNode;

	//! The time which should pass before the scene node will be deleted
	public int TimeAfterDelete;

	//! create a clone of this action
	//! \param oldNodeId Scene node id which may be referenced, to be replaced with newNodeId
	//! \param newNodeId Scene node id which may be referenced, did replace oldNodeId
	//! \return Clone of this action.
	public Action createClone(int oldNodeID, int newNodeID)
	{
		ActionDeleteSceneNode copy = new ActionDeleteSceneNode();
		copy.SceneNodeToDelete = this.SceneNodeToDelete;
		copy.DeleteCurrentSceneNode = this.DeleteCurrentSceneNode;
		copy.TimeAfterDelete = this.TimeAfterDelete;

		if (copy.SceneNodeToDelete == oldNodeID)
			copy.SceneNodeToDelete = newNodeID;

		return copy;
	}    
	
	//! Executes the action
	public void execute(SceneNode currentNode, SceneManager smgr)
	{
		if (currentNode == null || smgr == null)
			return;

		SceneNode toDelete = null;
		// DeleteCurrentSceneNode takes precedence. An id of -1 or an unknown id deletes nothing.
		if (DeleteCurrentSceneNode)
			toDelete = currentNode;
		else
			if (SceneNodeToDelete != -1)
				toDelete = smgr.getSceneNodeFromId(SceneNodeToDelete);

		if (toDelete != null)
		{
			// Deletion goes through the manager's queue with TimeAfterDelete as its delay, rather
			// than happening inside this call.
			smgr.addToDeletionQueue(toDelete, TimeAfterDelete);
		}
	}    
};
