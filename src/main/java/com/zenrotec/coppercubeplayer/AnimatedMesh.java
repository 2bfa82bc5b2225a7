/*
 * Holds a mesh name and a list of linked animated mesh nodes. clone copies only the name, and the
 * queries return fixed defaults: new boxes, false, and zero frames.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class AnimatedMesh 
{
	public String Name;
	public ArrayList<FlaceAnimatedMeshSceneNode> AnimatedMeshesToLink;
	
	public AnimatedMesh clone()
	{
		AnimatedMesh msh = new AnimatedMesh();
		msh.Name = this.Name;
		return msh;
	}

	public Box3dF getBoundingBox()
	{
		return new Box3dF();
	}

	public Box3dF getStaticCollisionBoundingBox()
	{
		return new Box3dF();
	}

	public Boolean isStatic()
	{
		return false;
	}
	
	public int getFrameCount()
	{
		return 0;
	}
}
