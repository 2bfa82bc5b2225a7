/*
 * A full-screen OpenGL ES 2.0 view that sends touch, key and pinch input to a DisplayEngineBase,
 * and ties surface events to the renderer, the engine's size and an optional paint thread. Each
 * touch pointer is reported as mouse down, move and up keyed by its pointer id, and a TreeSet of
 * active ids is shared with the engine. Pinch gestures reach the engine through onScale as
 * mouse-wheel steps. Touch and pinch handling end by asking the engine to redraw the next frame.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import java.util.TreeSet;

    class CopperCubeGLSurfaceView extends GLSurfaceView {

    	Activity activity;
    	private ScaleGestureDetector mScaleDetector;
    	/**
    	 * The same set object is handed to the engine in the constructor, so adds and removes here
    	 * are visible to it.
    	 */
    	protected TreeSet<Integer> pointerIdSet = new TreeSet<Integer>();
    	DisplayEngineBase displayEngine;
    	TextureManager textureManager;
    	SoundManager soundManager;
    	/**
    	 * Nothing in the constructor assigns this. The surface callbacks act on it only when it is
    	 * non-null.
    	 */
    	PaintThread thread;
        
        public CopperCubeGLSurfaceView(Context context, DisplayEngineBase displEngine, TextureManager textureManager, SoundManager sm, Activity act) {
            super(context);
            setKeepScreenOn(true);
            this.displayEngine = displEngine;
            this.soundManager = sm;
            this.activity = act;
            displayEngine.PointerIdSet = pointerIdSet;
            
      

            // These EGL settings must come before setRenderer, which GLSurfaceView allows to be
            // called only once.
            setEGLContextClientVersion(2); //opengl ES2.0
            setEGLConfigChooser(true);		 
			// The renderer is attached to the engine first, because the next line passes the
			// engine's renderer on to GLSurfaceView. The real surface size reaches the engine
			// later through surfaceChanged.
			displEngine.setRenderer(new RendererOpenGLES2( displEngine, 320, 200, textureManager ));
			setRenderer( (Renderer) displayEngine.getRenderer());
                                    
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            this.getHolder().addCallback(this);
            setFocusable(true); 
            setFocusableInTouchMode(true); 
          
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        }
        
        // the scale detector is queried, but pinch gestures never suppress touch input
        private boolean isMultiTouchMouseWheelSimulationInprocess() {
        	if (mScaleDetector != null)
        	{
        		mScaleDetector.isInProgress();
        	}
        	return false;
		}



        /**
         * Every event goes to the scale detector first and is then sorted by masked action. The
         * action index identifies the pointer that changed, which matters for the down and
         * pointer-up cases.
         */
        @Override 
        public boolean onTouchEvent(MotionEvent ev) {

        	if (mScaleDetector != null)        		
        		mScaleDetector.onTouchEvent(ev);

			int action = ev.getActionMasked();
			final int pointerIndex = ev.getActionIndex();
			final int pointerId = ev.getPointerId(pointerIndex);
			float xPos;
			float yPos;

            switch(action)
            {
                case MotionEvent.ACTION_DOWN: {
	            // On the first finger down, index 0 is the only pointer. The button argument is
	            // always 0.
	            xPos = ev.getX(0);
	            yPos = ev.getY(0);

            	pointerIdSet.add(pointerId);
                if (displayEngine != null) 
                    displayEngine.onMouseDown((int)xPos, (int)yPos, 0, pointerId);                
                } break;
                // A move event carries every active pointer, so each one is reported and re-added
                // to the set. Adding an id that is already present leaves the TreeSet unchanged.
                case MotionEvent.ACTION_MOVE: {	
            	if (displayEngine != null)
                {
            		if (!isMultiTouchMouseWheelSimulationInprocess())
            		{
	            		int pointerCount = ev.getPointerCount();
	            		for (int i = 0; i < pointerCount; i++)
	            	    {
	            	        int id = ev.getPointerId(i);
	            	        pointerIdSet.add(id);

	            	        xPos = ev.getX(i);
	            	        yPos = ev.getY(i);
	            	        displayEngine.onMouseMove((int)xPos, (int)yPos, id);
	            	    }
            		}
                }
                 } break;
                // A second or later finger. Its position comes from the action index, not index 0.
                case MotionEvent.ACTION_POINTER_DOWN: {
                if (!isMultiTouchMouseWheelSimulationInprocess())
        		{
        			 xPos = ev.getX(pointerIndex);
	                 yPos = ev.getY(pointerIndex);
	                 pointerIdSet.add(pointerId);
	                 if (displayEngine != null)
	                 {
	                	 displayEngine.onMouseDown((int)xPos, (int)yPos, 0, pointerId);
	                 }
        		}
                } break;
                // The lifted pointer leaves the set before the engine is told. The last argument
                // is false here and true in the ACTION_UP and ACTION_CANCEL case.
                case MotionEvent.ACTION_POINTER_UP: {
                	if (!isMultiTouchMouseWheelSimulationInprocess())
            		{
                		xPos = ev.getX(pointerIndex);
		                yPos = ev.getY(pointerIndex);
		                pointerIdSet.remove(pointerId);
		                if (displayEngine != null)
		                {
		                	displayEngine.onMouseUp((int)xPos, (int)yPos, 0, pointerId, false);
		                }
            		}                
                } break;
                // When the last finger lifts or the gesture is cancelled, every pointer still in
                // the event is removed and released, so no id lingers in the set.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                //remove all Pointers
	            	int pointerCount = ev.getPointerCount();  
	            	for(int i = 0; i < pointerCount; i++) {  
	            		int id = ev.getPointerId(i);
		                pointerIdSet.remove(id);
		                xPos = ev.getX(i);
		                yPos = ev.getY(i);
		 
		                if (displayEngine != null) 
                        	displayEngine.onMouseUp((int)xPos, (int)yPos, 0, id, true);
	            	} 				
                } break;
            }

           
            if (displayEngine != null) displayEngine.forceRedrawNextFrame();
            // Returning true consumes the event, which Android needs after ACTION_DOWN to keep
            // delivering the rest of the gesture.
            return true; 
        }

        @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        	// With no engine, or for keys other than menu and the arrows, false lets the default
        	// key handling run.
        	if (displayEngine == null)
        		return false;
        	
        	// the menu key is passed on as key code 93, the arrow keys as key codes 37 to 40
        	switch(keyCode)
        	{
        	case KeyEvent.KEYCODE_MENU:
        		displayEngine.onKeyDown(']');
        		return true;
        
			case KeyEvent.KEYCODE_DPAD_UP: 
				displayEngine.onKeyDown('&');
				return true;
        		
			case KeyEvent.KEYCODE_DPAD_DOWN:
				displayEngine.onKeyDown('(');
				return true;
				
			case KeyEvent.KEYCODE_DPAD_LEFT:
				displayEngine.onKeyDown('%');
				return true;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				displayEngine.onKeyDown('\'');
				return true;		        
        	}
			return false;
        }
        
        @Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
        
        	if (displayEngine == null)
        		return false;

        	// the arrow keys are passed on as in onKeyDown
        	switch(keyCode)
        	{
			case KeyEvent.KEYCODE_DPAD_UP:
				displayEngine.onKeyUp('&');
				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				displayEngine.onKeyUp('(');
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				displayEngine.onKeyUp('%');
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				displayEngine.onKeyUp('\'');
				return true;

        		// Key up for the menu key is passed on as ']', matching onKeyDown.
        		case KeyEvent.KEYCODE_MENU:
        		{
					if (displayEngine != null)
					{
						displayEngine.onKeyUp(']');
						return true;
        			}
        		}
        	}
        	return false;
        }
        
        
        
        
        /**
         * Any pinch step becomes a single wheel notch. A factor below 1 gives -1, otherwise +1;
         * for example, 0.95 gives -1 and 1.0 gives +1.
         */
        public void onScale( float scaleFactor)
        {
        	if (displayEngine != null) 
            {
                displayEngine.onMouseWheel(scaleFactor < 1.0f?-1:1);
                displayEngine.forceRedrawNextFrame();
            }
        }
        
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    		super.surfaceChanged(holder, format, w, h);
    		// The engine gets the real surface width and height after GLSurfaceView has handled
    		// the change.
    		if (displayEngine != null) displayEngine.updateSize(w, h);
    	}
        
        /**
         * The renderer is told first. Then, if a paint thread exists, its state is set to 2 and
         * this blocks until the thread ends, retrying the join after an interrupt. Sounds stop
         * only once the join succeeds.
         */
        @Override
		public void surfaceDestroyed(SurfaceHolder holder) 
        {   
          super.surfaceDestroyed(holder);
          if (displayEngine != null && displayEngine.getRenderer() != null)
        	  displayEngine.getRenderer().surfaceDestroyed();
          
          if (thread != null)
          {
        	  boolean retry = true;
        	  thread.state = 2;
	          while (retry) {
	                try {
	                	thread.join();
	                  retry = false;
	                	if (soundManager != null)
	                	{
	                		 soundManager.stopAllSounds();
	                	}
	                } catch (InterruptedException e) {
	              }
	          }
          }
        }


        @Override
		public void surfaceCreated(SurfaceHolder holder) {
        	super.surfaceCreated(holder);
        	if (thread != null)
        	{
	        	// A finished Java Thread cannot be started again, so a thread left in state 2 by
	        	// surfaceDestroyed is replaced by a new PaintThread.
	        	if (thread.state == 2)
	        	{
	        		thread = new PaintThread(getHolder(), displayEngine, activity, this);
	        		thread.start();
	        	}else 
	        		thread.start();
        	}
			
		}
    }
