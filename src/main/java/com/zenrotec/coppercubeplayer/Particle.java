/*
 * Per-particle state: current position, movement vector, size, color, start and end time, and the
 * starting values of these.
 */
package com.zenrotec.coppercubeplayer;

public class Particle 
{
	public Vect3dF pos;
	public Vect3dF vector;
	public float sizeX,sizeY;
	public int color;
	public int startTime, endTime;

	public Vect3dF startVector;
	public float startSizeX,startSizeY;
	public int startColor;
}
