/*
 * Holds process-wide settings as static fields. The mutable ones are assigned while the app runs,
 * for example by the activity from display metrics and the device name. The final flags are
 * compile-time constants.
 */
package com.zenrotec.coppercubeplayer;

public class Config
{
	public static float Runtime_FontScaleFactor = 1.0f;
	public static float Runtime_InputScaleFactor = 1.0f;
	public static int Runtime_LoadingBackgroundColor = 0xFF000000;
	/**
	 * May contain the placeholder $PROGRESS$, which updateLoadingText replaces with the current
	 * progress text.
	 */
	public static String Runtime_LoadingText = "";
	public static boolean Runtime_LowPrecisionSkinnedAnimation = true;

	public static String ApplicationTitle = "";

	public static String DefaultAssetName = "def.ccb";

	public static boolean Runtime_PreferredOrientationModeIsPortrait;

	public static final int PanoramaCubeSize = 100;

	public static boolean RunningInEmulator;

	public static boolean ShowFPSCounter = false; // show the frames-per-second counter


	public static final boolean DebugLogEnabled = false;


	public static final boolean SwallowAllCrashes =
			true;


	public static final boolean doProfiling =
	false
	;

	public static final boolean ShowCameraDebugTexts = false;
	public static final boolean isDebugCompilation = false;
}
