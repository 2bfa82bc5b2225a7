package com.zenrotec.coppercubeplayer;

/**
 * Interface for a material to support multiple layer rendering, and blending between those layers.
 *
 */
public interface ILayerMaterial 
{
	/**
	 * Sets the current rendered layer.
	 */
	public void setCurrentLayerToRender(int layer);
	
	/**
	 * Gets the blending mode of the current rendered layer.
	 */
	public String getBlendMode();
	
	/**
	 * Gets the number of layers this material has.
	 */
	public int getLayerCount();
}
