/*
 * Holds one light's position, color, attenuation, radius and optional direction; clone builds a
 * new Light whose vectors come from their own clone calls.
 */
package com.zenrotec.coppercubeplayer;

public class Light
{
	public Vect3dF position;
	public ColorF color;
	public float attenuation;
	public float radius;
	public Boolean IsDirectional = false;
	public Vect3dF Direction = null; 
	
	public Light clone()
	{
		Light Copy = new Light();
		if (position != null)
			Copy.position = position.clone();
		// Color is assigned, not cloned, so the copy and the original share one ColorF object.
		Copy.color = color;
		Copy.attenuation = attenuation;
		Copy.radius = radius;
		Copy.IsDirectional = IsDirectional;
		Copy.Direction = Direction != null ? Direction.clone() : null;
		return Copy;
	}
}
