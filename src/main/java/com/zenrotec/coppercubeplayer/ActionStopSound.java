/*
 * Stops sounds through the SoundManager given at construction, which clones share. Both fields are
 * copied, but execute always calls stopAllSounds and swallows any exception it throws.
 */
package com.zenrotec.coppercubeplayer;

public class ActionStopSound extends Action
{
	private static int EIT_STOP_ALL_SOUNDS = 0;
	private static int EIT_STOP_ONE_SOUND = 1;

	public String SoundFileName;
	public int SoundChangeType;
	private SoundManager SM;

	public ActionStopSound(SoundManager sm)
	{
		SM = sm;
	}


    public Action createClone(int clonedScenenodeId, int newClonedScenenodeId)
    {
    	ActionStopSound newone = new ActionStopSound(SM);

    	newone.SoundChangeType = this.SoundChangeType;
		newone.SoundFileName = this.SoundFileName;

		return newone;
    }

	@Override
	public void execute(SceneNode ThisSceneNode, SceneManager sceneManager)
	{
		if (sceneManager == null || SM == null) 
			return;

		try
		{
			// every sound is stopped, regardless of SoundChangeType
			SM.stopAllSounds();
		} catch (Exception e) {}

	}

}
