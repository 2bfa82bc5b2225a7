package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

//! Collision response manager
/**
Collision manager provides collision detection and response.
*/
public class SceneCollisionManager {

	/**
	 * Returns a point on the far plane under a screen position, or null without a renderer or
	 * matrices.
	 */
	public static Vect3dF get3DPositionFrom2DPosition(Renderer renderer, double x2d, double y2d)
	{
		if (renderer == null)
			return null;
		Matrix4 proj = renderer.getProjection();
		Matrix4 view = renderer.getView();

		if (proj == null || view == null)
			return null;

		Matrix4 projView =	proj.multiply(view);

		ViewFrustrum frustrum = new ViewFrustrum();
		frustrum.setFrom(projView);

		Vect3dF cn = frustrum.getFarLeftUp();
		Vect3dF cf = frustrum.getFarRightUp().substract(cn);
		Vect3dF cd = frustrum.getFarLeftDown().substract(cn);


		int viewWidth = renderer.getViewWidth();
		int viewHeight = renderer.getViewHeight();

		// Interpolates across the far plane. Example: x2d 400 of width 800 gives 0.5, the midpoint
		// between the left and right edges.
		return cn.add(cf.multiplyWithScal((float)(x2d / viewWidth))).add(cd.multiplyWithScal((float)(y2d / viewHeight)));
	}

	//! Calculates the nearest collision point of a line and the triangle soup of the world.
	//! Returns null if no triangle collided with the line.
	/**
	This could be a hit or selection test in a game, for example. For physics checks, please use
	getCollisionResultPosition().
	\param selector: selects which triangle to check against line and collision point.
	\param start: Start/origin point of the line in coordinates.
	\param end: End point of the line in coordinates.
	\param onlyFrontFacing: if true, only triangles which are front facing to the direction
	of the line are checked.
	\param selectBothSides: passed on to the selector when collecting the triangles.
	\return Returns intersection point of triangle and line;
	*/
	public static Vect3dF getCollisionPointOfWorldWithLine (TriangleSelector selector, Vect3dF start, Vect3dF end, boolean onlyFrontFacing, boolean selectBothSides)
	{
		if (selector == null || start == null || end == null)
			return null;

		Box3dF box = new Box3dF();
		box.resetByVector(start);
		box.addInternalPointByVector(end);
		ArrayList<Triangle3d> triangles = new ArrayList<Triangle3d>();
		selector.getTrianglesInBox(box, null, triangles, selectBothSides);

		Vect3dF direction = end.substract(start);
		direction.normalize();
		// Squared length, compared with squared distances. A hit must be closer than the full
		// length to both ends, which keeps it on the segment. Example: length 10 gives range 100.
		double range = end.substract(start).getLengthSQ();

		// Bounds of the line, used to quickly reject triangles
		double x1 = Math.min(start.X, end.X);
		double x2 = Math.max(start.X, end.X);
		double y1 = Math.min(start.Y, end.Y);
		double y2 = Math.max(start.Y, end.Y);
		double z1 = Math.min(start.Z, end.Z);
		double z2 = Math.max(start.Z, end.Z);

		// nearest holds a squared distance, so hits more than 10000 units from start are never
		// accepted.
		double nearest = 100000000;
		Vect3dF found = null;

		double distStartA = 0.0;
		double distStartB = 0.0;
		double distStartC = 0.0;

		double distEndA = 0.0;
		double distEndB = 0.0;

		for (int i=0; i<triangles.size(); i++)
		{
			Triangle3d t = triangles.get(i);

			if (onlyFrontFacing && !t.isFrontFacing(direction))
				continue;

			// Rejects triangles lying entirely on one side of the line's bounds.
			if (x1 > t.pointA.X && x1 > t.pointB.X && x1 > t.pointC.X)
				continue;
			if (x2 < t.pointA.X && x2 < t.pointB.X && x2 < t.pointC.X)
				continue;
			if (y1 > t.pointA.Y && y1 > t.pointB.Y && y1 > t.pointC.Y)
				continue;
			if (y2 < t.pointA.Y && y2 < t.pointB.Y && y2 < t.pointC.Y)
				continue;
			if (z1 > t.pointA.Z && z1 > t.pointB.Z && z1 > t.pointC.Z)
				continue;
			if (z2 < t.pointA.Z && z2 < t.pointB.Z && z2 < t.pointC.Z)
				continue;

			distStartA = start.getDistanceFromSQ(t.pointA);
			distStartB = start.getDistanceFromSQ(t.pointB);
			distStartC = start.getDistanceFromSQ(t.pointC);
			// Skips the triangle if every vertex is farther (squared) from start than the best
			// hit.
			if (distStartA >= nearest && distStartB >= nearest && distStartC >= nearest)
				continue;

			Vect3dF intersection = t.getIntersectionWithLine(start, direction);
			if (intersection != null)
			{
				distEndA = intersection.getDistanceFromSQ(start);
				distEndB = intersection.getDistanceFromSQ(end);

				if (distEndA < range && distEndB < range)
				{
					if (distEndA < nearest)
					{
						nearest = distEndA;
						found = intersection;
					}
				}
			}
		}

		return found;
	}

