package com.zenrotec.coppercubeplayer;

/**
 * A 3D vector handed to scripts; they read its x, y and z.
 */
public class jsretvector3d {

	public double x;
	public double y;
	public double z;
	
	public jsretvector3d(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
