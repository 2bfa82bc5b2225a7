package com.zenrotec.coppercubeplayer;

public class FlaceTimer {

	public static int StaticTime;
	public static int VirtualTimerStopCounter;
	public static int LastVirtualTime;
	public static int StartRealTime;

	//! Returns the real time in milliseconds.
	public static int getCurrentTimeMs() {
		// nanoTime has an arbitrary origin and the int cast wraps, so only differences are
		// meaningful.
		return (int)( (System.nanoTime()) / 1000000);
	}

	public static boolean isStopped(){
		return VirtualTimerStopCounter != 0;
	}

//! Returns the virtual time
	public static int getTime() {
		// Advances only when tick() updates StaticTime, so it is constant within a frame.
		if (isStopped())
			return LastVirtualTime;
		else
			return LastVirtualTime + (StaticTime - StartRealTime);
	}

	public static void tick() {
		StaticTime = getCurrentTimeMs();
	}

//! Sets the virtual time
	public static void  setTime(int time){
		StaticTime = StartRealTime = getCurrentTimeMs();
		LastVirtualTime = time;
	}

//! Stops the virtual timer.
	public static void stopTimer() {
		if (!isStopped())
			LastVirtualTime = getTime();

		// Stops nest: two stops leave -2, and one start still leaves the timer stopped.
		--VirtualTimerStopCounter;
	}

	//! Starts the virtual timer.
	public static void startTimer() {
		++VirtualTimerStopCounter;
		// Rebasing the real start time keeps the paused interval out of the virtual time.
		if (!isStopped())
			setTime(LastVirtualTime);
	}

	public static void initVirtualTimer() {
		StaticTime = StartRealTime = getCurrentTimeMs();
	}
}
