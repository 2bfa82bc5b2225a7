/*
 * Counts frames and, once more than five seconds have passed, prints and stores the average frame
 * rate.
 */
package com.zenrotec.coppercubeplayer;

public class FpsCounter {
	private int frames = 0;
	private int lasttime;

	public static float lastFPS;
	public static String debugText = "";

	public FpsCounter ()
	{
		lasttime = FlaceTimer.getCurrentTimeMs();
	}

	public void onGraphicsFrame() {

		++frames;

		int curtime = FlaceTimer.getCurrentTimeMs();

		if (curtime - lasttime > 5000) {

			int diff = curtime - lasttime;

			// For example, 300 frames over 5010 ms gives about 59.9.
			float fps = (float)frames / (float)diff * 1000.0f;
			Debug.print("FPS: " + fps);

			lastFPS= fps;

			lasttime = curtime;
			frames = 0;


		}
	}

}
