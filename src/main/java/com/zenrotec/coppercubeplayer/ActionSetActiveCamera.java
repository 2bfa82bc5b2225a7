/*
 * Makes the camera node found by CameraToSetActive the active camera by queueing it on
 * LastActionHandler for the next frame.
 */
package com.zenrotec.coppercubeplayer;

//ActionSetActiveCamera sets the active camera of the scene
public class ActionSetActiveCamera  extends Action
{
	public int CameraToSetActive;

	@Override
	public Action  createClone(int oldCurrentNodeId, int newCurrentNodeID)
	{
		ActionSetActiveCamera clone = new ActionSetActiveCamera();

		clone.CameraToSetActive = this.CameraToSetActive;

		// fix scene node references
		if (clone.CameraToSetActive == oldCurrentNodeId) clone.CameraToSetActive = newCurrentNodeID;

		return clone;
	}

	@Override
	public void execute(SceneNode currentNode, SceneManager sceneManager) 
	{
		if (currentNode == null || sceneManager == null)
			return;

		// The id -1 means no camera, so nothing happens. The current node is required but plays no
		// part in the lookup.
		SceneNode node = CameraToSetActive != -1 ? sceneManager.getSceneNodeFromId(CameraToSetActive) : null;
		if (node!=null)
		{
			if (ActionHandler.LastActionHandler==null) return;
			// The found node is cast to FlaceCameraSceneNode, so the id has to name such a camera.
			ActionHandler. LastActionHandler.setActiveCameraNextFrame((FlaceCameraSceneNode)node);
		}
	}
}
