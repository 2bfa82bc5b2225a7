package com.zenrotec.coppercubeplayer;

/*
 * ISceneNode for an Zenrotec FLACE 3D mesh. It shows a Mesh with a collection 
 * of materials.
 */ 

public class FlaceMeshSceneNode extends SceneNode {

	public Box3dF Box;
	
	public Mesh OwnedMesh;
	public boolean ReadonlyMaterials;
	
	public boolean DoesCollision= false;
	
	public Box3dF getBoundingBox() 
	{
		return Box;
	}	
	
	public void OnRegisterSceneNode(SceneManager manager) 
	{
		if (Visible)
		{
			boolean solidMaterials = false;
			boolean transparentMaterials = false;
			
			// because this node supports rendering of mixed mode meshes consisting of
			// transparent and solid material at the same time, we need to go through all 
			// materials, check of what type they are and register this node dependent on that
	
			if (OwnedMesh != null)
			{
				for (int i=0; i<OwnedMesh.MeshBuffers.size(); ++i)
				{
					
					MeshBuffer mb = OwnedMesh.MeshBuffers.get(i);
					
					boolean transparent = mb.Mat.isTransparent();
										
					if (transparent)
						transparentMaterials = true;
					else
						solidMaterials = true;
				}
			}
				
			// A mesh that mixes both kinds is registered twice, once for pass 5 and once for pass
			// 0. render then filters by the current pass.
			if (transparentMaterials)
				manager.registerNodeForRendering(this, SceneManager.REGISTER_MODE_TRANSPARENT);
			
			if (solidMaterials)
				manager.registerNodeForRendering(this, SceneManager.REGISTER_MODE_DEFAULT);
			
			// Children are registered only while this node is visible.
			super.OnRegisterSceneNode(manager);
		}
	}
	
	public void render(Renderer renderer) 
	{
		if (OwnedMesh != null)
		{
			renderer.setWorld(AbsoluteTransformation);
			
			boolean isTransparentPass =	(TheSceneManager.getCurrentRenderMode() == SceneManager.RENDER_MODE_TRANSPARENT);
			
			for (int i=0; i<OwnedMesh.MeshBuffers.size(); ++i)
			{
				MeshBuffer mb = OwnedMesh.MeshBuffers.get(i);
				
				boolean transparent = mb.Mat.isTransparent();
				
				// Each buffer is drawn only in the pass that matches its transparency, so across
				// passes 0 and 5 every buffer is drawn exactly once.
				if (isTransparentPass == transparent)
				{	
					renderer.setMaterial(mb.Mat, true);
					renderer.drawMeshBuffer(mb, true);
				}
			}
		}
	}
	
    public int getMaterialCount()
    {
    	if (OwnedMesh != null)
    		return OwnedMesh.MeshBuffers.size();
    	else
    		return 0;
    }
	
	/**
	 * Returns null when there is no mesh or the index is out of range.
	 */
	public Material getMaterial(int num)
	{
	    if (OwnedMesh != null && num >= 0 && num < OwnedMesh.MeshBuffers.size())
    		return OwnedMesh.MeshBuffers.get(num).Mat;

	    return null;
	}
	
	public SceneNode createClone(SceneNode parent, int oldNodeId, int newNodeId) 
	{
		FlaceMeshSceneNode newSceneNode = new FlaceMeshSceneNode();

		cloneMembers(newSceneNode, parent, oldNodeId, newNodeId);

		// The clone gets its own copy of the mesh, so its materials can change independently.
		if (OwnedMesh != null) newSceneNode.OwnedMesh = OwnedMesh.clone();
		
		newSceneNode.ReadonlyMaterials = ReadonlyMaterials;
		newSceneNode.DoesCollision = DoesCollision;
		
		if (Box != null) newSceneNode.Box = Box.clone();

		return newSceneNode;
	}
	
	public String getTypeAsString()
	{
		return "mesh";
	}
}
