/*
 * Static, stateless float math helpers: angle conversions, clamping for double, float and int,
 * comparisons within a tolerance, and small min, max, sign and fraction functions.
 */
package com.zenrotec.coppercubeplayer;

public class Core {
	public static final float PI = (float)Math.PI;
	public static final double PI64 = Math.PI;
	/**
	 * Degrees per radian (180 / PI). DEGTORAD is its inverse.
	 */
	public static final float RADTODEG = 57.295776F;
    public static final float DEGTORAD = 0.017453292F;
    public static final float HALF_PI = (float)(Math.PI / (float)2);
    /**
     * The absolute difference that equals, isone and iszero accept.
     */
    public static final float TOLERANCE = 0.000001f;
    public static final float RECIPROCAL_PI = (float)(1.0f / Math.PI);
    
    

    public static float fract(float  value){
    	// Uses floor, so a negative value gives a positive fraction; for example, -1.25 gives
    	// 0.75.
    	return value- (float)Math.floor(value);
    }
    
    /**
     * The bounds are not checked for order. A value below min returns min even when min exceeds
     * max.
     */
    public static double clamp(double value, double min, double max){
    	if(value < min)
    	{
    		return min;
    	}
    	if(value > max)
    	{
    		return max; 
    	}
    	return value;
    	
    }
    
    public static float clamp(float value, float min, float max){
    	if(value < min)
    	{
    		return min;
    	}
    	if(value > max)
    	{
    		return max; 
    	}
    	return value;
    	
    }
    
    public static int clamp(int value, int min, int max){
    	if(value < min)
    	{
    		return min;
    	}
    	if(value > max)
    	{
    		return max; 
    	}
    	return value;
    	
    }
    
    public static float degToRad(float degrees) {
		return degrees * Core.DEGTORAD;
	}

    public static boolean equals(float a, float b)
	{
		// The bounds are inclusive here and in isone, but strict in iszero.
		return a + Core.TOLERANCE >= b && a - Core.TOLERANCE <= b;
	}

    public static boolean isone(float a)
	{
		return a + Core.TOLERANCE >= 1.0f && a - Core.TOLERANCE <= 1.0f;
	}

    public static boolean iszero(float a)
	{
		return a < Core.TOLERANCE && a > -Core.TOLERANCE;
	}

    public static float max3(float a, float b, float c)
	{
		return a > b ? (a > c ? a : c) : (b > c ? b : c);
	}

    public static float min3(float a, float b, float c)
	{
		return a < b ? (a < c ? a : c) : (b < c ? b : c);
	}

    public static float radToDeg(float radians) {
		return radians * Core.RADTODEG;
	}


	public static float sgn(float value)
	{
		return value > 0.0f ? 1.0f : (value < 0.0f ? -1.0f :  0.0f);
	}

}
