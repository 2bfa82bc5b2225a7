/*
 * Keeps loaded animated meshes in a list and finds them by name with a linear scan.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class MeshCache 
{
	private ArrayList<AnimatedMesh> Meshes;
	
	public MeshCache()
	{
		Meshes = new ArrayList<AnimatedMesh>();
	}
	
	public AnimatedMesh getMeshFromName(String meshName)
	{
		for (int i=0; i<Meshes.size(); ++i)
		{
			AnimatedMesh amesh = Meshes.get(i);
			if (amesh.Name.equals(meshName))
				return amesh;
		}
		
		return null;
	}
	
	/**
	 * Null is ignored. A duplicate name is reported but still added, and lookups keep returning
	 * the earlier entry.
	 */
	public void addMesh(AnimatedMesh mesh)
	{
		if (mesh == null)
			return;
		
		AnimatedMesh existing = getMeshFromName(mesh.Name);
		
		if (existing != null)
		{
			Debug.print("ERROR! Cannot add the mesh multiple times: " + mesh.Name);
		}
		
		Meshes.add(mesh);
	}
}
