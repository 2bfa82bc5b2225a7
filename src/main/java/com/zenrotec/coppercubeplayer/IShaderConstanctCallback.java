package com.zenrotec.coppercubeplayer;

/**
 * Implementations upload their own shader constants through the renderer they are given.
 */
public interface IShaderConstanctCallback {
	/**
	 * Called to set shader constants when a shader is set.
	 */
	public void OnSetContants(Renderer renderer);
}
