package com.zenrotec.coppercubeplayer;

/**
 * Same vertex record as S3DVertex, plus a second texture coordinate pair.
 */
public class S3DVertex2TCoords
{
	public Vect3dF Pos;
	public Vect3dF Normal;
	public int Color; 
	public Vect2dF TCoords; 
	public Vect2dF TCoords2;

}
