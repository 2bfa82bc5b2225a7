package com.zenrotec.coppercubeplayer;

/*
 * class defining members of a CC3 free 3D scene file.
 */ 

public class FlaceFree3dScene extends FlaceScene  {

	
	/// camera default position
	public Vect3dF DefaultCameraPos;
	/// camera default target
	public Vect3dF DefaultCameraTarget;
}
