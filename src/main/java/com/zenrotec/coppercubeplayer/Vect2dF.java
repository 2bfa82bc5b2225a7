/*
 * Mutable 2D float vector: the default constructor zeroes both coordinates, and set overwrites
 * them.
 */
package com.zenrotec.coppercubeplayer;

public class Vect2dF
{
	public float X,Y;	
	public Vect2dF()
	{
		X=0;
		Y=0;
	}
	
	public Vect2dF(float x, float y)
	{
		X=x;
		Y=y;
	}
	
	//! Sets X and Y
	public void set(float x, float y)
	{
		X = x;
		Y = y;
	}
}
