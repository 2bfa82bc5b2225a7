/*
 * Represents a plane as a normal and an offset D such that Normal·p + D = 0 for every point p on
 * it. Setters derive D from a member point. Queries classify points, measure signed distance and
 * intersect the plane with lines and other planes. Distances are true lengths only when Normal has
 * unit length.
 */
package com.zenrotec.coppercubeplayer;

public class Plane3DF 
{
	public static final int ISREL3D_FRONT = 0;
	public static final int ISREL3D_BACK = 1;
	public static final int ISREL3D_CLIPPED = 4;
	public static final int ISREL3D_PLANAR = 2;
	public static final int ISREL3D_SPANNING = 3;
	
	public Vect3dF Normal;
	public float D;
	
	public Plane3DF()
	{
		// The default is the plane y = 0, with D = 0.
		Normal = new Vect3dF(0.0f, 1.0f, 0.0f);
		recalculateD(new Vect3dF(0.0f, 0.0f, 0.0f));
	}
	
	public Plane3DF clone()
	{
		Plane3DF pl = new Plane3DF();
		pl.Normal = Normal.clone();
		pl.D = D;
		
		return pl;
	}
	
	public void recalculateD(Vect3dF mpoint) //!< Recalculates the distance from origin by applying a new member point to the plane.
	{
		D = - mpoint.dotProduct(Normal); 
	}
	
	public Vect3dF getMemberPoint() //!< get a point which is a member of the plane
	{
		// -D times Normal satisfies the plane equation only when Normal has unit length.
		return Normal.multiplyWithScal(-D);
	}
	
	public void setPlane(Vect3dF point, Vect3dF nvec)
	{
		Normal = nvec.clone();
		recalculateD(point);
	}
	
	public void setPlaneFrom3Points(Vect3dF point0, Vect3dF point1, Vect3dF point2)
	{
	Vect3dF v1, v2;

	// Normal is (p1 - p0) × (p2 - p0), normalized; collinear points give a zero cross product.
	v1 = point1.substract(point0);
	v2 = point2.substract(point0);
	Normal = v1.crossProduct(v2);
	Normal.normalize();
	
	recalculateD(point0);
}

	public void normalize()
	{
		float invlen = 1.0f / Normal.getLength();

		Normal = Normal.multiplyWithScal(invlen);
		
		D *= invlen;
	}
	
	public int classifyPointRelation ( Vect3dF point )
	{
		// Values within 1e-6 on either side count as planar, and only FRONT, BACK and PLANAR are
		// returned here.
		final double d = Normal.dotProduct (point) + D;

		if ( d < -1e-06 )
			return ISREL3D_BACK;

		if ( d > 1e-06 )
			return ISREL3D_FRONT;

		return ISREL3D_PLANAR;
	}
	
	public boolean getIntersectionWithPlanes ( Plane3DF o1, Plane3DF o2, Vect3dF outPoint )
	{
		Vect3dF linePoint = new Vect3dF();
		Vect3dF lineVect = new Vect3dF();

		if (getIntersectionWithPlane(o1, linePoint, lineVect))
			return o2.getIntersectionWithLine(linePoint, lineVect, outPoint);

		return false;
	}
	
	/**
	 * Parallel planes make det close to zero and return false. With unit normals det is 1 -
	 * (n1·n2)², and the direction is the cross product without normalizing.
	 */
	public boolean getIntersectionWithPlane (Plane3DF other, Vect3dF outPoint, Vect3dF outDirection)
	{
		final float fn00 = Normal.getLength();
		final float fn01 = Normal.dotProduct(other.Normal);
		final float fn11 = other.Normal.getLength();
		final float det = fn00*fn11 - fn01*fn01;

		if ( Math.abs ( det ) < 1e-08 )
			return false;

		final float invdet = 1.0f / det;
		final float fc0 = (fn11*-D + fn01*other.D) * invdet;
		final float fc1 = (fn00*-other.D + fn01*D) * invdet;

		Vect3dF tmp = Normal.crossProduct(other.Normal);
		tmp.copyTo(outDirection);

		Vect3dF t1 = Normal.multiplyWithScal(fc0);
		Vect3dF t2 = other.Normal.multiplyWithScal(fc1);
		t1.add(t2).copyTo(outPoint);

		return true;
	}
	
	public boolean getIntersectionWithLine(Vect3dF linePoint, Vect3dF lineVect, Vect3dF outIntersection)
	{
			float t2 = Normal.dotProduct(lineVect);

			if (t2 == 0)
			return false;

    // E.g. for the plane y = 0 and a line from (0,2,0) along (0,-1,0): t2 = -1, t = 2, giving the
    // origin. A t2 of exactly 0 means the line is parallel.
    final float t =- (Normal.dotProduct(linePoint) + D ) / t2;

	linePoint.add(lineVect.multiplyWithScal(t)).copyTo(outIntersection);

	return true;
	}
	
	public float getDistanceTo (Vect3dF point)
	{
		return point.dotProduct(Normal) + D;
	}

	public boolean isFrontFacing(Vect3dF lookDirection)
	{
		// The plane faces the viewer when its normal points against or across the look direction.
		final float d = Normal.dotProduct(lookDirection);
		return d <= 0.0f;
	}
}
