/*
 * Holds one return value tagged by retType: 0 none, 1 number (booleans stored as 1 or 0), 2
 * vector, 3 string.
 */
package com.zenrotec.coppercubeplayer;

public class jsretobj {

	
	public int retType;
	public float retFloat;
	public jsretvector3d retVect;
	public String retString;
	public Object retObj;
	
	public jsretobj()
	{
		retType = 0;
	}
	
	public void setRetBool(boolean value)
	{
		retType = 1;
		retFloat = (value)?1:0;
	}
	public void setRetVect(jsretvector3d value)
	{
		retType = 2;
		retVect = value;
	}
	public void setRetFloat(float value)
	{
		retType = 1;
		retFloat = value;
	}
	public void setRetString(String value)
	{
		retType = 3;
		retString = value;
	}
	
}
