/*
 * The launcher activity reads the runtime configuration, fixes the orientation and full-screen
 * mode, and creates the sound, texture and mesh managers and the display engine. It then shows a
 * CopperCubeGLSurfaceView bound to them. A progress dialog stays up during loading; other threads
 * update it through updateLoadingText and close it through hideLoadingDialog. Lifecycle callbacks
 * pause and resume sounds and the GL view, and leaving the activity hides the dialog. The latest
 * instance is kept in a static field, which the out-of-memory dialog uses as its context.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class CopperCubePlayerActivity extends Activity {
	
	private static boolean shownOutOfMemoryError = false;
	
	
	private SoundManager SM;
	private TextureManager TM;
	private MeshCache MC;
	private DisplayEngine DE;
	private GLSurfaceView mGLView;
	public static CopperCubePlayerActivity lastActitivy;
	private Dialog CurrentLoadingDialog;


	public CopperCubePlayerActivity() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Debug.print("CCB-EVENT - On Create"); 
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Fonts scale with scaledDensity. Input is scaled by the inverse of density, for example
		// 0.5 on a density of 2.0.
		Config.Runtime_FontScaleFactor = metrics.scaledDensity;
		Config.Runtime_InputScaleFactor = 1.0f / metrics.density;

		// only read the runtime configuration here
		FlaceLoader dummyLoader = new FlaceLoader(null, null,null,null);
		// This runs before the orientation check below, so any value it writes to Config is in
		// place there.
		dummyLoader.quicklyOnlyReadAndroidConfig(this);

		if (Config.Runtime_PreferredOrientationModeIsPortrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // requestWindowFeature must come before setContentView, which is called at the end of this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        this.lastActitivy = this;

		Config.RunningInEmulator = "generic".equals(Build.DEVICE);

        if (SM == null) SM = new SoundManager();
        if (TM == null) TM = new TextureManager();
        if (MC == null) MC = new MeshCache();
        
        // The loading dialog is created only together with a new engine, and it stays up until
        // hideLoadingDialog dismisses it.
        if (DE == null) 
        {
        	   // Loading dialog        
            CurrentLoadingDialog = 				
				    new ProgressDialog(this);
            
            
            ((ProgressDialog)CurrentLoadingDialog).setMessage("Loading...");
            ((ProgressDialog)CurrentLoadingDialog).setIndeterminate(true);

            CurrentLoadingDialog.setCancelable(false);
            CurrentLoadingDialog.show();
            	

        	Display display = getWindowManager().getDefaultDisplay(); 
        	// The display's full width and height are the engine's starting size. surfaceChanged
        	// reports the actual surface size afterwards.
        	DE = new DisplayEngine(display.getWidth(), display.getHeight(), TM, SM, MC);
        }
        mGLView = new CopperCubeGLSurfaceView(this, DE, TM, SM, this);   
        setContentView(mGLView);
    }
	
	public void showOutOfMemoryDialog()
	{
		// only show the message once per app session
		if (shownOutOfMemoryError)
			return;
		
		shownOutOfMemoryError = true;
		
		// Dialogs must be built on the UI thread, so this method can be called from any thread.
		// lastActitivy supplies the context.
		runOnUiThread(new Runnable(){
	        public void run(){
	    		
	        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(lastActitivy);
				 
				alertDialogBuilder.setMessage(
						"Warning: There is not enough memory available on this device for this app."
						);
				alertDialogBuilder.setTitle(Config.ApplicationTitle);
				alertDialogBuilder.setPositiveButton("OK",null);
				alertDialogBuilder.setCancelable(true);
				
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
										 
				// show it
				alertDialog.show();
	    			
	    		
	    		
	        }
	    }); 
	}
	
	public void hideLoadingDialog()
	{ 
		if (CurrentLoadingDialog != null)
		{
			CurrentLoadingDialog.dismiss();
			// Clearing the field makes repeat calls do nothing, and makes text updates already
			// posted to the UI thread skip the dialog.
			CurrentLoadingDialog = null;
		}		
	}
	

	public void updateLoadingText(final boolean success, final String text)
	{
		// The outer check runs on the caller's thread. The check inside run repeats it on the UI
		// thread, because the dialog may have been hidden in between.
		if (CurrentLoadingDialog != null && CurrentLoadingDialog instanceof ProgressDialog)
		{
	        runOnUiThread(new Runnable(){
	            public void run(){
	        
	        		if (CurrentLoadingDialog != null)
	        		{
	        			String loadingText = "";
		        		// The ten characters of $PROGRESS$ are replaced by text; for example,
		        		// "Loading $PROGRESS$" with "40%" gives "Loading 40%". Without the
		        		// placeholder, loadingText stays empty.
		        		int progressStringStart = Config.Runtime_LoadingText.indexOf("$PROGRESS$");
		        		if (progressStringStart != -1)
		        			loadingText = Config.Runtime_LoadingText.substring(0, progressStringStart) + text + Config.Runtime_LoadingText.substring(progressStringStart+10);
		        		((ProgressDialog)CurrentLoadingDialog). setMessage(loadingText);
	        		}
	            }
	        }); 
		}
	}
	 
	@Override protected void onStop()
	{ 
		Debug.print("CCB-EVENT - On Stop"); 
		hideLoadingDialog();
		super.onStop();

	}

	
	@Override
	protected void onDestroy() 
	{
		 if (SM != null)
			 SM.stopAllSounds();
		  super.onDestroy();
	}
	
	protected void onPause() 
	{
		Debug.print("CCB-EVENT - On Pause"); 
		hideLoadingDialog();
	    super.onPause();
	    if (SM != null)
	    	SM.pauseAllSounds(true);
	    // GLSurfaceView needs onPause from the activity's onPause to pause its rendering thread.
	    // Sounds are paused just before.
	    mGLView.onPause();
	}

	@Override
	protected void onResume() {
		Debug.print("CCB-EVENT - On Resume"); 
	    super.onResume();
	    if (SM != null)
	    	SM.pauseAllSounds(false);
	    // A redraw is forced so a frame is drawn right after resuming, and the GL view resumes
	    // last.
	    if (DE != null)
	    	DE.forceRedrawNextFrame();
	    mGLView.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Debug.print("CCB-EVENT - Configuration changed!"); 
		// ignore orientation change because we either lock this activity to portrait or landscape
		super.onConfigurationChanged(newConfig);
	}
}
