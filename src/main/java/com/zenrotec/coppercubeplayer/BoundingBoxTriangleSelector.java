/*
 * Turns an axis-aligned box into 12 triangles, two per face, built from the box's eight corner
 * points. These fill the Triangles list inherited from MeshTriangleSelector, so collision code can
 * treat the box like a mesh.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class BoundingBoxTriangleSelector extends MeshTriangleSelector {

	// This can be used to give boundingboxes some real triangles instead,
	// for the sake of collision detection
	public BoundingBoxTriangleSelector(Box3dF box, SceneNode node)
	{
		// The parent is given no mesh; Node and Triangles are set directly below.
		super(null, node, 0, 0);

		Node = node;
		Triangles = new ArrayList<Triangle3d>();

		// A null box leaves the triangle list empty; createClone relies on this before it attaches
		// the shared list.
		if (box != null)
		{
			Vect3dF[] edges = box.getEdges();

			Triangles.add(new Triangle3d(edges[3], edges[0], edges[2]));
			Triangles.add(new Triangle3d(edges[3], edges[1], edges[0]));
			Triangles.add(new Triangle3d(edges[3], edges[2], edges[7]));
			Triangles.add(new Triangle3d(edges[7], edges[2], edges[6]));
			Triangles.add(new Triangle3d(edges[7], edges[6], edges[4]));
			Triangles.add(new Triangle3d(edges[5], edges[7], edges[4]));
			Triangles.add(new Triangle3d(edges[5], edges[4], edges[0]));
			Triangles.add(new Triangle3d(edges[5], edges[0], edges[1]));
			Triangles.add(new Triangle3d(edges[1], edges[3], edges[7]));
			Triangles.add(new Triangle3d(edges[1], edges[7], edges[5]));
			Triangles.add(new Triangle3d(edges[0], edges[6], edges[2]));
			Triangles.add(new Triangle3d(edges[0], edges[4], edges[6]));
		}
	}

	@Override
	public TriangleSelector createClone(SceneNode newNode) {
		BoundingBoxTriangleSelector newone = new BoundingBoxTriangleSelector(null, newNode);

		// The clone shares this list instance rather than copying it, so both selectors see the
		// same triangles.
		newone.Triangles = Triangles;
		newone.Node = newNode;

		return newone;
	}
}
