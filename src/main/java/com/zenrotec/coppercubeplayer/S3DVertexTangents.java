package com.zenrotec.coppercubeplayer;

/**
 * Vertex record that adds tangent and binormal vectors to position, normal, color and texture
 * coordinates.
 */
public class S3DVertexTangents
{
	public Vect3dF Pos;
	public Vect3dF Normal;
	public int Color;
	public Vect2dF TCoords;
	public Vect3dF Tangent;
	public Vect3dF Binormal;
}
