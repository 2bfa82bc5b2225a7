/*
 * Extracts a mesh's triangles once, in mesh-local coordinates, and hands them out transformed by
 * the owning scene node's absolute transformation. The constructor flattens every buffer that is
 * not excluded into one list. getAllTriangles and getTrianglesInBox both delegate to the static
 * copier, which the octree selector reuses as well. Clones share the triangle list and only swap
 * the node.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class MeshTriangleSelector extends TriangleSelector
{
	protected ArrayList<Triangle3d> Triangles;
	protected SceneNode Node;
	
	/**
	 * An exclude value of 0 disables that filter, and buffers without a material are always kept.
	 * A null mesh leaves Triangles and Node null; createClone uses this path before filling them
	 * in.
	 */
	public MeshTriangleSelector ( Mesh mesh, SceneNode node, int excludeMaterialType, int excludeMaterialType2)
	{
		if (mesh == null) return; // bad call
		
		Node = node;
		Triangles = new ArrayList<Triangle3d>();
		
		for (int i=0; i<mesh.MeshBuffers.size(); ++i)
		{
			MeshBuffer mb = mesh.MeshBuffers.get(i);
			if ( mb != null &&
				( excludeMaterialType == 0 || mb.Mat == null || mb.Mat.Type != excludeMaterialType ) &&
				( excludeMaterialType2 == 0 || mb.Mat == null || mb.Mat.Type != excludeMaterialType2 ) )
			{
				// Indices is read as consecutive triples, so it must be non-null and have a length
				// that is a multiple of three.
				int idxcount = mb.Indices.length;
	
				for (int j=0; j<idxcount; j+=3)
				{
					S3DVertexUnified v1 = mb.Vertices[mb.Indices[j + 0]];
					S3DVertexUnified v2 = mb.Vertices[mb.Indices[j + 1]];
					S3DVertexUnified v3 = mb.Vertices[mb.Indices[j + 2]];
						
					Triangle3d triangle = new Triangle3d(v1.Pos, v2.Pos, v3.Pos);
					Triangles.add(triangle);
				}
			}
		}
	}
	
	/**
	 * Uses transform times the node's absolute matrix, and a node without one yields nothing. The
	 * identity case appends the stored Triangle3d objects themselves, while the other cases append
	 * new ones.
	 */
	public static void getAllTriangles_static(Matrix4 transform, ArrayList<Triangle3d> outTriangles, SceneNode node, ArrayList<Triangle3d> triangles)
	{
		if (node.AbsoluteTransformation == null)
			return;
		
		Matrix4 mat;
		if (transform != null)
			mat = transform.multiply(node.AbsoluteTransformation);
		else
			mat = node.AbsoluteTransformation;
			
		// copy triangles

		if ( mat.isIdentity() )
		{
			// optimized version for identity matrix
			for (int i=0; i<triangles.size(); ++i)
				outTriangles.add(triangles.get(i));
		}
		else
		if ( mat.isTranslateOnly() )
		{
			// optimized version if we only have translation part
			for (int i=0; i<triangles.size(); ++i)
			{
				Triangle3d tri = new Triangle3d(
					mat.getTranslatedVect(triangles.get(i).pointA),
					mat.getTranslatedVect(triangles.get(i).pointB),
					mat.getTranslatedVect(triangles.get(i).pointC));
				outTriangles.add(tri);
			}
		}
		else
		{
			// full transformation
			for (int i=0; i<triangles.size(); ++i)
			{
				Triangle3d tri = new Triangle3d(
					mat.getTransformedVect(triangles.get(i).pointA),
					mat.getTransformedVect(triangles.get(i).pointB),
					mat.getTransformedVect(triangles.get(i).pointC));
				outTriangles.add(tri);
			}
		}
	}
	
	public void getAllTriangles(Matrix4 transform, ArrayList<Triangle3d> outTriangles)
	{
		getAllTriangles_static(transform, outTriangles, Node, Triangles);
	}
	
	/**
	 * The box is not used: unless the visibility check returns early, every triangle is appended.
	 */
	public void getTrianglesInBox ( Box3dF box, Matrix4 transform, ArrayList<Triangle3d> outTriangles, boolean checkVisibility)
	{
		if (checkVisibility &&
			Node != null)
		{
			if (!Node.Visible)
				return;
		}
		
		getAllTriangles(transform, outTriangles);
	}
	
	public SceneNode getRelatedSceneNode()
	{
		return Node;
	}
	
	public TriangleSelector createClone(SceneNode toNode)
	{
		MeshTriangleSelector clone = new MeshTriangleSelector ( null, toNode, 0, 0);
		clone.Triangles = Triangles;
		clone.Node = toNode;
		return clone;
	}
	
}
