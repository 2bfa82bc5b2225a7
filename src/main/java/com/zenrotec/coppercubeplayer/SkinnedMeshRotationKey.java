/*
 * Pairs a float frame with a quaternion rotation as one public keyframe.
 */
package com.zenrotec.coppercubeplayer;

public class SkinnedMeshRotationKey
{
	public float frame;
	public Quaternion rotation;
};
