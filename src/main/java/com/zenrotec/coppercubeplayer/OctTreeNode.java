/*
 * One octree node: the triangles kept at this level, their bounding box, and child slots that may
 * hold null.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class OctTreeNode 
{

	public ArrayList<Triangle3d> Triangles;
	public Box3dF Box;
	public ArrayList<OctTreeNode> Child;
	
	public OctTreeNode()
	{
		Triangles = new ArrayList<Triangle3d>();
		Box = new Box3dF();
		Child = new ArrayList<OctTreeNode>();
	}
}