	/**
	 * Slides an ellipsoid along velocity, then applies gravity. It sets outFalling to 1 when
	 * falling and fills triout with the last contact triangle.
	 */
	public static Vect3dF getCollisionResultPosition(
			TriangleSelector selector, Vect3dF position,
			Vect3dF radius, Vect3dF velocity,
			Triangle3d triout, FloatRef outFalling,
			double slidingSpeed, Vect3dF gravity)
	{
		// A zero radius component would divide by zero. In that case the same position object is
		// returned unchanged.
		if (selector == null || radius.X == 0 || radius.Y == 0 || radius.Z == 0)
			return position;

		CollisionData colData = new CollisionData();
		colData.R3Position = position.clone();
		colData.R3Velocity = velocity.clone();
		colData.eRadius = radius.clone();
		colData.nearestDistance = 100000000;
		colData.selector = selector;
		colData.slidingSpeed = slidingSpeed;
		colData.triangleHits = 0;
		colData.intersectionPoint = new Vect3dF();


		// calculate position in ellipsoid space
		Vect3dF pos = colData.R3Position.divideThroughVect(colData.eRadius);
		Vect3dF vel = colData.R3Velocity.divideThroughVect(colData.eRadius);


		// iterate

		pos = collideWithWorld(0, colData, pos, vel);

		outFalling.N = 0.0f;

		// gravity

		if (!gravity.equalsZero())
		{
			colData.R3Position = pos.multiplyWithVect(colData.eRadius);
			// R3Velocity is set to gravity so the search box covers the fall.
			colData.R3Velocity = gravity.clone();
			colData.triangleHits = 0;

			pos = collideWithWorld(0, colData, pos, gravity.divideThroughVect(colData.eRadius));

			outFalling.N = colData.triangleHits == 0 ? 1.0 : 0.0;

			if (outFalling.N < 0.5f && colData.intersectionTriangle != null)
			{
				Vect3dF normal = colData.intersectionTriangle.getNormal();
				normal.normalize();

				// A contact only counts as ground when the normal is mostly vertical. A 45 degree
				// slope with normal (0.707, 0.707, 0) fails the strict comparison and is reported
				// as falling.
				if (!(Math.abs(normal.Y) > Math.abs(normal.X)) ||
						!(Math.abs(normal.Y) > Math.abs(normal.Z)) )
					outFalling.N = 1.0f;
			}
		}

		// When gravity is set, triangleHits reflects only the gravity pass. The triangle is copied
		// and scaled back to world units.
		if (colData.triangleHits > 0 && colData.intersectionTriangle != null	&& triout != null)
		{
			triout.pointA = colData.intersectionTriangle.pointA.clone();
			triout.pointB = colData.intersectionTriangle.pointB.clone();
			triout.pointC = colData.intersectionTriangle.pointC.clone();

			triout.pointA.multiplyThisWithVect(colData.eRadius);
			triout.pointB.multiplyThisWithVect(colData.eRadius);
			triout.pointC.multiplyThisWithVect(colData.eRadius);
		}

		// Converts back to world units in place.
		pos.multiplyThisWithVect(colData.eRadius);

		return pos;
	}

