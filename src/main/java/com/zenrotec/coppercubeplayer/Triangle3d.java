package com.zenrotec.coppercubeplayer;

//! A class for storing 3d triangles of floats.
public class Triangle3d 
{	
  	public Vect3dF pointA;
	public Vect3dF pointB;
	public Vect3dF pointC;
	
	/**
	 * The vectors are kept by reference, so changing them later moves the triangle.
	 */
	public Triangle3d(Vect3dF a, Vect3dF b, Vect3dF c)
	{
		pointA = a; pointB = b; pointC = c;
	}
	
	public Triangle3d()
	{
		pointA = new Vect3dF(); pointB = new Vect3dF(); pointC = new Vect3dF();
	}
	
	//! Returns a triangle plane
	public Plane3DF getPlane()
	{
		Plane3DF plane = new Plane3DF();
		plane.setPlaneFrom3Points(pointA, pointB, pointC);
		return plane;
	}
	
	//! Returns if the triangle is front facing when viewed along the given direction
	public boolean isFrontFacing(Vect3dF lookDirection)
	{
		// The normal follows the A, B, C winding. A dot product of zero, edge-on, also counts as
		// front facing.
		Vect3dF normal = getNormal();
		normal.normalize();
		float d = normal.dotProduct(lookDirection);
		return d <= 0.0f;
	}

	/**
	 * Barycentric test without division, where u and v are scaled by d. It assumes the point lies
	 * in the triangle's plane, and points on an edge return false. For A(0,0,0), B(1,0,0),
	 * C(0,1,0) and point (0.25,0.25,0): d=1, u=0.25, v=0.25, u+v-d=-0.5, so the point is inside.
	 */
	public boolean isPointInsideFast(Vect3dF point)
	{
	    Vect3dF a = pointB.substract(pointA);
	    Vect3dF b = pointC.substract(pointA);

	    float aa = a.dotProduct(a);
	    float ab = a.dotProduct(b);
	    float bb = b.dotProduct(b);

	    Vect3dF vp = point.substract(pointA);
	    float ac = vp.dotProduct(a);
	    float bc = vp.dotProduct(b);
		
	    float d = aa * bb - ab * ab;
	    float u = ac * bb - bc * ab;
	    float v = bc * aa - ac * ab; 

	    float dmuv = u + v - d;
	    return (dmuv < 0 && !(u < 0 || v < 0));
	}
	
	//! returns true if the point is inside the triangle
	public boolean isPointInside(Vect3dF p)
	{
		// Points on an edge count as inside, since the same-side test accepts a dot product of 0.
		return (isOnSameSide(p, pointA, pointB, pointC) &&
				isOnSameSide(p, pointB, pointA, pointC) &&
				isOnSameSide(p, pointC, pointA, pointB));
	}
	
	//! returns if p1 and p2 are on the same side of the line a to b
	public boolean isOnSameSide(Vect3dF p1, Vect3dF p2, Vect3dF a, Vect3dF b)
	{
		Vect3dF bminusa = b.substract(a);
		Vect3dF cp1 = bminusa.crossProduct(p1.substract(a));
		Vect3dF cp2 = bminusa.crossProduct(p2.substract(a));
		return (cp1.dotProduct(cp2) >= 0.0d);
	}
	
	//! returns the normal of the triangle.
	public Vect3dF getNormal()
	{
		Vect3dF edge1 = pointB.substract(pointA);
		Vect3dF edge2 = pointC.substract(pointA);
		
		return edge1.crossProduct(edge2);
	}
	
	//! Returns the intersection of the triangle's plane with a line, or null if they are parallel
	public Vect3dF getIntersectionOfPlaneWithLine(Vect3dF linePoint, Vect3dF lineVect)
	{
		Vect3dF normal = getNormal();
		// Normalized, so d and the numerator below are signed distances along the normal.
		normal.normalize();
	 
		float t = normal.dotProduct(lineVect);
		
		// A line parallel to the plane has no single intersection.
		if (Core.iszero(t))
			return null;
	
		float d = pointA.dotProduct(normal);
		// t is the line parameter. The line is unbounded, so a negative t gives a point behind
		// linePoint.
		t = - (normal.dotProduct(linePoint) - d) / t;
		
		return linePoint.add(lineVect.multiplyWithScal(t));
	}
	
	//! Returns an intersection with a 3d line.
	public Vect3dF getIntersectionWithLine(Vect3dF linePoint, Vect3dF lineVect)
	{
		Vect3dF t = getIntersectionOfPlaneWithLine(linePoint, lineVect);
	
		if (t == null)
			return null;

		if (isPointInside(t))
			return t;
		else
			return null;
	}
	
	//! Returns if the triangle is totally inside a bounding box.
    public boolean isTotalInsideBox(Box3dF box)
	{
		return (box.isPointInside(pointA) &&
			box.isPointInside(pointB) &&
			box.isPointInside(pointC));
	}

}
