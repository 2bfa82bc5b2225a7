/*
 * Plays the configured sound as 2D audio through the sound manager given at construction, using
 * the loop flag and volume. createClone copies every setting, calls clone on Position3D, and
 * shares the sound reference and sound manager with the copy. It also remaps SceneNodeToPlayAt
 * when it equals the old current node id.
 */
package com.zenrotec.coppercubeplayer;

//ActionPlaySound plays a sound file as 2d sound
public class ActionPlaySound  extends Action
{
	public SoundManager TheSoundManager;
	public int SceneNodeToPlayAt;
	public boolean PlayAtCurrentSceneNode;		// Play sound at the current scene node/place
	public Vect3dF Position3D;
	public float MinDistance;
	public float MaxDistance;
	public boolean PlayLooped;
	public float Volume;
	public boolean PlayAs2D;

	public SoundRef TheSound;

	public ActionPlaySound(SoundManager soundManager)
	{
		TheSoundManager = soundManager;
	}

	@Override
	public Action createClone(int oldCurrentNodeId, int newCurrentNodeID)
	{
		ActionPlaySound clone = new ActionPlaySound(TheSoundManager);

		clone.SceneNodeToPlayAt = this.SceneNodeToPlayAt;
		clone.PlayAtCurrentSceneNode  = this.PlayAtCurrentSceneNode;
		clone.Position3D = this.Position3D != null ? this.Position3D.clone() : null;
		clone.MinDistance = this.MinDistance;
		clone.MaxDistance = this.MaxDistance;
		clone.PlayLooped = this.PlayLooped;
		clone.Volume = this.Volume;
		clone.PlayAs2D = this.PlayAs2D;
		clone.TheSound = this.TheSound;

		// fix scene node references
		if (clone.SceneNodeToPlayAt == oldCurrentNodeId) clone.SceneNodeToPlayAt = newCurrentNodeID;	

		return clone;
	}

	@Override
	public void execute( SceneNode currentNode, SceneManager sceneManager) 
	{
		// Nothing plays without a scene manager or a sound. A null current node does not stop
		// playback here.
		if (sceneManager == null || TheSound == null)
			return;


		// Playback errors are caught and printed, so the exception does not propagate out of
		// execute.
		try {
			TheSoundManager.play2D(TheSound, PlayLooped, Volume);

		} catch (Exception e) {
			Debug.print("could not play sound" + e);
		}


	}
}
