/*
 * Drives rendering at a fixed pace on its own thread: every frameIntervalMs it asks the GL surface
 * view to render, and it finishes the activity once the engine wants to quit. Setting state to
 * anything other than RUNNING ends the loop.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;
import android.view.SurfaceHolder;

class PaintThread extends Thread{
	
	private SurfaceHolder mSurfaceHolder;
	   
	public static final int RUNNING = 1;
	public static final int PAUSED = 2;
	
	private long frameIntervalMs = 33;
	   
	int state = RUNNING;
	  
	DisplayEngineBase gEngine;
	Activity theActivity;
	CopperCubeGLSurfaceView surfaceView;
	
	public PaintThread(SurfaceHolder surfaceHolder, DisplayEngineBase engine, Activity act, CopperCubeGLSurfaceView theSurfaceView) 
	{
		theActivity = act;
		surfaceView = theSurfaceView;
		mSurfaceHolder = surfaceHolder;
		gEngine = engine;
	};
   

	private void updateAndPaintGame()
	{
		try 
		{
			surfaceView.requestRender();
		}
		catch ( RuntimeException ex )
		{
			Debug.print("Error in update: " + ex);
		}
	}
		
	@Override
	public void run()
	{
		// Backdated by one interval so the first pass renders immediately.
		long lastDraw = System.nanoTime()/1000000 - frameIntervalMs;

		while (state == RUNNING) 
		{
			long curTime = System.nanoTime()/1000000;
			
			// wait until the frame interval has passed
			if  ( curTime < lastDraw + frameIntervalMs )
			{
				// sleep a bit if not running in emulator
				if (!Config.RunningInEmulator)
				{
					try 
					{
						// Sleeps 1 ms only while more than a quarter interval remains and
						// otherwise spins: at 33 ms, 13 ms left means a sleep, while 5 ms left
						// means a busy-wait, since 33 / 4 is 8.
						long t = (lastDraw + frameIntervalMs) - curTime;
						if (t > frameIntervalMs / 4)
							Thread.sleep(1);
					}				
	    			catch ( InterruptedException ex ) 
	    			{
	    			}
				}
				
				continue;
			}
			
			updateAndPaintGame();
			
			if (gEngine.wantsToQuit())
			{
				theActivity.finish();
				return;
			}
			
			lastDraw = curTime;
		}
	}

};
