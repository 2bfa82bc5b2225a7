/*
 * Vertex with position, normal, color and two texture coordinate pairs. createInitialized
 * allocates every reference field, while the plain constructor leaves them null, which
 * RenderVertex.fromS3DVertex cannot dereference.
 */
package com.zenrotec.coppercubeplayer;

public class S3DVertexUnified
{
	public static S3DVertexUnified createInitialized()
    {
        S3DVertexUnified v = new S3DVertexUnified();
        v.Pos = new Vect3dF();
        v.Normal = new Vect3dF();
        v.Color = 0xff404040;
        v.TCoords = new Vect2dF();
        v.TCoords2 = new Vect2dF();
        return v;
    }


	public Vect3dF Pos;
	public Vect3dF Normal;
	public int Color;
	public Vect2dF TCoords;
	public Vect2dF TCoords2;
}
