/*
 * Builds an octree over a mesh's local-space triangles so box queries can skip whole regions, and
 * also keeps a flat list for full queries. The constructor gathers triangles into the root.
 * constructTree then recursively refits each node's box and pushes triangles that fit entirely
 * inside an octant down into that child. getTrianglesInBox moves the query box into node space,
 * walks the tree and transforms the matching triangles into world space. Clones share triangle
 * lists but get their own tree nodes and boxes.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class OctTreeTriangleSelector 
extends TriangleSelector
{
	private SceneNode Node;
	private OctTreeNode Root;
	private int MinimalPolysPerNode;
	private ArrayList<Triangle3d> Triangles;
	
	private int DebugNodeCount = 0;
	private int DebugPolyCount = 0;
	
	public OctTreeTriangleSelector (
			Mesh mesh, FlaceMeshSceneNode node, 
			int minimalPolysPerNode, int excludeMaterialType, 
			int excludeMaterialType2)
	{
		// Zero or negative values fall back to 64 triangles per node.
		if (minimalPolysPerNode <= 0)
			MinimalPolysPerNode = 64;
		else
			MinimalPolysPerNode = minimalPolysPerNode;
		
		// A null mesh leaves Node, Root and Triangles unset; createClone fills them in after
		// taking this path.
		if (mesh == null)
			return; // bad call
		
		Node = node;
		Root = new OctTreeNode();
		Triangles = new ArrayList<Triangle3d>();
		
		for (int i=0; i<mesh.MeshBuffers.size(); ++i)
		{
			MeshBuffer mb = mesh.MeshBuffers.get(i);
			// An exclude value of 0 disables that filter, buffers without a material are kept, and
			// Indices must hold whole triples.
			if (mb != null &&
				(excludeMaterialType == 0 || mb.Mat == null || mb.Mat.Type != excludeMaterialType ) &&
				( excludeMaterialType2 == 0 || mb.Mat == null || mb.Mat.Type != excludeMaterialType2 ) )
			{
				int idxcount = mb.Indices.length;

				for (int j=0; j<idxcount; j+=3)
				{
					S3DVertexUnified v1 = mb.Vertices[mb.Indices[j + 0]];
					S3DVertexUnified v2 = mb.Vertices[mb.Indices[j + 1]];
					S3DVertexUnified v3 = mb.Vertices[mb.Indices[j + 2]];
					
					Triangle3d t = new Triangle3d(v1.Pos, v2.Pos, v3.Pos);

					// add triangle to the root node (used to construct the oct tree)
					// and also to the flat list of all triangles
					Root.Triangles.add(t);
					Triangles.add(t);
				}
			}
		}		

		// construct tree; without triangles the root stays an empty leaf
		if (!Root.Triangles.isEmpty())
			constructTree(Root);
				
		Debug.print("Constructed Octtree with " + DebugNodeCount + " nodes and triangles:" + DebugPolyCount);
	}
	
	/**
	 * Requires node.Triangles to be non-empty. The box is seeded from the first vertex and then
	 * grown over all three corners of every triangle.
	 */
	private void constructTree(OctTreeNode node)
	{
		DebugNodeCount++;
		
		// calculate bounding box for all of this node's triangles
		node.Box.MinEdge = node.Triangles.get(0).pointA.clone();
		node.Box.MaxEdge = node.Box.MinEdge.clone();
		
		int size = node.Triangles.size();
		
		for (int i=0; i<size; ++i)
		{
			Triangle3d tmp = node.Triangles.get(i);
			node.Box.addInternalPointByVector(tmp.pointA);
			node.Box.addInternalPointByVector(tmp.pointB);
			node.Box.addInternalPointByVector(tmp.pointC);
		}

		// only split if the box is not a single point and there are enough triangles
		if (!node.Box.MinEdge.equals(node.Box.MaxEdge) && size > MinimalPolysPerNode)
		{
			Vect3dF middleEdges = node.Box.getCenter();
			Vect3dF[] e = node.Box.getEdges();

			// calculating child bounding boxes
			Box3dF[] box = new Box3dF[8];
			ArrayList<Triangle3d> keepTriangles;
			
			// Each child box spans from the parent center to the ch-th entry of getEdges.
			// node.Triangles is replaced after every octant, so later octants only test triangles
			// that no earlier octant took: with 100 triangles, if 30 fit octant 0, octant 1 scans
			// the remaining 70.
			for (int ch=0; ch<8; ++ch)
			{
				keepTriangles = new ArrayList<Triangle3d>();
				box[ch] = new Box3dF();
				box[ch].MinEdge = middleEdges.clone();
				box[ch].MaxEdge = middleEdges.clone();
				box[ch].addInternalPointByVector(e[ch]);
				
				// move triangles fully inside the child box to the child
				node.Child.add(ch, new OctTreeNode());
			
				for (int tidx = 0; tidx < node.Triangles.size(); ++tidx)
				{
					Triangle3d tmp = node.Triangles.get(tidx);
					if (tmp.isTotalInsideBox(box[ch]))
					{
						node.Child.get(ch).Triangles.add(tmp);
					}
					else
					{
						keepTriangles.add(tmp);
					}
				}
				
				node.Triangles = keepTriangles;
				
				// Empty octants keep a null slot, so after a split the child list has eight
				// entries and each index matches its octant.
				if (node.Child.get(ch).Triangles.size() == 0)
				{
					// this one is empty, add as null
					node.Child.set(ch, null);
				}
				else
				{
					constructTree(node.Child.get(ch));
				}
			}
		}
		
		// Counts only the triangles left at this node; children add their own, so the total covers
		// every triangle placed in the tree.
		if (node.Triangles != null)
			DebugPolyCount += node.Triangles.size();
	}
	
	public void getAllTriangles ( Matrix4 transform, ArrayList<Triangle3d> outTriangles)
	{
		MeshTriangleSelector.getAllTriangles_static ( transform, outTriangles, Node, Triangles );
	}
	
	/**
	 * The tree stores node-local positions, so the query box goes through the inverse absolute
	 * transformation, while output triangles use transform times the absolute matrix, as
	 * getAllTriangles does.
	 */
	public void getTrianglesInBox ( Box3dF initialBox, Matrix4 transform, ArrayList<Triangle3d> outTriangles, boolean checkVisibility)
	{
		if ( Node.AbsoluteTransformation == null )
			return;
		
		if (checkVisibility &&
			Node != null)
		{
			if (!Node.Visible)
				return;
		}
	
		Matrix4 world2node = new Matrix4();
		Box3dF box = initialBox.clone();
		
		// take care of initial box, transform into local position
		if (Node != null)
		{
			world2node = Node.AbsoluteTransformation.clone();
			world2node.makeInverse();
			world2node.transformBoxEx(box);
		}
		
		// initialize transformation to actual
		Matrix4 trans = new Matrix4();
		trans.makeIdentity();
		if (transform != null)
			trans = transform.clone();
		if (Node != null)
			trans = trans.multiply(Node.AbsoluteTransformation);
		
		if (Root != null)
			getTrianglesFromOctTree(Root, outTriangles, box, trans );
	}
	
    private void getTrianglesFromOctTree (
			OctTreeNode node, ArrayList<Triangle3d> outTriangles, 
			Box3dF box, Matrix4 transform)
{
		// A node whose box misses the query is skipped together with its subtree, because children
		// only hold triangles lying inside octants of this node's box. All triangles at an
		// intersecting node are returned without a per-triangle box test.
		if (!node.Box.intersectsWithBox(box))
		return;
	
		int size = node.Triangles.size();
	
		// transform and copy triangles
	
		if (transform.isIdentity())
		{
		// optimized version for identity matrix
	
			for (int i=0; i<size; ++i)
				outTriangles.add(node.Triangles.get(i));
		}else
		if (transform.isTranslateOnly())
		{
		// optimized version if we only have translation part
	
			for (int i=0; i<size; ++i)
			{
				Triangle3d tri = new Triangle3d(
					transform.getTranslatedVect(node.Triangles.get(i).pointA),
					transform.getTranslatedVect(node.Triangles.get(i).pointB),
					transform.getTranslatedVect(node.Triangles.get(i).pointC));
				outTriangles.add(tri);
			}
		}
		else
		{
		// full transformation
	
			for (int i=0; i<size; ++i)
			{
				Triangle3d tri = new Triangle3d(
						transform.getTransformedVect(node.Triangles.get(i).pointA),
						transform.getTransformedVect(node.Triangles.get(i).pointB),
						transform.getTransformedVect(node.Triangles.get(i).pointC));
				outTriangles.add(tri);
			}
		}
	
		for (int ch=0; ch<node.Child.size(); ++ch)
		{
			OctTreeNode child = node.Child.get(ch);
			if (child != null)
			{
				getTrianglesFromOctTree(child, outTriangles, box, transform);
			}
		}
	}

	public SceneNode getRelatedSceneNode()
	{
		return Node;
	}
	
	/**
	 * Copies the tree structure and boxes, including null child slots, but shares each node's
	 * triangle list with the original.
	 */
	private OctTreeNode createOcTreeNodeClone(OctTreeNode node)
	{
		OctTreeNode n = new OctTreeNode();
		n.Triangles = node.Triangles;
		n.Box = node.Box.clone();
		
		for ( int i=0; i<node.Child.size(); ++i)
		{
			OctTreeNode child = node.Child.get(i);
			OctTreeNode newChild = null;
			if (child != null)
			{ 		
				newChild = createOcTreeNodeClone ( child );
			}
			
			n.Child.add(newChild);
		}
		
		return n;
	}
	
	/**
	 * toNode must be a FlaceMeshSceneNode or null because of the cast. The flat list is shared,
	 * and the tree is copied as it stands rather than built again.
	 */
	public TriangleSelector createClone(SceneNode toNode)
	{
		OctTreeTriangleSelector clone = new OctTreeTriangleSelector ( null, (FlaceMeshSceneNode)toNode, MinimalPolysPerNode, 0, 0 );
		clone.Triangles = Triangles;
		clone.Node = toNode;
		clone.Root = null;
		
		if (Root != null)
		{
			clone.Root = createOcTreeNodeClone ( Root );
		}
		
		return clone;
	}
	
}
