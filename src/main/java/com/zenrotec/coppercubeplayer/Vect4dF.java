/*
 * Holds four public float components that default to zero, and clone copies them into a separate
 * new instance.
 */
package com.zenrotec.coppercubeplayer;

public class Vect4dF {
	public float X;
	public float Y;
	public float Z;
	public float W;

	public Vect4dF(float _x, float _y, float _z, float _w) {
		X = _x;
		Y = _y;
		Z = _z;
		W = _w;
	}
    public Vect4dF() {
    	X = 0;
    	Y = 0;
    	Z = 0;
    	W = 0;
	}

	public Vect4dF clone() {
		return new Vect4dF(X,Y,Z,W);
	}
}
