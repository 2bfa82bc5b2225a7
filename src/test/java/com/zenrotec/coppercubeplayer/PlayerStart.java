package com.zenrotec.coppercubeplayer;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the player on the def.ccb named by -Dccb=PATH and runs -Dframes=N frames (100 by
 * default), standing in for GLSurfaceView's GL thread. What the player prints is its output.
 * Run it with: mvn -q test -Dtest=PlayerStart -Dccb=PATH
 */
public class PlayerStart extends PlayerTestBase
{
	@Test
	public void run() throws Exception
	{
		byte[] document = Files.readAllBytes(Paths.get(System.getProperty("ccb", "def.ccb")));
		start(document);
		frames(Integer.getInteger("frames", 100));
	}
}
