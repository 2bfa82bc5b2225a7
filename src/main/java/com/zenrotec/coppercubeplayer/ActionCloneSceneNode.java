package com.zenrotec.coppercubeplayer;

/// We can clone a scene node in this action.
public class ActionCloneSceneNode extends Action
{
	public ActionCloneSceneNode()
	{
		CloneCurrentSceneNode = false;
		TheActionHandler = null;
	}

	//! The id of the scene node which should be cloned
	public int SceneNodeToClone;

	//! Specifies if the scene node that initiated this action should be cloned  instead of the specified node.
	public boolean CloneCurrentSceneNode;

	//! action handler for the scene node inside the clone.
	public ActionHandler TheActionHandler;

	//! create a clone of this action
	//! \param oldNodeId Scene node id which may be referenced, to be replaced with newNodeId
	//! \param newNodeId Scene node id which may be referenced, did replace oldNodeId
	//! \return Clone of this action.
	public Action createClone(int oldNodeID, int newNodeID)
	{
		ActionCloneSceneNode copy = new ActionCloneSceneNode();
		copy.SceneNodeToClone = this.SceneNodeToClone;
		copy.CloneCurrentSceneNode = this.CloneCurrentSceneNode;
		// The nested handler is cloned with the same id mapping, so its actions follow the
		// remapped target.
		copy.TheActionHandler = this.TheActionHandler != null ? this.TheActionHandler.createClone(oldNodeID, newNodeID) : null;

		if (copy.SceneNodeToClone == oldNodeID)
			copy.SceneNodeToClone = newNodeID;

		return copy;
	}
	
	//! Executes the action
	public void execute(SceneNode currentNode, SceneManager smgr)
	{
		if (currentNode == null || smgr == null)
			return;

		SceneNode cloneNode = null;
		if (CloneCurrentSceneNode)
			cloneNode = currentNode;
		else
			if (SceneNodeToClone != -1)
				cloneNode = smgr.getSceneNodeFromId(SceneNodeToClone);

		if (cloneNode == null)
			return;

		// find me a random free id
		int oldNodeId = cloneNode.Id;
		int id = -1;


		// Tries up to 1000 random ids from 10 to 10009 and takes the first one no node uses.
		final int MAX_NUM_IDS_TO_TRY = 1000;
		for(int i = 0; i < MAX_NUM_IDS_TO_TRY; i++)
		{
			int newId = 10 + (int)(Math.random() * 10000);

			SceneNode n = smgr.getSceneNodeFromId(newId);
			if (n == null)
			{
				id = newId;
				break;
			}
		}

		// The clone receives the old and new ids so references inside it are remapped. Id is
		// assigned again after creation.
		SceneNode inst = cloneNode.createClone(cloneNode.Parent, oldNodeId, id);

		if (inst != null)
		{
			inst.Id = id; // set new id

			// The clone is added under the same parent before scene references are redirected to
			// it.
			cloneNode.Parent.addChild(inst);

			// change ids of clone, all references to old id need to be replaced by references to the clone

			smgr.replaceAllReferencedNodes(cloneNode, inst);

			// set a collision selector with collision checking if wanted

			if (cloneNode.Selector != null)
			{
				// The clone gets its own selector, registered with the collision world so it
				// collides like the original.
				TriangleSelector sel = cloneNode.Selector.createClone(inst);

				// now set the new selector into the instance scene node
				if (sel != null)
				{
					inst.Selector = sel;
					// add selector to collision world to make the clone collidable too
					if (smgr.CollisionWorld != null)
						smgr.CollisionWorld.addSelector(sel);
				}
			}


			// set action handler

			if (TheActionHandler != null && inst != null)
				TheActionHandler.execute(inst);
		}
	}    
};
