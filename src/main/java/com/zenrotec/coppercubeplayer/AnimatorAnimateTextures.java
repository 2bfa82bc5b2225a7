/*
 * Cycles a node's material textures through a list over time, either on every material or on one
 * material index. The frame comes from the time elapsed since reset, or since the scene's start
 * time if reset was never called. animateNode returns true only when a texture was actually
 * swapped.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class AnimatorAnimateTextures extends Animator 
{

	private static final int ETCT_CHANGE_ALL = 0;
	private static final int ETCT_CHANGE_WITH_INDEX = 1;

	public ArrayList<FlaceTexture> Textures;
	public boolean Loop = false;
	public int TimePerFrame = 0;
	public int TextureChangeType = 0;
	public int TextureIndexToChange = 0;
	
	private int MyStartTime = 0;

	public Animator createClone(SceneNode node, SceneManager newManager,	int oldNodeId, int newNodeId) 
	{
		AnimatorAnimateTextures c = new AnimatorAnimateTextures();

		// The texture list is shared with the clone; MyStartTime is not copied, so the clone uses
		// the scene start until it is reset.
		c.Textures = this.Textures;
		c.Loop = this.Loop;
		c.TimePerFrame = this.TimePerFrame;
		c.TextureChangeType = this.TextureChangeType;
		c.TextureIndexToChange = this.TextureIndexToChange;

		return c;
	}

	@Override
	public boolean animateNode(SceneNode node, int timeMs) 
	{
		if (node == null || Textures == null || Textures.size() <= 0) 
			return false;

		// A MyStartTime of 0 counts as unset.
		int startTime = MyStartTime != 0 ? MyStartTime : node.TheSceneManager.getStartTime();
		int timeElapsed = timeMs - startTime;
		int endTime = startTime + TimePerFrame * Textures.size();

		int index = 0;

		// For example, start 1000, 200 per frame and 3 textures give an end of 1600. At 1450 the
		// index is (450/200)%3 = 2; at 1700 a non-looping animation holds index 2, while a looping
		// one gives (700/200)%3 = 0.
		if (!Loop && timeMs >= endTime) 
			index = Textures.size()-1;
		else if (TimePerFrame > 0) 
			index = (timeElapsed / TimePerFrame) % Textures.size();

		if (index >= Textures.size()) 
			return false;

		boolean changed = false;

		if (TextureChangeType == ETCT_CHANGE_WITH_INDEX) 
		{
			// change only one texture, which is simply a swap operation
			if (TextureIndexToChange < 0 || TextureIndexToChange >= node.getMaterialCount()) 
				return false; // index out of range

			Material mat2 = node.getMaterial(TextureIndexToChange);
			if (mat2 != null && mat2.Tex1 != Textures.get(index)) 
			{
				mat2.Tex1 = Textures.get(index);
				changed = true;
			}
		}
		else 
		{
			// change ALL textures
			int num = node.getMaterialCount();
			for (int i = 0; i < num; ++i) 
			{
				Material mat = node.getMaterial(i);
				if (mat != null && mat.Tex1 != Textures.get(index)) 
				{
					mat.Tex1 = Textures.get(index);
					changed = true;
				}
			}
		}

		return changed;
	} 

	@Override
	public void reset()
	{
		// Restarts the animation from the current time.
		MyStartTime = FlaceTimer.getTime();
		
	}
	
}
