package com.zenrotec.coppercubeplayer;

/**
 * These callbacks are used to render certain objects during the scene rendering.
 *
 */
public interface ISceneDrawAllCallback {

	/**
     * This function is called after drawing all skybox. Can be used to render objects which should be seen through the sky.
	 * @param renderer
     */
	public void OnAfterDrawSkyboxes(Renderer renderer);
}
