package com.zenrotec.coppercubeplayer;

/**
 * Scene node that draws nothing and plays TheSound according to PlayMode. For 3D playback, volume
 * follows the distance to the active camera.
 */
public class Flace3DSoundSceneNode extends SceneNode
{
    //! play mode for this sound
	
    private static final int EPM_NOTHING=0;     //!< sound node does nothing, is just there to hold parameters
    private static final int EPM_RANDOM=1;      //!< a time interval is spend in silence, then the sound is played
    private static final int EPM_LOOPING=2;     //!< sound is played looped restarting the sound when done
    private static final int EPM_ONCE=3;        //!< sound is played only one time
    
	public Flace3DSoundSceneNode(SoundManager soundManager)
	{
        TheSoundManager=soundManager;
	}
	
	@Override
	public void OnRegisterSceneNode(SceneManager manager)
	{
		 if(Visible)
	        {
	            super.OnRegisterSceneNode(manager);
	        }
	}

	@Override
	public Box3dF getBoundingBox()
	{
		return Box;
	}

	@Override
	public void render(Renderer rend)
	{
	}

	@Override
	public String getTypeAsString()
	{
		return "sound";
	}

	@Override
	public SceneNode createClone(SceneNode newParent, int oldNodeId, int newNodeId)
	{
		Flace3DSoundSceneNode s=new Flace3DSoundSceneNode(TheSoundManager);
		cloneMembers(s, newParent,oldNodeId, newNodeId);
		// The box is copied only when present; otherwise the clone keeps a null box.
		if (Box!=null) s.Box=Box.clone();
		s.Volume=Volume;
		s.TheSound=TheSound;
		s.PlayMode=PlayMode;
		s.DeleteWhenFinished=DeleteWhenFinished;
		s.PlayAs2D=PlayAs2D;
		s.RollOffFactor=RollOffFactor;
		s.MinDistance=MinDistance;
		s.MaxDistance=MaxDistance;
		s.MinTimeInterval=MinTimeInterval;
		s.MaxTimeInterval=MaxTimeInterval;
		return s;
	}

    public Box3dF Box;
    //! play this sound at this volume: [0;1] 0=mute, 1=full
    public float Volume;   
    //! the SoundEngine that has the sound to play
    public SoundManager TheSoundManager;
    //! the sound to play
    public SoundRef TheSound;
    //! should sound be played just once, looping, or with random intervals
    public int PlayMode;  
    //! should this scene node be deleted after the sound finished
    public boolean DeleteWhenFinished; 
    //! should the sound be played without distance culling or adoption to 3d space?
    public boolean PlayAs2D;   //!< all 3d settings for the sound will be ignored
    //! the sounds rolloff factor
    private float RollOffFactor=1.0f;
    //! the sounds MinDistance when playing as 3d sound
    public float MinDistance;
    //! the sounds MaxDistance when playing as 3d sound
    public float MaxDistance;
    //! the minimum time interval of how often this sound should be played (in ms)
    public int MinTimeInterval;
    //! the maximum time interval of how often this sound should be played (in ms)
    public int MaxTimeInterval;

    private PlayingSound ThePlayingSound;
    private int SoundStartTime;
    private boolean SoundPlayCompleted;
    private int TimeMsDelayFinished;
    private int PlayedCount;
	
	/**
	 * Returns an angle in degrees from 0 up to 360. The axis cases are handled first because y1
	 * would be 0 inside atan. For example, (1,0) gives 0 and (0,1) gives 270.
	 */
	private float get2DAngle(float x, float y)
	{
	    if(y == 0) // special cases
	        return (x < 0) ? 180f : 0f;
	    else if(x == 0)
	        return (y < 0) ? 90f : 270f;

	    double distance = Math.sqrt(x * x + y * y);
	    float y1 = (float)(y / distance);

	    double inRadian = Math.atan((Math.sqrt((1.0 - y1 * y1)) / y1));

	    float in2DAngle = (float)inRadian * Core.RADTODEG; // Normalize [0 - 90]

	    if(x > 0 && y > 0)
	        return 270 + in2DAngle;
	    else if(x > 0 && y < 0)
	        return 90 + in2DAngle;

	    else if (x < 0 && y < 0)
	        return 90 - in2DAngle;
	    else if (x < 0 && y > 0)
	        return 270 - in2DAngle;

	    return in2DAngle;

	}
	
	private float normalizeAngle(float angleInDegrees)
	{
	    // Normalize given angle do be in range 0-360
	    return (float)((angleInDegrees % 360.0f) + 360.0) % 360.0f;
	}
	
