package com.zenrotec.coppercubeplayer;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tracks every known SoundRef and the sounds now playing. Small sounds use a shared SoundPool and
 * large ones use the MediaPlayer kept in their SoundRef. The most recently constructed instance is
 * reachable statically.
 */
public class SoundManager 
{
	//! a list of all known sounds.
	private ArrayList<SoundRef> Sounds = new ArrayList<SoundRef>();
	
	//! a list of currently playing sounds.
	private ArrayList<PlayingSound> PlayingSounds = new ArrayList<PlayingSound>();
	
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private int CacheFileNumber;
	
	private static SoundManager LastSoundManager;
	
	private float GlobalVolume;
	
	public SoundManager() 
	{
		// At most 10 SoundPool streams play at once, all on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		CacheFileNumber = 0;
		// Each new instance replaces the one returned by getLastSoundManager.
		LastSoundManager = this;
		GlobalVolume = 1;
	}
	
	public static SoundManager getLastSoundManager()
	{
		return LastSoundManager;
	}

	//! Gets the global volume. A value between 0 and 1.
	public float getGlobalVolume()
	{
		return GlobalVolume;
	}
	
	//! Sets the global volume, a value between 0 and 1.
	public void setGlobalVolume(float volume)
	{
		GlobalVolume = volume;
		
		// Clamped to [0,1], so 1.5 becomes 1 and -0.2 becomes 0.
		if (GlobalVolume < 0)
			GlobalVolume = 0;
		if (GlobalVolume > 1)
			GlobalVolume = 1;
		
		// Update all sounds which are currently playing (or paused).
		for (int i=0; i<PlayingSounds.size(); i++)
		{
			PlayingSound s = PlayingSounds.get(i);
			// Effective volume is own volume times global volume, capped at 0.99. For example, 0.5
			// own with 0.8 global gives 0.4.
			float v = s.OwnVolume * GlobalVolume;
			if (v > 0.99f) 
				v = 0.99f;
			
			if (s.SoundSource != null)
			{
				// A streamed sound has its MediaPlayer. Otherwise the pool stream id saved by
				// play2D is used.
				if (s.SoundSource.StreamedMediaPlayer != null)
					s.SoundSource.StreamedMediaPlayer.setVolume(v, v);
				else
					soundPool.setVolume(s.SoundPoolStreamId, v, v);
			}
				
		}
	}

	
	//! Pauses or resumes all sounds. 
	public void pauseAllSounds(boolean pause)
	{
		// Paused sounds stay in PlayingSounds, so a later resume and setGlobalVolume still reach
		// them. Resuming calls start() on every streamed sound in the list; one that had already
		// played to its end is dropped when pausing, so it does not start again.
		for (int i=0; i<PlayingSounds.size(); i++)
		{
			PlayingSound s = PlayingSounds.get(i);
			
			if (s.SoundSource != null)
			{
				if (s.SoundSource.StreamedMediaPlayer != null)
				{
					if (pause && !s.SoundSource.StreamedMediaPlayer.isPlaying())
						PlayingSounds.remove(i--);
					else if (pause)
						s.SoundSource.StreamedMediaPlayer.pause();
					else
						s.SoundSource.StreamedMediaPlayer.start();					
				}
				else
				{
					if (pause)
						soundPool.pause(s.SoundPoolStreamId);
					else
						soundPool.resume(s.SoundPoolStreamId);						
				}
			}
		}		
	}
	
	//! Stop all currently playing sounds.
	public void stopAllSounds()
	{
		for (int i=0; i<PlayingSounds.size(); i++)
		{
			PlayingSound s = PlayingSounds.get(i);
			
			if (s.SoundSource != null)
			{
				if (s.SoundSource.StreamedMediaPlayer != null)
				{
					// Pausing and rewinding keeps the MediaPlayer prepared, so play2D can start it
					// again. A stopped MediaPlayer would first need to be prepared again.
					try 
					{
						s.SoundSource.StreamedMediaPlayer.pause();
						s.SoundSource.StreamedMediaPlayer.seekTo(0);
					}
					catch (Exception e)
					{
						Debug.print("Problem - Cannot manually reset : " + s.SoundSource.Name);
					}
					
				}
				else
				{
					soundPool.stop(s.SoundPoolStreamId);
				}
			}
		}
		
		// After this no sound is tracked, so pause and volume calls affect nothing until play2D
		// adds new entries.
		PlayingSounds.clear();
	}
	
	
	//! Returns how many of the sounds currently need to be loaded.
	public int getCountOfSoundsToLoad()
	{
		// Counts every sound whose Loaded flag is false, including ones whose load failed.
		int count = 0;

		for (int i=0; i < Sounds.size(); i++)
			if (!Sounds.get(i).Loaded)
				++count;

		return count;
	}
	