	/**
	 * Recursive slide step in ellipsoid space. It returns the new base point.
	 */
	private static Vect3dF collideWithWorld(int recursionDepth, CollisionData colData, Vect3dF pos, Vect3dF vel)
	{

		double slidingSpeed = colData.slidingSpeed;

		// Depth limit: after six calls the sphere moves along vel by a length of slidingSpeed
		// without testing again.
		if (recursionDepth > 5)
		{
			Vect3dF v = vel.clone();
			v.setLength((float)slidingSpeed);
			return pos.add(v);
		}

		colData.velocity = vel.clone();
		colData.normalizedVelocity = vel.clone();
		colData.normalizedVelocity.normalize();
		colData.basePoint = pos.clone();
		colData.foundCollision = false;
		colData.nearestDistance = 100000000;

		// calculate nearby triangles

		Box3dF box = new Box3dF();
		// The box is built in world units from R3Position and R3Velocity, which stay unchanged
		// during the recursion. The transform then scales the triangles by 1/radius into ellipsoid
		// space.
		box.resetByVector(colData.R3Position);
		box.addInternalPointByVector(colData.R3Position.add(colData.R3Velocity));
		box.MinEdge.substractFromThis(colData.eRadius);
		box.MaxEdge.addToThis(colData.eRadius);

		ArrayList<Triangle3d> triangles = new ArrayList<Triangle3d>();
		Matrix4 transform = new Matrix4();
		transform.setScaleXYZ(1f / colData.eRadius.X,
				1f / colData.eRadius.Y,
				1f / colData.eRadius.Z);
		colData.selector.getTrianglesInBox(box, transform, triangles, false);

		// check for collision

		for (int i=0; i<triangles.size(); i++)
		testTriangleIntersection(colData, triangles.get(i));

		// if no collision we just move along the velocity

		if (!colData.foundCollision)
		return pos.add(vel);

		// collision occured

		Vect3dF destinationPoint = pos.add(vel);
		Vect3dF newBasePoint = pos.clone();

		// The sphere stops slidingSpeed short of the contact, and the contact point is moved back
		// by the same amount. If the hit is closer than that, the base point stays where it was.
		if (colData.nearestDistance >= slidingSpeed)
		{
			Vect3dF v = vel.clone();
			v.setLength((float)(colData.nearestDistance - slidingSpeed));
			newBasePoint = colData.basePoint.add(v);

			v.normalize();
			colData.intersectionPoint.substractFromThis(
					v.multiplyWithScal((float)slidingSpeed));
		}

		// The slide plane passes through the contact point and faces the new base point.
		Vect3dF slidingPlaneNormal = newBasePoint.substract(
				colData.intersectionPoint);
		slidingPlaneNormal.normalize();

		Plane3DF slidingPlane = new Plane3DF();
		slidingPlane.setPlane(colData.intersectionPoint.clone(), slidingPlaneNormal);

		// Projects the destination onto the sliding plane.
		Vect3dF newDestinationPoint = destinationPoint.substract(
				slidingPlaneNormal.multiplyWithScal(slidingPlane.getDistanceTo(destinationPoint)));

		Vect3dF newVelocityVector = newDestinationPoint.substract(colData.intersectionPoint);

		// Stops when the remaining slide is shorter than slidingSpeed.
		if (newVelocityVector.getLength() < slidingSpeed)
		return newBasePoint;

		return collideWithWorld(recursionDepth + 1, colData, newBasePoint, newVelocityVector);
	}

