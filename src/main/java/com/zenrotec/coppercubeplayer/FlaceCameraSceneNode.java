/*
 * Camera scene node whose clone copies the active flag, field of view, aspect and clip planes, and
 * clones the target, up vector, matrices and box instead of sharing them.
 */
package com.zenrotec.coppercubeplayer;

public class FlaceCameraSceneNode extends CameraSceneNode 
{
	public boolean Active;
	
	@Override
	public SceneNode createClone(SceneNode parent, int oldNodeId, int newNodeId) 
	{
		FlaceCameraSceneNode clone = new FlaceCameraSceneNode();
		
		cloneMembers (clone, parent, oldNodeId, newNodeId);
		clone.Active = Active;
		
		if (Target != null)
			clone.Target = Target.clone();
		
		if (UpVector != null)
			clone.UpVector = UpVector.clone();
		
		if (Projection != null)
			clone.Projection = Projection.clone();

		if (ViewMatrix != null)
			clone.ViewMatrix = ViewMatrix.clone();
		
		clone.Fovy = Fovy;
		clone.Aspect = Aspect;
		clone.ZNear = ZNear;
		clone.ZFar = ZFar;
		
		if (Box != null)
			clone.Box = Box.clone();

		
		return clone;
	}
	
	@Override
	public String getTypeAsString()
	{
		return "camera";
	}
}