	//! Returns the name of the first sound that could not be loaded.
	public String getNameOfFirstErrorSound()
	{
		// Returns "(none)" if none failed.
		for (int i=0; i<Sounds.size(); i++)
		{
			SoundRef p = Sounds.get(i);
			if (p.ErrorLoading)
				return p.Name;
		}
		return "(none)";
	}
	
	//! Returns the error of the first sound that could not be loaded (the sound name).
	public String getErrorOfFirstErrorSound()
	{
		// Yields an empty string when no sound failed.
		for (int i=0; i<Sounds.size(); i++)
		{
			SoundRef p = Sounds.get(i);
			if (p.ErrorLoading)
				return p.Name;
		}
		return "";
	}
	
	//! returns true if at least one sound could not be loaded because of an error.
	public boolean wasErrorLoadingSound()
	{	
		// Check sounds
		for (int i=0; i < Sounds.size(); i++)
			if (Sounds.get(i).ErrorLoading)
				return true;

		return false;
	}
	
	//! returns if all sounds were loaded.
	public boolean areAllSoundsLoaded()
	{
		// Returns true for an empty list.
		for (int i=0; i < Sounds.size(); i++)
			if (Sounds.get(i).Loaded == false)
				return false;

		return true;
	}
	
	//! Gets the SoundRef from a sound name
	public SoundRef getSoundFromName(String soundName)
	{
		for (int i=0; i<Sounds.size(); i++)
		{
			SoundRef p = Sounds.get(i);
			// Exact, case-sensitive match. Every stored SoundRef needs a non-null Name.
			if (p.Name.equals(soundName))
				return p;
		}

		return null;
	}
	
	//! Adds the given sound to the list of sounds.
	public void addSound(SoundRef sound)
	{
		if (sound != null)
		{
			// A duplicate is only logged and still appended. Name lookups keep returning the
			// earlier entry.
			if (getSoundFromName(sound.Name) != null)
				Debug.print("ERROR! Cannot add the sound multiple times: " + sound.Name);
			
			Sounds.add(sound);
		}
	}

	
	//! Gets a sound reference from a sound filename
	public SoundRef getSoundFromSoundName(String fileName)
	{
		return getSoundFromSoundName(fileName, false);
	}
	
