package com.zenrotec.coppercubeplayer;

/// Lets the target scene node change one of its textures.
public class ActionChangeSceneNodeTexture extends Action
{
	//! change types
	
	private static final int EIT_REPLACE_ALL = 0;
	
	private static final int EIT_CHANGE_SPECIFIC_INDEX = 1;

	public ActionChangeSceneNodeTexture()
	{
		TextureChangeType = EIT_REPLACE_ALL;
		ChangeCurrentSceneNode = false;
		TheTexture = null;
		IndexToChange = 0;	
	}
	
	//! The type of change
	public int TextureChangeType;

	//! The id of the scene node which texture will be changed
	public int SceneNodeToChange;
	
	//! Specifies if the scene node that initiated this action should be changed instead of the specified node
	public boolean ChangeCurrentSceneNode;

	//! the texture to use
	public FlaceTexture TheTexture;

	//! Scene node textures index to change.
	public int IndexToChange;

	
	//! create a clone of this action
	//! \param oldNodeId Scene node id which may be referenced, to be replaced with newNodeId
	//! \param newNodeId Scene node id which may be referenced, did replace oldNodeId
	//! \return Clone of this action.
	public Action createClone(int oldNodeID, int newNodeID)
	{
		ActionChangeSceneNodeTexture copy = new ActionChangeSceneNodeTexture();
		copy.TextureChangeType = this.TextureChangeType;
		copy.SceneNodeToChange = this.SceneNodeToChange;
		copy.ChangeCurrentSceneNode = this.ChangeCurrentSceneNode;
		// The texture reference is shared between copy and original, not copied.
		copy.TheTexture = this.TheTexture;
		copy.IndexToChange = this.IndexToChange;

		if (copy.SceneNodeToChange == oldNodeID)
			copy.SceneNodeToChange = newNodeID;

		return copy;
	}    
	
	//! Executes the action
	public void execute(SceneNode currentNode, SceneManager smgr)
	{
		if (currentNode == null || smgr == null)
			return;

		SceneNode changeNode = null;
		if (ChangeCurrentSceneNode)
			changeNode = currentNode;
		else
			if (SceneNodeToChange != -1)
				changeNode = smgr.getSceneNodeFromId(SceneNodeToChange);

		if (changeNode == null)
			return;

		// 2D overlays take the texture directly, so TextureChangeType and IndexToChange do not
		// apply to them.
		if (changeNode instanceof Flace2DOverlaySceneNode) // can set own texture
		{
			Flace2DOverlaySceneNode f2dc = (Flace2DOverlaySceneNode)changeNode;
			f2dc.setTexture(TheTexture);
			return;
		}

		int materialCount = changeNode.getMaterialCount();

		switch(TextureChangeType)
		{
			// Only Tex1 of each material is replaced. With zero materials nothing changes.
			case EIT_REPLACE_ALL:
			{
				// we have to apply the texture to all material textures
				for (int i=0; i<materialCount; ++i)
				{
					Material mat = changeNode.getMaterial(i);
					mat.Tex1 = TheTexture;
				}
				break;
			}
			case EIT_CHANGE_SPECIFIC_INDEX:
				{
					// A null material at IndexToChange is skipped without changing anything.
					Material mat = changeNode.getMaterial(IndexToChange);
					if (mat != null)
						mat.Tex1 = TheTexture;
				}
				break;
		}
	}	    
};
