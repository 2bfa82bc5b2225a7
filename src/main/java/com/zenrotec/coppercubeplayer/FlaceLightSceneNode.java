/*
 * A scene node that wraps a Light record. Registration signs the node up for the lights pass when
 * it is visible, registers the children, and then copies the node's absolute position into the
 * light. Rendering hands the light to the renderer, either as the directional light or as one more
 * dynamic light.
 */
package com.zenrotec.coppercubeplayer;

/*
 * ISceneNode for an Zenrotec FLACE light.
 */ 

public class FlaceLightSceneNode extends SceneNode {
	
	public Box3dF Box;
	
	public Light LightData;
	
	public FlaceLightSceneNode() {
		// LightData starts non-null, so render can read IsDirectional without a null check on a
		// freshly built node.
		LightData = new Light();
	}
	
	public void OnRegisterSceneNode(SceneManager manager) 
	{
		if (Visible)
		{
			// Children are registered even when this light is hidden.
			manager.registerNodeForRendering(this, SceneManager.REGISTER_MODE_LIGHTS);
		}
		
		super.OnRegisterSceneNode(manager);
		
		LightData.position = this.getAbsolutePosition();
	}	
	
	public Box3dF getBoundingBox() 
	{
		return Box;
	}	
	
	
	public void render(Renderer renderer) 
	{
		if (LightData.IsDirectional)
			renderer.setDirectionalLight(LightData);
		else
			renderer.addDynamicLight(LightData);
	}
	
	public SceneNode createClone(SceneNode parent, int oldNodeId, int newNodeId) 
	{
		FlaceLightSceneNode newSceneNode =
				new FlaceLightSceneNode();

		cloneMembers(newSceneNode, parent, oldNodeId, newNodeId);
		
		if (LightData != null) newSceneNode.LightData = LightData.clone();
		if (Box != null) newSceneNode.Box = Box.clone();

		return newSceneNode;
	}
	
	public String getTypeAsString()
	{
		return "light";
	}
}
