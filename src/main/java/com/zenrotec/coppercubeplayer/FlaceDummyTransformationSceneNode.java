/*
 * A scene node that carries its own bounding box and relative transformation matrix and returns
 * them from its getters. Cloning copies the shared members first, then gives the clone its own
 * copies of both.
 */
package com.zenrotec.coppercubeplayer;

public class FlaceDummyTransformationSceneNode extends SceneNode {

	public Box3dF Box;
	public Matrix4 RelativeTransformationMatrix;
	
	public FlaceDummyTransformationSceneNode ()
	{
		RelativeTransformationMatrix = new Matrix4();
	}
	
	public Box3dF getBoundingBox() 
	{
		return Box;
	}
	
	public Matrix4 getRelativeTransformation()
	{
		return RelativeTransformationMatrix;
	}
	
	public SceneNode createClone(SceneNode parent, int oldNodeId, int newNodeId) 
	{
		FlaceDummyTransformationSceneNode newSceneNode =
			new FlaceDummyTransformationSceneNode();

		cloneMembers(newSceneNode, parent, oldNodeId, newNodeId);
		
		// A null Box stays null in the clone, but a null matrix leaves the clone with the fresh
		// matrix its constructor made.
		if (Box != null) newSceneNode.Box = Box.clone();
		if (RelativeTransformationMatrix != null) newSceneNode.RelativeTransformationMatrix = RelativeTransformationMatrix.clone();

		return newSceneNode;
	}	
	
}
