package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

//! Scene node describing a spline path
public class FlacePathSceneNode extends SceneNode {
	//! Bounding box
	public Box3dF Box;

	//! Tightness of the spline.
	public float Tightness;

	//! Is the path a closed circle.
	public boolean IsClosedCircle;

	//! Nodes in the spline
	public ArrayList<Vect3dF> Nodes;

	public FlacePathSceneNode() {
		Nodes = new ArrayList<Vect3dF>();
	}

	public Box3dF getBoundingBox() {
		return Box;
	}

	//! Get the count of the points on the path
	public int getPathNodeCount() {
		return Nodes.size();
	}

	//! Get coordinate of a point on the spline
	public Vect3dF getPathNodePosition(int index) {

		// Out-of-range indices return the origin, untransformed, instead of throwing.
		Vect3dF ret = new Vect3dF(0, 0, 0);

		if (index >= 0 && index < Nodes.size()) {
			if (AbsoluteTransformation == null)
				updateAbsolutePosition();

			// Cloned first because transformVect writes into its argument and would otherwise move
			// the stored node.
			ret = Nodes.get(index).clone();
			AbsoluteTransformation.transformVect(ret);
		}

		return ret;
	}

	/**
	 * Closed paths wrap by one period only, which covers the r2-1 to r2+2 range used below. Open
	 * paths clamp, so end segments reuse their endpoint as the missing neighbour.
	 */
	private int clampPathIndex(int idx, int num) {
		if (IsClosedCircle) {
			if (idx < 0) {
				idx += num;
			} else {
				if (idx >= num) {
					idx -= num;
				}
			}
		} else {
			if (idx < 0) {
				idx = 0;
			} else {
				if (idx >= num) {
					idx = num - 1;
				}
			}
		}

		return idx;
	}

//! Get coordinate of a point on the spline
	public Vect3dF getPointOnPath(float position) {
		return getPointOnPath(position, false);
	}

	//! Get coordinate of a point on the spline
	public Vect3dF getPointOnPath(float position, boolean dontAddAbsoluteParentPosition) {
		float unit = 0;
		int nodeCount = Nodes.size();

		// A closed path has nodeCount segments and an open one nodeCount-1. Example: 4 open nodes
		// at position 0.5 give unit 1.5, mid-segment between nodes 1 and 2.
		if (IsClosedCircle) {
			unit = position * (float)nodeCount;
		} else {
			position = Core.clamp(position, 0.0f, 1.0f);
			unit = position * (float) (nodeCount - 1);
		}

		Vect3dF ret  = new Vect3dF();

		// With fewer than two nodes there is no segment, so the untransformed origin is returned.
		if (nodeCount == 0)
			return ret;

		if (nodeCount == 1)
			return ret;

		float inv = Core.fract(unit);  // position within segment
		// The modulo wraps a closed path at position 1.0 back to segment 0.
		int   r2  = (int)Math.floor(unit) % nodeCount;

		Vect3dF p0 = Nodes.get(clampPathIndex(r2 - 1, nodeCount));
		Vect3dF p1 = Nodes.get(clampPathIndex(r2, nodeCount));
		Vect3dF p2 = Nodes.get(clampPathIndex(r2 + 1, nodeCount));
		Vect3dF p3 = Nodes.get(clampPathIndex(r2 + 2, nodeCount));

		// Hermite weights: 2t^3-3t^2+1, -2t^3+3t^2, t^3-2t^2+t and t^3-t^2, assembled from these
		// partial powers.
		float twoSquare = 2.0f * inv * inv;
		float threeSquare = 3.0f * inv * inv;
		float square = inv * inv;
		float cube = square * inv;

		// Tangents are neighbour differences scaled by Tightness; 0.5 gives a Catmull-Rom curve.
		Vect3dF t1 = p2.substract(p0);
		t1.multiplyThisWithScal(Tightness);
		Vect3dF t2 = p3.substract(p1);
		t2.multiplyThisWithScal(Tightness);  // tightness

		// use hermite spline
		Vect3dF tmp = p1.multiplyWithScal(twoSquare * inv - threeSquare + 1);
		tmp.addToThis( p2.multiplyWithScal(-2.0f * square * inv + threeSquare) );
		tmp.addToThis( t1.multiplyWithScal(cube - twoSquare + inv) );
		tmp.addToThis(t2.multiplyWithScal(cube - square));

		// With the flag set, the result stays in the node's local space.
		if (!dontAddAbsoluteParentPosition) {
			if (AbsoluteTransformation == null)
				updateAbsolutePosition();

			AbsoluteTransformation.transformVect(tmp);
		}

		return tmp;
	}

	//! OnAnimate() is called just before rendering the whole scene.
	public boolean OnAnimate(SceneManager mgr, int timeMs) {
		super.OnAnimate(mgr, timeMs);

		// Returns false whatever the base class returned.
		return false;
	}

	@Override
	public void OnRegisterSceneNode(SceneManager mgr) {
		// doesn't do anything, the path is not rendered.
		// can be changed by overwriting this
	}

	@Override
	public void render(Renderer renderer) {
		// doesn't do anything, the path is not rendered.
		// can be changed by overwriting this
	}

	//! Creates a clone of this scene node and its children.
	public SceneNode createClone(SceneNode newParent, int oldNodeId, int newNodeId) {
		FlacePathSceneNode nb = new FlacePathSceneNode();

		cloneMembers(nb, newParent, oldNodeId,newNodeId);

		if (Box != null) {
			nb.Box = Box.clone();
		}

		nb.Tightness = Tightness;
		nb.IsClosedCircle = IsClosedCircle;
		// ArrayList.clone copies only the list, so both nodes share the same point objects.
		nb.Nodes = (ArrayList<Vect3dF>)Nodes.clone();

		return nb;
	}

	public String getTypeAsString() { return "path"; }
}