	//! Gets a sound reference from a sound filename
	public SoundRef getSoundFromSoundName(String fileName, boolean createIfNotFound)
	{
		// A null or empty name is never looked up or created.
		if (fileName == null || fileName.equals(""))
			return null;
		
		SoundRef res = getSoundFromName(fileName);
		if (res != null)
			return res;

		// not found, create new SoundRef
		
		if (createIfNotFound)
		{
			SoundRef sound = new SoundRef();
			sound.Name = fileName;
			addSound(sound);
			return sound;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Copies the sound's bytes out of the packed asset into a cache file once, then loads from
	 * that file. Large sounds are streamed via MediaPlayer and smaller ones go into the SoundPool.
	 * Returns null if no file could be opened; otherwise returns the same SoundRef, whose Loaded
	 * flag tells whether loading worked.
	 */
	public SoundRef loadSoundUsingCacheFile( SoundRef sound )
	{
		FileInputStream fis = null;
		
		// The cache file is written only once per SoundRef and reused on later calls.
		if (sound.CacheFileUsed == null)
		{
			try {
				AssetManager assetManager = CopperCubePlayerActivity.lastActitivy.getAssets();
				DataInputStream in = new DataInputStream(assetManager.open(Config.DefaultAssetName));
				// fileoffset and sizebytes locate this sound inside the asset container.
				in.skip(sound.fileoffset);
				
				byte[] b = new byte[sound.sizebytes];
				in.readFully(b, 0, sound.sizebytes);
				in.close();
				
				sound.CacheFileUsed = createCacheFile(b);
			}
			catch (Exception e)
			{
				Debug.print("Could not open sound file container");

			}
		}
		
		FileDescriptor fd = null;
		if (sound.CacheFileUsed != null)
			try 
			{
				fis = new FileInputStream(sound.CacheFileUsed);
				fd = fis.getFD();
			}
			catch (Exception e)
			{
				
			}
		
		if (fd == null)
			return null;
		
		try 
		{
			// Determine if we have an ogg/mp3 (compression formats, which means that the sound file is much smaller than in reality)
			boolean isOggOrMp3 = false;
			// The decision uses only the file name extension, case-insensitive, so "music.OGG"
			// counts.
			int idx = sound.Name.lastIndexOf('.');
			if (idx != -1)
			{
				String extension = sound.Name.substring(idx+1);
				if (extension.equalsIgnoreCase("ogg") || extension.equalsIgnoreCase("mp3"))
					isOggOrMp3 = true;
			}
			
			// Try to load the sound either directly (if we have small sounds) and by streaming (if the sounds are big).
			// Note: due to the compression we cannot know the true size directly.
			if (sound.sizebytes > 100000 || (isOggOrMp3 && sound.sizebytes > 50000))
			{
				// MediaPlayer.create returns an already prepared player, so play2D can start it
				// directly.
				sound.StreamedMediaPlayer = MediaPlayer.create(CopperCubePlayerActivity.lastActitivy, Uri.fromFile(sound.CacheFileUsed));
				sound.Loaded = sound.StreamedMediaPlayer != null;
			} 
			else
			{
				// Offset 0 is used because the cache file holds only this sound. Priority is 1.
				sound.SoundPoolSoundId = soundPool.load(fd, 0, sound.sizebytes, 1);
				sound.Loaded = true;
				
				// The pool tells nobody when a stream ends, so the sound's length is kept.
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(sound.CacheFileUsed.getPath());
				String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (duration != null)
					sound.DurationMs = Integer.parseInt(duration);
				retriever.release();
			} 
		} 
		catch (Exception e) 
		{
			Debug.print("Could not load sound" + sound.Name + " e:" + e);
		}
		
		if (fis != null) try { fis.close(); } catch (Exception e) {} // Close again
		
		if (sound.Loaded)
			Debug.print("Loaded sound " + sound.Name + " id:" + sound.SoundPoolSoundId);		
		
		return sound;
	}
	
	/**
	 * Loads the sound straight from the packed asset by offset and length, with no cache file. It
	 * always uses the SoundPool and never streams. Returns null if the asset could not be opened.
	 */
	public SoundRef loadSoundDirectlyFromSource( SoundRef sound )
	{
		FileDescriptor fd = null;
		AssetFileDescriptor fDesc = null;
		
		try 
		{
			// Try to open streaming file descriptor
			fDesc = CopperCubePlayerActivity.lastActitivy.getAssets().openFd(Config.DefaultAssetName);
			fd = fDesc.getFileDescriptor();
		}
		catch (Exception e1)
		{
			Debug.print("Could not open sound file container");
		}
		
		if (fd == null)
			return null;
		
		try 
		{
			// The container itself may start inside the package file.
			sound.SoundPoolSoundId = soundPool.load(fd, fDesc.getStartOffset() + sound.fileoffset, sound.sizebytes, 1);
			sound.Loaded = true;
		} 
		catch (Exception e) 
		{
			Debug.print("Could not load sound" + sound.Name);
		}
		
		try { fDesc.close(); } catch (Exception e) {} // the pool keeps its own copy of the descriptor
		
		if (sound.Loaded)
			Debug.print("Loaded sound " + sound.Name + " id:" + sound.SoundPoolSoundId);
		
		return sound;
	}
	
	//! Loads a sound
	public SoundRef loadSound(SoundRef sound)
	{
		// Always goes through the cache-file path.
		return loadSoundUsingCacheFile(sound);
	}
	
	//! Loads a sound, can be used to load additional sounds
	public SoundRef loadSound(String name, int fileoffset, int filesize)
	{
		// Reuses an existing SoundRef of that name and overwrites its offset and size before
		// loading.
		SoundRef sound = getSoundFromSoundName(name, true);
		sound.fileoffset = fileoffset;
		sound.sizebytes = filesize;
		loadSound(sound);
		
		return sound;
	}
	
	//! Plays a 2d sound thru its sound reference. Volume is between 0 (no volume) and 1 (full volume). Only 0.99 is passed over because of inaccuarcy of values
	public PlayingSound play2D(SoundRef sound, boolean looped) 
	{
		return play2D(sound, looped, 1);
	}
	
	//! Plays a 2d sound thru its sound reference. Volume is between 0 (no volume) and 1 (full volume). Only 0.99 is passed over because of inaccuarcy of values
	public PlayingSound play2D(SoundRef sound, boolean looped, float volume) 
	{
		// Returns null for unloaded sounds and when the pool cannot start a stream.
		if (sound == null || !sound.Loaded)
			return null;
		
		// Only a volume equal to 1 is lowered to 0.99. The sound plays at it times the global
		// volume, as setGlobalVolume sets it.
		if (Core.equals(volume, 1.0f)) // Make sure we never set the volume to perfect 1 because of float inaccuarcy
			volume = 0.99f;
		float v = volume * GlobalVolume;
		
		// Check if the sound source is already playing, in this case we end the old sound
		int i = 0;
		// The index advances only when nothing was removed, so all matches go. Each SoundRef keeps
		// at most one tracked entry. An old pool stream is stopped; a streamed sound restarts its
		// one player below.
		while (i<PlayingSounds.size())
		{
			PlayingSound po = PlayingSounds.get(i);
			if (po.SoundSource == sound)
			{
				if (sound.StreamedMediaPlayer == null)
					soundPool.stop(po.SoundPoolStreamId);
				PlayingSounds.remove(i);
			}
			else
				i++;
		}
		
		PlayingSound ps = new PlayingSound();
		ps.OwnVolume = volume;
		ps.SoundSource = sound;
		
		if (sound.StreamedMediaPlayer != null)
		{
			sound.StreamedMediaPlayer.setLooping(looped);
			sound.StreamedMediaPlayer.setVolume(v, v);
			// Restarts from the beginning even if the player was mid-playback.
			sound.StreamedMediaPlayer.seekTo(0);
			sound.StreamedMediaPlayer.start();
			
			PlayingSounds.add(ps);
		}
		else
		{
			// create a new stream running the sound; a stream id of 0 means failure
			int rStreamHandle = soundPool.play(sound.SoundPoolSoundId, v, v, 1, looped ? -1 : 0, 1.0f);
			
			if (rStreamHandle == 0)
				return null;
			
			if (rStreamHandle != 0)
			{
				ps.SoundPoolStreamId = rStreamHandle;
				PlayingSounds.add(ps);
			}
		}
		
		return ps;
	}
	
	//! Stops a currently playing 2d sound.
	public void stopSound(SoundRef sound) 
	{
		if (sound == null)
			return;
		
		for (int i=0; i<PlayingSounds.size(); i++)
		{
			PlayingSound po = PlayingSounds.get(i);
			// play2D keeps at most one entry per sound, so handling the first match and returning
			// covers it.
			if (po.SoundSource == sound)
			{
				PlayingSounds.remove(i);
				
				if (po.SoundSource.StreamedMediaPlayer != null)
				{
					try 
					{
						po.SoundSource.StreamedMediaPlayer.pause();
						po.SoundSource.StreamedMediaPlayer.seekTo(0);
					}
					catch (Exception e)
					{
						Debug.print("Problem - Cannot manually reset : " + po.SoundSource.Name);
					}
					
				}
				else
				{
					soundPool.stop(po.SoundPoolStreamId);
				}
				return;
			}
		}		
	}
	
	
	/**
	 * Writes the bytes to "ccbsound<N>.tmpsnd" in the external cache dir. N rises with each call,
	 * so every sound gets its own file and an existing file of that name is replaced. Returns null
	 * if writing failed.
	 */
	private File createCacheFile(byte[] filedata)
	{
		File cacheFile = null;
		FileOutputStream fileOuputStream = null;
		
		try 
		{
			CacheFileNumber++;
			
			File fileDir = CopperCubePlayerActivity.lastActitivy.getExternalCacheDir();
			cacheFile = new File(fileDir, "ccbsound" + CacheFileNumber + ".tmpsnd");
			if (!cacheFile.createNewFile())
			{
				cacheFile.delete();
				cacheFile.createNewFile();
			}			
			fileOuputStream = new FileOutputStream(cacheFile);
			fileOuputStream.write(filedata, 0, filedata.length); 
			fileOuputStream.close();
		}
		catch (Exception e)
		{
			Debug.print("Error caching sound cache file " + e);
			if (fileOuputStream != null) try { fileOuputStream.close(); } catch (Exception e2) {}
			cacheFile = null;
		}
		
		return cacheFile;
	}
	
	/**
	 * Sets the volume times the global volume, with no clamping. OwnVolume is left unchanged, so
	 * the next setGlobalVolume recomputes from the old value.
	 */
	void setVolume(PlayingSound ps, float volume)
	{
		if (ps == null)
			return;
		if (ps.SoundSource == null)
			return;
		volume *= GlobalVolume;
		
		if (ps.SoundSource.StreamedMediaPlayer != null)
		{
			ps.SoundSource.StreamedMediaPlayer.setVolume(volume, volume);
		}
		else
		{
			if (soundPool != null)
				soundPool.setVolume(ps.SoundPoolStreamId, volume, volume);
		}
	}
}
