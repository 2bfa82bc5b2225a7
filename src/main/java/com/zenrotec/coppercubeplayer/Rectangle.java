/*
 * Plain holder for an integer position and size, with package-private fields.
 */
package com.zenrotec.coppercubeplayer;

public class Rectangle
{
	int x;
	int y;
	int width;
	int height;
}
