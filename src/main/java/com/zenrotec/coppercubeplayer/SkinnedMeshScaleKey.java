/*
 * Pairs a float frame with a scale vector as one public keyframe.
 */
package com.zenrotec.coppercubeplayer;

public class SkinnedMeshScaleKey
{
	public float frame;
	public Vect3dF scale;
};