	/**
	 * Sweeps the unit sphere against one triangle and keeps the hit if it is nearer than the
	 * stored one.
	 */
	private static void testTriangleIntersection(CollisionData colData, Triangle3d triangle)
	{
		Plane3DF trianglePlane = triangle.getPlane();

		if (!trianglePlane.isFrontFacing(colData.normalizedVelocity))
			return;

		double t0 = 0, t1 = 0;
		boolean embeddedInPlane = false;

		double signedDistToTrianglePlane = trianglePlane.getDistanceTo(colData.basePoint);

		double normalDotVelocity = trianglePlane.Normal.dotProduct(colData.velocity);

		// When moving parallel to the plane, the sphere either never reaches it (more than one
		// unit away) or is embedded, with t0 and t1 left at 0.
		if (Core.iszero((float)normalDotVelocity))
		{
			if (Math.abs(signedDistToTrianglePlane) >= 1.0)
			return;
			embeddedInPlane = true;
		}
		else
		{
			// N dot D is not 0. Calculate intersection interval
			double invNormalDotVelocity = 1.0 / normalDotVelocity;
			// Time interval during which the unit sphere touches the plane, i.e. signed distance
			// between -1 and +1. Example: distance 3 and N·V -4 give t0 = 1 and t1 = 0.5, which
			// are swapped to 0.5..1.
			t0 = (-1.0 - signedDistToTrianglePlane) * invNormalDotVelocity;
			t1 = (1.0 - signedDistToTrianglePlane) * invNormalDotVelocity;

			// Swap so t0 < t1
			if (t0 > t1)
			{
				double t = t1;
				t1 = t0;
				t0 = t;
			}

			// Check that at least one result is within range:
			if (t0 > 1.0f || t1 < 0.0f)
			return; // No collision possible

			// Clamp to [0 - 1]
			t0 = Core.clamp (t0, 0.0, 1.0);
			t1 = Core.clamp (t1, 0.0, 1.0);
		}

		// At this point we have three cases:
		//    1) embeddedInPlane was true.
		//    2) A collision was found within [0 - 1].
		//    3) No collision was found within [0 - 1].

		Vect3dF collisionPoint = new Vect3dF();
		boolean foundCollison = false;
		// t starts at 1 and is passed as the upper bound to getLowestRoot, so each later vertex or
		// edge test only accepts a hit earlier than the best one so far.
		double t = 1.0f;

		// First case: Collision inside the plane
		if (!embeddedInPlane)
		{
			// Intersection point with plane
			Vect3dF planeIntersectionPoint = (colData.basePoint.substract(trianglePlane.Normal)).add(
					colData.velocity.multiplyWithScal((float)t0));

			if (triangle.isPointInsideFast(planeIntersectionPoint))
			{
				foundCollison = true;
				t = t0;
				collisionPoint = planeIntersectionPoint.clone();
			}
		}

		// Second case: Sphere swept against each point at triangle corners
		if (!foundCollison)
		{
			Vect3dF vel = colData.velocity.clone();
			Vect3dF base = colData.basePoint.clone();

			double velSqLength = vel.getLengthSQ();

			double a = velSqLength;

			// P1
			double b = 2.0f * (vel.dotProduct(base.substract(triangle.pointA)));
			// The constant term subtracts 1 because the sphere radius is 1 in ellipsoid space.
			double c = (triangle.pointA.substract(base).getLengthSQ()) - 1.0f;
			FloatRef newT = new FloatRef();
			if (getLowestRoot(a,b,c,t,newT))
			{
				t = newT.N;
				foundCollison = true;
				collisionPoint = triangle.pointA.clone();
			}

			// P2
			if (!foundCollison)
			{
				b = 2.0f * (vel.dotProduct(base.substract(triangle.pointB)));
				c = (triangle.pointB.substract(base).getLengthSQ()) - 1.0f;
				if (getLowestRoot(a,b,c,t,newT))
				{
					t = newT.N;
					foundCollison = true;
					collisionPoint = triangle.pointB.clone();
				}
			}

			//P3

			if (!foundCollison)
			{
				b = 2.0f * (vel.dotProduct(base.substract(triangle.pointC)));
				c = (triangle.pointC.substract(base).getLengthSQ()) - 1.0f;
				if (getLowestRoot(a,b,c,t,newT))
				{
					t = newT.N;
					foundCollison = true;
					collisionPoint = triangle.pointC.clone();
				}
			}

			// Third case: Sphere swept against each segment of the triangle

			Vect3dF edge, baseToVertex;
			double edgeSqLength, edgeDotVel, edgeDotBaseToVertex;

			// Edge 1:

			edge = triangle.pointB.substract(triangle.pointA);
			baseToVertex = triangle.pointA.substract(base);
			edgeSqLength = edge.getLengthSQ();
			edgeDotVel = edge.dotProduct(vel);
			edgeDotBaseToVertex = edge.dotProduct(baseToVertex);

			a = edgeSqLength * (-velSqLength) + edgeDotVel *  edgeDotVel;
			b = edgeSqLength * (2.0f *  (vel.dotProduct(baseToVertex)))
					- 2.0f * edgeDotVel * edgeDotBaseToVertex;
			c = edgeSqLength * (1.0f - baseToVertex.getLengthSQ())  + edgeDotBaseToVertex * edgeDotBaseToVertex;

			if (getLowestRoot(a,b,c,t,newT))
			{
				// f is the contact position along the edge, and only 0..1 lies on the segment.
				double f = (edgeDotVel * newT.N - edgeDotBaseToVertex) / edgeSqLength;
				if (f >= 0.0 && f <= 1.0)
				{
					t = newT.N;
					foundCollison = true;
					collisionPoint = triangle.pointA.add(
							(edge.multiplyWithScal((float) f)));
				}
			}

			// Edge 2:

			edge = triangle.pointC.substract(triangle.pointB);
			baseToVertex = triangle.pointB.substract(base);
			edgeSqLength = edge.getLengthSQ();
			edgeDotVel = edge.dotProduct(vel);
			edgeDotBaseToVertex = edge.dotProduct(baseToVertex);

			a = edgeSqLength * (-velSqLength) + edgeDotVel * edgeDotVel;
			b = edgeSqLength * (2.0f * vel.dotProduct(baseToVertex))
					- 2.0f * edgeDotVel * edgeDotBaseToVertex;
			c = edgeSqLength * (1.0f - baseToVertex.getLengthSQ()) + edgeDotBaseToVertex * edgeDotBaseToVertex;

			if (getLowestRoot(a,b,c,t,newT))
			{
				double f = (edgeDotVel * newT.N - edgeDotBaseToVertex) / edgeSqLength;
				if (f >= 0.0 && f <= 1.0)
				{
					t = newT.N;
					foundCollison = true;
					collisionPoint = triangle.pointB.add(
							(edge.multiplyWithScal((float) f)));
				}
			}

			// Edge 3:

			edge = triangle.pointA.substract(triangle.pointC);
			baseToVertex = triangle.pointC.substract(base);
			edgeSqLength = edge.getLengthSQ();
			edgeDotVel = edge.dotProduct(vel);
			edgeDotBaseToVertex = edge.dotProduct(baseToVertex);

			a = edgeSqLength * (-velSqLength) + edgeDotVel *  edgeDotVel;
			b = edgeSqLength * (2.0f *  vel.dotProduct(baseToVertex))
					- 2.0 * edgeDotVel * edgeDotBaseToVertex;
			c = edgeSqLength * (1.0f - baseToVertex.getLengthSQ()) + edgeDotBaseToVertex * edgeDotBaseToVertex;

			if (getLowestRoot(a,b,c,t,newT))
			{
				double f = (edgeDotVel * newT.N - edgeDotBaseToVertex) / edgeSqLength;
				if (f >= 0.0 && f <= 1.0)
				{
					t = newT.N;
					foundCollison = true;
					collisionPoint = triangle.pointC.add(
							(edge.multiplyWithScal((float)f)));
				}
			}
		}

		if (foundCollison)
		{
			double distToCollision = t * colData.velocity.getLength();

			// Does this triangle qualify for the closest hit?
			// if so , remember it

			if (!colData.foundCollision || distToCollision < colData.nearestDistance)
			{
				colData.nearestDistance = distToCollision;
				colData.intersectionPoint = collisionPoint.clone();
				colData.foundCollision = true;
				colData.intersectionTriangle = triangle;
				++colData.triangleHits;
			}
		}
	}


	/**
	 * Accepts only roots strictly between 0 and maxr. If a is 0 the roots become infinite or NaN,
	 * and both range checks then fail.
	 */
	private static boolean getLowestRoot(double a, double b, double c, double maxr, FloatRef root)
	{
		// Check if a solution exists

		double determinant = b*b - 4.0f*a*c;

		// If determinant is negative it means no solutions
		if (determinant < 0.0f)
			return false;

		// calculate two roots: (if determinant == 0 then
		// x1==x2 but let’s disregard that slight optimization)
		double sqrtd = Math.sqrt(determinant);
		double r1 = (-b - sqrtd) / (2*a);
		double r2 = (-b + sqrtd) / (2*a);

		// Sort so x1 <= x2
		if (r1 > r2)
		{
			double tmp = r2;
			r2 = r1;
			r1 = tmp;
		}

		// Get lowest root
		if (r1 > 0 && r1 < maxr)
		{
			root.N = r1;
			return true;
		}

		// It is possible that we want x2 this long, but if x1 is covered
		// it is very rare that we want x2.

		// Get lowest root
		if (r2 > 0 && r2 < maxr)
		{
			root.N = r2;
			return true;
		}

		// No (valid) solutions
		return false;
	}


}
