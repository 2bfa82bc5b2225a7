/*
 * Combines several triangle selectors into one by forwarding each query to every member in
 * insertion order, so all results append to the same output list. A node set through
 * setNodeToIgnore excludes any selector whose related scene node is that exact object.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class MetaTriangleSelector extends TriangleSelector
{

	private ArrayList<TriangleSelector> Selectors;
	private SceneNode NodeToIgnore;
	
	public MetaTriangleSelector ()
	{ 
		Selectors = new ArrayList<TriangleSelector>();
	}
	
	public void getAllTriangles ( Matrix4 transform, ArrayList<Triangle3d> outTriangles)
	{
		SceneNode n = NodeToIgnore;
		
		for (int i=0; i<Selectors.size(); ++i)
		{
			TriangleSelector s = Selectors.get(i);
			// The comparison is by reference, and a null NodeToIgnore lets every selector through.
			if (n == null || 
				s.getRelatedSceneNode() != n)
				s.getAllTriangles(transform, outTriangles);
		}
	}

	public void getTrianglesInBox ( Box3dF box, Matrix4 transform, ArrayList<Triangle3d> outTriangles, boolean checkVisibility)
	{
		SceneNode n = NodeToIgnore;
		
		for (int i=0; i<Selectors.size(); ++i)
		{
			TriangleSelector s = Selectors.get(i);
			if (n == null || 
				s.getRelatedSceneNode() != n)
				s.getTrianglesInBox(box, transform, outTriangles, checkVisibility);
		}
	}
	
	public void addSelector ( TriangleSelector selectorToAdd)
	{
		Selectors.add(selectorToAdd);
	}
	
	/**
	 * Removes only the first entry that is the same object; a selector that is not in the list is
	 * ignored.
	 */
	public void removeSelector ( TriangleSelector selectorToRemove)
	{
		for (int i=0; i<Selectors.size(); ++i)
		{
			if (Selectors.get(i) == selectorToRemove)
			{
				Selectors.remove(i);
				return;
			}
		}
	}

	public void clear()
	{
		Selectors = new ArrayList<TriangleSelector>();
	}
	
	public void setNodeToIgnore(SceneNode node)
	{
		NodeToIgnore = node;
	}
}
