package com.zenrotec.coppercubeplayer;

	//! Scene node for displaying a terrain
public class FlaceTerrainSceneNode extends SceneNode {

	//! Bounding box
	public Box3dF Box;

	public FlaceTerrainSceneNode() {}

	public Box3dF getBoundingBox() {
		return Box;
	}

	//! Creates a clone of this scene node and its children.
	public SceneNode createClone(SceneNode newParent, int oldNodeId, int newNodeId) {
		FlaceTerrainSceneNode nb = new FlaceTerrainSceneNode();

		cloneMembers(nb, newParent, oldNodeId,newNodeId);

		// The box is cloned so changing one node's bounds leaves the copy unchanged.
		if (Box != null)
			nb.Box = Box.clone();

		return nb;
	}

	/**
	 * FlaceScene trims collision geometry of meshes whose parent is this type.
	 */
	public String getTypeAsString() { return "terrain"; }
}
