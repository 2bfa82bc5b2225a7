/*
 * Stops the one sound held in TheSound through TheSoundManager. Clones share both the manager and
 * the same SoundRef.
 */
package com.zenrotec.coppercubeplayer;

public class ActionStopSpecificSound extends Action
{
	public SoundRef TheSound = null;
	public SoundManager TheSoundManager = null;

	public ActionStopSpecificSound(SoundManager sm)
	{
		TheSoundManager = sm;
	}

	@Override
    public Action createClone(int clonedScenenodeId, int newClonedScenenodeId)
    {
    	ActionStopSpecificSound newone = new ActionStopSpecificSound(TheSoundManager);

    	newone.TheSound = TheSound;

		return newone;
    }

	@Override
	public void execute(SceneNode ThisSceneNode, SceneManager sceneManager)
	{
		// Does nothing without a scene manager or a sound; failures are only logged.
		if (sceneManager == null || TheSound == null) 
			return;

		try
		{
			TheSoundManager.stopSound(TheSound);
		} catch (Exception e) {Debug.print("could not stop sound"+e);}
	}

}
