/*
 * Stores one drawable chunk of geometry: vertices, triangle indices, optional tangent and binormal
 * arrays, a material and a bounding box, plus flags that tell a renderer what changed. update sets
 * those flags or drops the renderer buffer object, recalculateBoundingBox refits Box to the vertex
 * positions, and clone copies the geometry arrays and material.
 */
package com.zenrotec.coppercubeplayer;

public class MeshBuffer 
{
	public static final int EVT_STANDARD = 0; //!< Standard vertex type
	public static final int EVT_2TCOORDS = 1; //!< Vertex with two texture coordinates
	public static final int EVT_TANGENTS = 2; //!< Vertex with a tangent and binormal vector
	
	
	public Matrix4 Transformation;
	public Box3dF Box;
	public Material Mat;
	public int VertexType;
	public boolean OnlyPositionsChanged;
	public boolean UpdateContentOnly;
	
	public Vect3dF[] Binormals;
	public Vect3dF[] Tangents;
	public int[] Indices;
	public S3DVertexUnified[] Vertices;
	public RendererNativeArray RendererBufferObject;
 

	public MeshBuffer()
	{
		OnlyPositionsChanged = false;
		UpdateContentOnly = false;
		Binormals = null;
		Tangents = null;
		Mat = new Material();
		Indices = null;
		Vertices = null;
		RendererBufferObject = null;
	}
	
	public int getVertexCount()
	{
		if (Vertices != null)
		{
			return Vertices.length;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Vertices, Binormals and Tangents get new arrays that refer to the same element objects,
	 * while Transformation, the flags and RendererBufferObject stay at constructor defaults.
	 */
	public MeshBuffer clone() 
	{
		MeshBuffer mb = new MeshBuffer();
		 
		if (Box != null)
			mb.Box = Box.clone();
		
		if (Mat != null)
			mb.Mat = Mat.clone();
		
		if (Indices != null)
			mb.Indices = Indices.clone();
		
		if (Vertices != null)
			mb.Vertices = Vertices.clone();

		if (Binormals != null)
			mb.Binormals = Binormals.clone();
		
		if (Tangents != null)
			mb.Tangents = Tangents.clone();

		mb.VertexType = VertexType;
		
		return mb;
	}

	/**
	 * Box must already exist. With no vertices it collapses to the origin; otherwise it starts at
	 * the first position and grows to include every later one.
	 */
	public void recalculateBoundingBox()
	{
		if ( Vertices == null || Vertices.length == 0)
		{
			Box.reset ( 0, 0, 0 );
		}
		else
		{
			S3DVertexUnified v = Vertices[0];
			Box.resetByVector ( v.Pos );
			for ( int i=1;i<Vertices.length;++i )
			{
				v = Vertices[i];
				Box.addInternalPointByVector ( v.Pos );
			}
		}
	}
	 
	/**
	 * contentOnly takes precedence over positionsOnly, and when both are false the renderer buffer
	 * reference is cleared. The flags are only ever set here, never reset.
	 */
	public void update(boolean positionsOnly, boolean contentOnly)
	{
		if (contentOnly)
		{
			UpdateContentOnly = true;
		}
		else 
		{
			if (positionsOnly)
			{
				OnlyPositionsChanged = true;
			}
			else
			{
				RendererBufferObject = null;
			}
		}
	}
}
