/*
 * Vertex record with position, normal, packed int color and one texture coordinate pair.
 */
package com.zenrotec.coppercubeplayer;

public class S3DVertex
{
	public Vect3dF Pos;
	public Vect3dF Normal;
	public int  Color;
    public Vect2dF TCoords;

}
