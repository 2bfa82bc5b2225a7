package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/**
 * Textures of a level, looked up by their reference string. Entries are only ever appended.
 */
public class TextureManager 
{
	// Textures used in this level.
	private ArrayList<FlaceTexture> Textures = new ArrayList<FlaceTexture>(); 

	public int getTextureCount()
	{
		return Textures.size();
	}
	
	public FlaceTexture getTextureByIndex(int idx)
	{
		return Textures.get(idx);
	}
	
	//! Returns how many textures currently need to be loaded.
	public int getCountOfTexturesToLoad()
	{
		int count = 0;

		for (int i=0; i < Textures.size(); i++)
			if (Textures.get(i).Loaded == false)
				++count;

		return count;
	}

	//! Returns the error of the first texture that could not be loaded.
	public String getErrorOfFirstErrorTexture()
	{
		// Returns an empty string when none failed.
		for (int i=0; i<Textures.size(); i++)
		{
			FlaceTexture t = Textures.get(i);
			if (t.ErrorLoading)
				return t.ErrorString;
		}
		return ("");
	}
	
	//! Returns the name of the first texture that could not be loaded.
	public String getNameOfFirstErrorTexture()
	{
		// Returns "(none)" when no texture failed.
		for (int i=0; i<Textures.size(); i++)
		{
			FlaceTexture t = Textures.get(i);
			if (t.ErrorLoading)
				return t.Name;
		}
		return "(none)";
	}

	//! returns if at least one texture could not be loaded because of an error.
	public boolean wasErrorLoadingTexture()
	{		
		// Check textures
		for (int i=0; i < Textures.size(); i++)
			if (Textures.get(i).ErrorLoading)
				return true;

		return false;
	}

	//! returns if all textures were loaded.
	public boolean areAllTexturesLoaded()
	{
		// Returns true when the list is empty.
		for (int i=0; i < Textures.size(); i++)
			if (Textures.get(i).Loaded == false)
				return false;

		return true;
	}

	
	//! Searches a texture by a texture reference string, for example d:\bilder\apple.jpg
	public FlaceTexture getTextureFromName(String textureRef)
	{
		for (int i=0; i<Textures.size(); i++)
		{
			FlaceTexture t = Textures.get(i);
			// Exact, case-sensitive comparison of the whole reference string.
			if (t.Name.equals(textureRef))
				return t;
		}
		return null;
	}
	
	
	//! Adds a texture to the texture list
	public void addTexture(FlaceTexture texture)
	{
		if (texture != null)
		{
			// A duplicate is logged but still appended. Name lookups keep returning the earlier
			// one.
			if (getTextureFromName(texture.Name) != null)
				Debug.print("ERROR! Cannot add the texture multiple times: " + texture.Name);
			
			Textures.add(texture);
		}
	}
	
	//! Gets the texture object from a texture reference (like c:\textures\apple.jpg)
	public FlaceTexture getTextureFromTextureReference(String textureRef, boolean createIfNotFound)
	{
		// Null or empty references are never looked up or created.
		if (textureRef == null || textureRef.equals(""))
			return null;
		
		// Search existing ones
		FlaceTexture res = getTextureFromName(textureRef);
		if (res != null)
			return res;

		// not found, create new texture
		
		if (createIfNotFound)
		{			
			FlaceTexture texture = new FlaceTexture();
			texture.Name = textureRef;
			addTexture(texture);
			return texture;
		}
		else
		{
			return null;
		}
	}

}