	private float normalizeRelativeAngle(float angleInDegrees)
	{
	    // Maps an angle into the range -180 up to 180 for inputs above -1260. For example, 190
	    // gives -170.
	    return ((angleInDegrees + 1260f) % 360f) - 180f;
	}
	
	private void updateSoundFor3DSound(PlayingSound sound,Vect3dF pos, SceneManager manager)
	{
	       float cvol=Volume;
	       if (manager==null) return;
	       if (sound==null) return;
	       CameraSceneNode camera;
	       camera=manager.getActiveCamera();
	       if (camera==null) return;

	       Vect3dF camerapos=camera.getAbsolutePosition();

	       camera.getTarget().substract(camerapos).normalize();

	       // Inside MinDistance the volume stays as set. Beyond it, the volume is scaled by
	       // MinDistance over the distance past MinDistance and then clamped to Volume. For example,
	       // Volume 1, MinDistance 10 and distance 30 give 0.5.
	       float distance=camerapos.getDistanceTo(pos);
	       if (distance<MinDistance)
	       {
	    	   //keep the volume as it is
	       }
	       else
	       {
	    	   float maxDifference= MaxDistance-MinDistance;
	           distance=distance-MinDistance;
	           // If MaxDistance is not above MinDistance, the sound plays at Volume once past
	           // MinDistance.
	           if (maxDifference>0)
	           {
	               if (distance>maxDifference) distance=maxDifference;
	               //linear
	               if (distance!=0)
	            	   cvol=cvol*(MinDistance/distance);
	               else cvol=cvol*10;
	            	   
	               if (cvol>10) cvol=10;
	           }
	           else
	        	   cvol=10;
	       }
	       if (cvol>Volume) cvol=Volume; //never louder than the node's volume
	       TheSoundManager.setVolume(sound, cvol);
	}
	
	private void startSound(boolean looped)
	{
		// A second sound is never started while one is tracked.
		if (ThePlayingSound!=null || TheSound==null) return;
		
		try
		{
			SoundPlayCompleted=false;
			SoundStartTime=FlaceTimer.getTime();
			ThePlayingSound=TheSoundManager.play2D(TheSound, looped);
			if (!PlayAs2D)
			{
				Vect3dF pos=this.getAbsolutePosition();
				updateSoundFor3DSound(ThePlayingSound, pos, TheSceneManager);
			}
		}
		catch(Exception ex)
		{
			Debug.print("could not play sound");
		}
	}
	
	@Override
	public boolean OnAnimate(SceneManager manager, int now)
	{
		super.OnAnimate(manager, now);
		try
		{
			Vect3dF pos=getAbsolutePosition();
			
			if (ThePlayingSound!=null && !PlayAs2D) updateSoundFor3DSound(ThePlayingSound, pos, manager); 
			
	        switch (PlayMode)
	        {
	            case EPM_RANDOM:
	            {
	                if (ThePlayingSound!=null)
	                {
	                	// A streamed sound tells its end; a pool sound has ended once its length
	                	// has passed.
	                	SoundRef playing=ThePlayingSound.SoundSource;
	                	SoundPlayCompleted = playing.StreamedMediaPlayer!=null ? !playing.StreamedMediaPlayer.isPlaying()
	                			: now-SoundStartTime>=playing.DurationMs;
	                	if (SoundPlayCompleted)
	                	{
	                		ThePlayingSound=null;
	                		// The interval is at least 2 ms. For example, MinTimeInterval 1000 and
	                		// MaxTimeInterval 3000 schedule the next start 1000 to 3000 ms after
	                		// now.
	                		int msinterval=MaxTimeInterval-MinTimeInterval;
	                        if (msinterval<2) msinterval=2;
	                        TimeMsDelayFinished=now+(int)((double)msinterval*Math.random())+MinTimeInterval; 
	                	}
	                }
	                else
	                {
	                	// A delay of 0 means no delay has been scheduled yet, so the first play
	                	// starts at once.
	                	if (TimeMsDelayFinished==0 || now>TimeMsDelayFinished)
	                	{

	                		if (TheSound!=null)
	                		{
	                			startSound(false);
	                		}
	                	}
	                }
	                break;
	            }
	            case EPM_LOOPING:
	            {
	                if (ThePlayingSound==null && TheSound!=null)
	                {
	                    startSound(true);
	                }
	                break;
	            }
	            
	            case EPM_ONCE:
	            {
	            	// PlayedCount keeps this mode from starting the sound more than once.
	            	if (PlayedCount<=0 && TheSound!=null)
	            	{
	            		startSound(false);
	            		PlayedCount++;
	            	}
	            }
	        }
		}
		catch (Exception ex)
		{
			Debug.print("Error:"+ex);
		}
		
		
		// This node always reports false from OnAnimate.
		return false;
	}
}
