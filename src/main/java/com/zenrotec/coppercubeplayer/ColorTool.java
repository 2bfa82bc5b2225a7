/*
 * Packs and unpacks 32-bit ARGB colors, with alpha in the top byte and blue in the lowest, and
 * converts them to and from ColorF values whose channels run from 0 to 1. The two blend methods
 * mix two packed colors one channel at a time using a weight.
 */
package com.zenrotec.coppercubeplayer;

public class ColorTool {
	 public static int getRed(int color)
	    {
	        return ((color & 0xFF0000) >> 16);
	    }


	    public static int getGreen(int color)
	    {
	        return ((color & 0x00FF00) >> 8);
	    }

	    public static int getBlue(int color)
	    {
	        return (color & 0x0000FF);
	    }

	    public static int getAlpha(int color)
	    {
	        // The unsigned shift keeps alpha in 0..255. A signed shift would turn 0xFF000000 into
	        // -1.
	        return ((color & 0xFF000000) >>> 24);
	    }
    


	    public static int getClr(int a, int r, int g, int b)
	    {
	    	// Each argument is masked to its low byte, so an out-of-range value wraps instead of
	    	// spilling into the next channel; for example, r = 256 gives 0.
	    	return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) |((g & 0xFF) << 8) | (b & 0xFF);

	    }

	    
	    
	    
	    public static int toColor(ColorF color) {
	    	// The cast truncates, so a channel of 0.999 becomes 254 rather than 255.
	    	return getClr((int) (color.a * 255.0), (int) (color.r * 255.0), (int) (color.g * 255.0), (int)(color.b * 255.0));
		}
	    
	    
	    public static ColorF getColorF(int color) {	    	
	    	ColorF clr = new ColorF();
	    	clr.r = (float)getRed(color) / 255.0f;
	    	clr.g = (float)getGreen(color) / 255.0f;
	    	clr.b = (float)getBlue(color) / 255.0f;
	    	clr.a = (float)getAlpha(color) / 255.0f;
	    	return clr;
	    }
	    
	    public static int getInterpolated(int a, int b, float ba) {
	    	// ba is the weight of a: 1 gives a, 0 gives b, and 0.25 mixes red 200 (a) and 100 (b)
	    	// into 125. Alpha is fixed at 0x80 whatever the inputs.
	    	return getClr(0x80, (int)(getRed(a) * ba + (1.0f - ba) * (float)getRed(b) ), (int)(getGreen(a) * ba + (1.0f - ba)* (float)getGreen(b)),  (int)(getBlue(a) * ba + (1.0f - ba)* (float)getBlue(b)));
	    }
	    
	    public static int getInterpolatedWithAlpha(int a, int b, float ba) {
	    	return getClr(
	    			(int)(getAlpha(a) * ba + (1.0f - ba) * (float)getAlpha(b) ), 
	    			(int)(getRed(a) * ba + (1.0f - ba) * (float)getRed(b) ), 
	    			(int)(getGreen(a) * ba + (1.0f - ba)* (float)getGreen(b)),  
	    			(int)(getBlue(a) * ba + (1.0f - ba)* (float)getBlue(b)));
	    }
}
