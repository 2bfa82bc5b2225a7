/*
 * Keeps six clipping planes, indexed by the VF_ constants, which setFrom derives from a combined
 * matrix and then normalizes and flips. The corner queries intersect three of these planes, and
 * isBoxInside tests a box's corners against all six. setFrom must therefore run before either
 * gives meaningful results; until then every plane is a default Plane3DF.
 */
package com.zenrotec.coppercubeplayer;

public class ViewFrustrum {
	public Plane3DF[] planes; 
	
	
	public static final int VF_FAR_PLANE	=		0;
	public static final int VF_NEAR_PLANE	=		1;

	public static final int VF_LEFT_PLANE 	=		2;
	public static final int VF_RIGHT_PLANE	=		3;
	public static final int VF_BOTTOM_PLANE=		4;
	public static final int VF_TOP_PLANE 	=		5;	

	public static final int VF_PLANE_COUNT = 6;
	
	public ViewFrustrum()
	{
		planes = new Plane3DF[VF_PLANE_COUNT];
		for (int i = 0; i < VF_PLANE_COUNT; i++)
			planes[i] = new Plane3DF();
	}
	
	public void setFrom(Matrix4 mvp)
	{
		// Each side plane adds or subtracts one set of entries (m00, m04, m08, m12 and so on) to
		// or from the m03, m07, m11, m15 set. The near plane uses the m02, m06, m10, m14 set
		// alone.
		Plane3DF left = planes[VF_LEFT_PLANE];
		left.Normal.X = mvp.m03 + mvp.m00;
		left.Normal.Y	= mvp.m07 + mvp.m04;
		left.Normal.Z	= mvp.m11 + mvp.m08;
		left.D		= mvp.m15 + mvp.m12;

		Plane3DF right = planes[VF_RIGHT_PLANE];
		right.Normal.X = mvp.m03 - mvp.m00;
		right.Normal.Y		= mvp.m07 - mvp.m04;
		right.Normal.Z		= mvp.m11 - mvp.m08;
		right.D		= mvp.m15 - mvp.m12;

		Plane3DF top = planes[VF_TOP_PLANE];
		top.Normal.X		 = mvp.m03 - mvp.m01;
		top.Normal.Y		 = mvp.m07 - mvp.m05;
		top.Normal.Z		 = mvp.m11 - mvp.m09;
		top.D			 = mvp.m15 - mvp.m13;

		Plane3DF bottom = planes[VF_BOTTOM_PLANE];
		bottom.Normal.X	 = mvp.m03 + mvp.m01;
		bottom.Normal.Y		 = mvp.m07 + mvp.m05;
		bottom.Normal.Z		 = mvp.m11 + mvp.m09;
		bottom.D			 = mvp.m15 + mvp.m13;

		Plane3DF far = planes[VF_FAR_PLANE];
		far.Normal.X		= mvp.m03 - mvp.m02;
		far.Normal.Y		= mvp.m07 - mvp.m06;
		far.Normal.Z		= mvp.m11 - mvp.m10;
		far.D				 = mvp.m15 - mvp.m14;

		Plane3DF near = planes[VF_NEAR_PLANE];
		near.Normal.X		 = mvp.m02;
		near.Normal.Y			 = mvp.m06;
		near.Normal.Z			 = mvp.m10;
		near.D				= mvp.m14;

		// normalize all planes and flip them
		for (int i = 0; i < VF_PLANE_COUNT; ++i)
		{ 			
			Plane3DF p = planes[i];
			// Dividing by the normal's length gives it unit length, and the minus sign reverses
			// each plane. A zero-length normal would produce infinite or NaN values.
			float sign = (float) -(1.0 / p.Normal.getLength());  
			// multiplyWithScal returns a new vector, so Normal is replaced rather than updated,
			// and any earlier reference to the old Normal object keeps the unscaled values.
			p.Normal = p.Normal.multiplyWithScal(sign);
			p.D = p.D * sign;
		}

		recalculateBoundingBox();
	}
	
	public Vect3dF getFarLeftUp()
	{
		// p starts at the origin and is passed to getIntersectionWithPlanes to receive the point
		// where the far, top and left planes meet.
		Vect3dF p = new Vect3dF(); 
		planes[VF_FAR_PLANE].getIntersectionWithPlanes(planes[VF_TOP_PLANE],planes[VF_LEFT_PLANE], p);
		return p;
	}

	public Vect3dF getFarRightUp()
	{
		Vect3dF p = new Vect3dF(); 
		planes[VF_FAR_PLANE].getIntersectionWithPlanes(planes[VF_TOP_PLANE],planes[VF_RIGHT_PLANE], p);
		return p;
	}

	public Vect3dF getFarLeftDown()
	{
		Vect3dF p = new Vect3dF(); 
		planes[VF_FAR_PLANE].getIntersectionWithPlanes(planes[VF_BOTTOM_PLANE],planes[VF_LEFT_PLANE], p);
		return p;
	}
	
	public boolean isBoxInside(Box3dF box)
	{ 
	    Vect3dF edges[] = box.getEdges();
	    for(int i = 0; i < VF_PLANE_COUNT; i++)
	    {
	        boolean inside = false;
	        // A plane rejects the box only when all eight corners lie in front of it. One corner
	        // that is not in front is enough to move on to the next plane, so a box crossing a
	        // plane counts as inside.
	        for(int j = 0; j < 8; j++)
	        {
	            if (planes[i].classifyPointRelation(edges[j]) != Plane3DF.ISREL3D_FRONT)
	            {
	                inside = true;
	                break;
	            }
	        }
	        if(!inside)
	            return false;
	    }

	    return true;
	}
	
	public void recalculateBoundingBox()
	{
	}
}
