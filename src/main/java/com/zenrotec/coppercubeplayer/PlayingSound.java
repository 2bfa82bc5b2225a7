/*
 * Ties a sound source to its own volume, default 1, and a pool stream id.
 */
package com.zenrotec.coppercubeplayer;

public class PlayingSound
{
	public SoundRef SoundSource;
	public float OwnVolume;
	public int SoundPoolStreamId;
	
	public PlayingSound()
	{
		OwnVolume = 1.0f; // default volume
	}
}
