/*
 * Vertex ready for rendering: a 3D position, an optional normal, two texture coordinate pairs, a
 * color, and the w and screen coordinates used after projection.
 */
package com.zenrotec.coppercubeplayer;

public class RenderVertex
{
	public Vect3dF pos3d;
	
	public float w;

	public Vect3dF normal;

	public float tCoord1x; 
	public float tCoord1y;

	public float tCoord2x;
	public float tCoord2y;
	
	public int color;
	public float screenx;
	public float screeny;
	
	/**
	 * Copies the position, texture coordinates, color and the normal (when present). w, screenx
	 * and screeny stay at 0 in the copy.
	 */
	public RenderVertex partialClone()
	{
		RenderVertex clone = new RenderVertex();
		clone.pos3d = pos3d.clone();

		clone.tCoord1x = tCoord1x;
		clone.tCoord1y = tCoord1y;
		clone.tCoord2x = tCoord2x;
		clone.tCoord2y = tCoord2y;
		clone.color = color;
		if (normal != null)
		{
			clone.normal = normal.clone();
		}
		return clone;
	}
	
	/**
	 * With noScaling, only the world translation is applied, and the normal is shared with the
	 * source vertex. Otherwise the full transform is applied, and the normal is rotated only when
	 * updateNormals is set. The source's TCoords and TCoords2 must be non-null.
	 */
	public static RenderVertex fromS3DVertex(S3DVertexUnified vert, Matrix4 world, boolean noScaling, boolean updateNormals)
	{
		RenderVertex outVertex = new RenderVertex();
		if (noScaling)
		{
			outVertex.pos3d = world.getTranslatedVect(vert.Pos);
			outVertex.normal = vert.Normal;
		}
		else
		{
			outVertex.pos3d = world.getTransformedVect(vert.Pos);
			if (updateNormals)
				outVertex.normal = world.getRotatedVect(vert.Normal);
			else
				outVertex.normal = vert.Normal;
		}
		outVertex.tCoord1x = vert.TCoords.X;
		outVertex.tCoord1y = vert.TCoords.Y;
		outVertex.tCoord2x = vert.TCoords2.X;
		outVertex.tCoord2y = vert.TCoords2.Y;
		outVertex.color = vert.Color;
		return outVertex;		
	}

	/**
	 * Distance in screen coordinates, not in 3D; for example, offsets of 3 and 4 give 5.
	 */
	public float getDistanceFrom(RenderVertex to)
	{
		float xd = to.screenx - screenx;
		float yd = to.screeny - screeny;
		return (float)Math.sqrt(xd*xd+yd*yd);
	}
}
