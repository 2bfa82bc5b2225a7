/*
 * Names a span of animation frames with its own playback rate.
 */
package com.zenrotec.coppercubeplayer;

public class NamedAnimationRange
{
	public String Name;
	public float Begin;
	public float End;
	public float FPS;
}
