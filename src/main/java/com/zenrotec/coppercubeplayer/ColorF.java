/*
 * Holds a color as four public float channels, red, green, blue and alpha, with no range enforced.
 */
package com.zenrotec.coppercubeplayer;

public class ColorF {
	public float r;
	public float g;
	public float b;
	public float a;
}
