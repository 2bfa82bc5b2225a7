/*
 * Axis-aligned box kept as a min and a max corner. It is grown point by point after a reset to one
 * point. It provides the center, the extent, the eight corners, and overlap tests against a box, a
 * line segment and a point. A new box starts with both corners set to whatever new Vect3dF()
 * holds, so growing it without a reset also includes that point.
 */
package com.zenrotec.coppercubeplayer;

public class Box3dF {

	public Vect3dF MinEdge;
	public Vect3dF MaxEdge;

	public Box3dF()
	{
		MinEdge = new Vect3dF();
		MaxEdge = new Vect3dF();
	}

	/**
	 * Call before adding points so the box starts as that single point.
	 */
	public void reset(float x, float y, float z)
	{
		MaxEdge.set(x,y,z);
		MinEdge.set(x,y,z);
	}

	public void resetByVector(Vect3dF other)
	{
		MaxEdge.set(other.X, other.Y, other.Z);
		MinEdge.set(other.X, other.Y, other.Z);
	}

	public void addInternalBox(Box3dF other)
	{
		addInternalPoint(other.MaxEdge.X, other.MaxEdge.Y, other.MaxEdge.Z);
		addInternalPoint(other.MinEdge.X, other.MinEdge.Y, other.MinEdge.Z);
	}

	/**
	 * Grows each axis on its own: box (0,0,0)-(1,1,1) plus (2,-1,0.5) becomes (0,-1,0)-(2,1,1).
	 */
	public void addInternalPoint(float x, float y, float z)
	{
	    if (x>MaxEdge.X) MaxEdge.X = x;
	    if (y>MaxEdge.Y) MaxEdge.Y = y;
	    if (z>MaxEdge.Z) MaxEdge.Z = z;

	    if (x<MinEdge.X) MinEdge.X = x;
	    if (y<MinEdge.Y) MinEdge.Y = y;
	    if (z<MinEdge.Z) MinEdge.Z = z;
	}

	public void addInternalPointByVector(Vect3dF p)
	{
		if (p.X>MaxEdge.X) MaxEdge.X = p.X;
		if (p.Y>MaxEdge.Y) MaxEdge.Y = p.Y;
		if (p.Z>MaxEdge.Z) MaxEdge.Z = p.Z;

		if (p.X<MinEdge.X) MinEdge.X = p.X;
		if (p.Y<MinEdge.Y) MinEdge.Y = p.Y;
		if (p.Z<MinEdge.Z) MinEdge.Z = p.Z;
	}

	/**
	 * Copies both corners, so the clone shares no vectors with this box.
	 */
	public Box3dF clone()
	{
		Box3dF result = new Box3dF();
		result.MaxEdge = MaxEdge.clone();
		result.MinEdge = MinEdge.clone();
		return result;
	}

	public Vect3dF getCenter()
	{
		Vect3dF center = MinEdge.add(MaxEdge);
		center.multiplyThisWithScal(0.5f);
		return center;
	}

	public Vect3dF getExtent()
	{
		return MaxEdge.substract(MinEdge);
	}

	/**
	 * e is minus half the extent, so edges[0] is the min corner and edges[7] the max. Index bit 0
	 * flips Y to max, bit 1 flips Z and bit 2 flips X.
	 */
	public Vect3dF[] getEdges()
	{
	    Vect3dF c = this.getCenter();
	    Vect3dF e = c.substract(MaxEdge);

	    Vect3dF[] edges = new Vect3dF[8];
	    edges[0] = new Vect3dF(c.X + e.X, c.Y + e.Y, c.Z + e.Z);
	    edges[1] = new Vect3dF(c.X + e.X, c.Y - e.Y, c.Z + e.Z);
	    edges[2] = new Vect3dF(c.X + e.X, c.Y + e.Y, c.Z - e.Z);
	    edges[3] = new Vect3dF(c.X + e.X, c.Y - e.Y, c.Z - e.Z);
	    edges[4] = new Vect3dF(c.X - e.X, c.Y + e.Y, c.Z + e.Z);
	    edges[5] = new Vect3dF(c.X - e.X, c.Y - e.Y, c.Z + e.Z);
	    edges[6] = new Vect3dF(c.X - e.X, c.Y + e.Y, c.Z - e.Z);
	    edges[7] = new Vect3dF(c.X - e.X, c.Y - e.Y, c.Z - e.Z);

	    return edges;
	}

	public boolean intersectsWithBox(Box3dF other)
	{
		// Touching faces count as intersecting because the comparisons are inclusive.
		return (MinEdge.X <= other.MaxEdge.X && MinEdge.Y <= other.MaxEdge.Y && MinEdge.Z <= other.MaxEdge.Z &&
				MaxEdge.X >= other.MinEdge.X && MaxEdge.Y >= other.MinEdge.Y && MaxEdge.Z >= other.MinEdge.Z);
	}

	/**
	 * Converts the segment to a midpoint, a unit direction and a half length for the
	 * separating-axis test.
	 */
	public boolean intersectsWithLine(Vect3dF start, Vect3dF end)
	{
		Vect3dF vect = end.substract(start);
        float len = vect.getLength();
        vect.normalize();

        return intersectsWithLineImpl(start.add(end).multiplyWithScal(0.5f), vect, len * 0.5f);
	}

	/**
	 * Separating-axis test: the three box axes first, then the cross products of the direction
	 * with each axis. Any gap means no hit.
	 */
	public boolean intersectsWithLineImpl(Vect3dF middle, Vect3dF direction, float halfLength)
	{
		Vect3dF e = getExtent().multiplyWithScal(0.5f);
		Vect3dF t = getCenter().substract(middle);

	    if ((Math.abs(t.X) > e.X + Math.abs(direction.X) * halfLength) ||
	        (Math.abs(t.Y) > e.Y + Math.abs(direction.Y) * halfLength) ||
	        (Math.abs(t.Z) > e.Z + Math.abs(direction.Z) * halfLength))
	        return false;

	    float r = e.Y * Math.abs(direction.Z) + e.Z * Math.abs(direction.Y);
	    if (Math.abs(t.Y * direction.Z - t.Z*direction.Y) > r ) return false;
	    r = e.X * Math.abs(direction.Z) + e.Z * Math.abs(direction.X);
	    if (Math.abs(t.Z * direction.X - t.X*direction.Z) > r ) return false;
	    r = e.X * Math.abs(direction.Y) + e.Y * Math.abs(direction.X);
	    if (Math.abs(t.X * direction.Y - t.Y*direction.X) > r ) return false;

	    return true;
	}

	public boolean isPointInside(Vect3dF point)
	{
		return (point.X >= MinEdge.X && point.X <= MaxEdge.X) &&
				(point.Y >= MinEdge.Y && point.Y <= MaxEdge.Y) &&
				(point.Z >= MinEdge.Z && point.Z <= MaxEdge.Z);
	}

	/**
	 * Empty only when both corners are equal; a flat box with area is not empty.
	 */
	public Boolean isEmpty() {
		return MaxEdge.equals(MinEdge);
	}
}
