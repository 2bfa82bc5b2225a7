/*
 * Bundles the inputs and results of one collision query. The inputs are an ellipsoid radius,
 * position and velocity vectors, and a base point. The results are a hit flag, the nearest
 * distance, the hit point, triangle and selector, and a hit count.
 */
package com.zenrotec.coppercubeplayer;

public class CollisionData
{
	public boolean foundCollision;
	public double nearestDistance;
	public Vect3dF intersectionPoint;
	public Triangle3d intersectionTriangle;
	public TriangleSelector selector;

	public Vect3dF eRadius;


	public Vect3dF R3Position;
	public Vect3dF R3Velocity;

	public Vect3dF velocity;
	public Vect3dF normalizedVelocity;
	public Vect3dF basePoint;

	public double slidingSpeed;

	public int triangleHits;
}
