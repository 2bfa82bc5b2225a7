package com.zenrotec.coppercubeplayer;

/**
 * Represents a line in the three dimensional world.
 *
 */
public class Line3D 
{
	/**
	 * Both ends start as new vectors, so a fresh line never has a null end.
	 */
	public Vect3dF start = new Vect3dF();
	public Vect3dF end = new Vect3dF();

	/**  Returns length of the line.
	\return Length of the line. */
	public float getLength() {
		return getVector().getLength();
		}

		/**  Returns vector of the line.
		\return Vector of the line. */
	public Vect3dF getVector()
	{
		return end.substract(start);
	}
}
