package com.zenrotec.coppercubeplayer;

import android.media.MediaPlayer;

import java.io.File;

/**
 * State of one sound: where it lies in the asset container and how it was loaded.
 */
public class SoundRef
{		
	//! Loaded from a temporary file, which we open using the MediaPlayer
	public File CacheFileUsed;
	public byte[] DirectDataSource;
	
	//! pointer to the streaming media player, used for big sounds
	public MediaPlayer StreamedMediaPlayer;
	
	public String Name;
	
	// !Whether the sound was loaded
	public boolean Loaded;

	// !Set to true if there was an error trying to load it.
	public boolean ErrorLoading;	
	// !The SoundPool ID for the sound
	public int SoundPoolSoundId;
	
	public int fileoffset;
	public int sizebytes;
	//! length in ms of a sound played by the pool, 0 while unknown
	public int DurationMs;

	public SoundRef()
	{
		CacheFileUsed = null;
		Loaded = false;
		ErrorLoading = false;
		// Stays -1 until the SoundPool assigns an id, and remains -1 for streamed sounds.
		SoundPoolSoundId = -1;
		fileoffset = 0;
		sizebytes = 0;
	}
}
