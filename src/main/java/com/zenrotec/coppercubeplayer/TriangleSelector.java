package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

//! To speed up collision detection CopperCube meshes and scene nodes can have so-called triangle selectors assigned. Using this it is easy to fastly get all
//! triangles in a certain place in the world. This is useful for doing collision detection with the CopperCube engine.
public class TriangleSelector {
	
	//! Gets all triangles.
    public void getAllTriangles(Matrix4 transform, ArrayList<Triangle3d> triangles) {}
	//! Gets all triangles which lie within a specific bounding box, if they are visible
    public void getTrianglesInBox(Box3dF box,  Matrix4 transform, ArrayList<Triangle3d> triangles, boolean checkVisibility)
	{
		// Ignores the box and the visibility flag and returns all triangles. The base
		// getAllTriangles adds none, so nothing is returned unless it is overridden.
		getAllTriangles(transform, triangles);
	}
    //! Clones the triangle selector
    public TriangleSelector createClone(SceneNode newselectornode) { return null; }
    //! Returns the scene node, this selector is related to.
    public SceneNode getRelatedSceneNode() { return null; }
    //! Sets an specific scene node that may be ignored.
    public void setNodeToIgnore(SceneNode ignoreCollisionNode) { }
}
