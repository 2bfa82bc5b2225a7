/*
 * Passes each scale factor that Android's ScaleGestureDetector reports to the surface view's
 * onScale, and returns true so the detector treats the event as handled.
 */
package com.zenrotec.coppercubeplayer;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	
	CopperCubeGLSurfaceView CCView;
	
	ScaleListener(CopperCubeGLSurfaceView view)
	{
		CCView = view;
	}
		
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	CCView.onScale(detector.getScaleFactor());
            return true;
        }
}
