/*
 * Holds a list of mesh buffers plus a bounding box, copies its buffers through each buffer's own
 * clone, and counts triangles across all buffers.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class Mesh
{
	public Box3dF Box;
	public ArrayList<MeshBuffer> MeshBuffers;
	
	public Mesh()
	{ 
		MeshBuffers = new ArrayList<MeshBuffer>();
	}

	public void AddMeshBuffer(MeshBuffer buffer)
	{
		MeshBuffers.add(buffer);
	}
	
	/**
	 * The copy gets cloned buffers, but its Box stays unset.
	 */
	public Mesh clone() 
	{
		Mesh m = new Mesh();
		
		if (MeshBuffers != null)
		{
			for (int i=0; i<MeshBuffers.size(); ++i)
				m.MeshBuffers.add(MeshBuffers.get(i).clone());
		}
		
		return m;
	}
	
	/**
	 * Sums index counts over buffers that have indices and divides by three, e.g. 36 and 12
	 * indices give 48 / 3 = 16.
	 */
	public int GetPolyCount()
	{
		int trianglecount = 0;
		
		if (MeshBuffers != null)
		{
			for (int i=0; i<MeshBuffers.size(); ++i)
				if (MeshBuffers.get(i).Indices != null)
					trianglecount += MeshBuffers.get(i).Indices.length;
		}
		
		return trianglecount / 3;
	}

}
