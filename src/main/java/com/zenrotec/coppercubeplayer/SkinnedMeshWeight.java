package com.zenrotec.coppercubeplayer;

/**
 * Influence of one weight on a single vertex, addressed by buffer and vertex index.
 */
public class SkinnedMeshWeight
{
	public int buffer_id; 	// Which buffer?
	public int vertex_id; 	// Which vertex?
	public float strength;  // Weight strength.
	
	// in (positions), out (moved positions)
	public Vect3dF StaticPos;
	// in (weight normal), out (transformed normal)
	public Vect3dF StaticNormal;
};
