/*
 * Moves and turns a scene node from keyboard state and keeps its named skinned-mesh animation in
 * step with that movement. onKeyDown and onKeyUp only set key flags. animateNode reads those flags
 * once per frame and rotates the node. It then moves the node along its facing direction, with
 * optional acceleration, picks the stand, walk, run or jump range, and starts jumps through the
 * node's collision response animator. Key flags, AcceleratedSpeed and AccelerationIsForward
 * persist between frames, so each frame's movement depends on the key events received since the
 * previous animate call.
 */
package com.zenrotec.coppercubeplayer;

//! animation animator which moves scene nodes with the cursor keys
/** This animator can be attached to any scene node. It lets the scene node listen to keyboard commands:
The cursor keys or WSAD can be used to move and rotate, and space to jump. */
public class AnimatorKeyboardControlled extends Animator
{
	//! Creates a new SceneNodeAnimator which moves a scene node with the keyboard.
	/** Registers itself for input events at the scene manager if registerForEvents is set. */
	public AnimatorKeyboardControlled(SceneManager mgr, boolean registerForEvents)
	{
		// SMGr supplies Gravity for the jump spacing in animateNode and is handed on to clones.
		SMGr = mgr;
		
		if (registerForEvents)
			mgr.registerSceneNodeAnimatorForEvents(this, false);
	}
	
	@Override
	public Animator createClone(SceneNode node, SceneManager newManager, int oldNodeId, int newNodeId) 
	{
		// The clone is built on this animator's scene manager and always registers for events. Key
		// flags and acceleration state start fresh rather than being copied.
		AnimatorKeyboardControlled newAnim = new AnimatorKeyboardControlled(SMGr, true);
		
		newAnim.MoveSpeed = MoveSpeed;
		newAnim.RunSpeed = RunSpeed;
		newAnim.RotateSpeed = RotateSpeed;
		newAnim.JumpSpeed = JumpSpeed;
		newAnim.FollowSmoothingSpeed = FollowSmoothingSpeed;
		// Cloned instead of sharing the reference; a null offset stays null.
		newAnim.AdditionalRotationForLooking = AdditionalRotationForLooking != null ? AdditionalRotationForLooking.clone() : null;
		
		newAnim.StandAnimation = StandAnimation;
		newAnim.WalkAnimation = WalkAnimation;
		newAnim.JumpAnimation = JumpAnimation;
		newAnim.RunAnimation = RunAnimation;

		newAnim.UseAcceleration = UseAcceleration;
		newAnim.AccelerationSpeed = AccelerationSpeed;
		newAnim.DecelerationSpeed = DecelerationSpeed;
		
		newAnim.DisableWithoutActiveCamera = DisableWithoutActiveCamera;
		newAnim.PauseAfterJump = PauseAfterJump;

		return newAnim;
	}
	
	// Key codes: left/right/up/down arrows (37-40), A, D, W, S, space (32) and shift (16)
	private void setKeyBool(boolean newVal, int c)
	{
		// Shift is tracked on its own so animateNode can choose between MoveSpeed and RunSpeed,
		// and between the walk and run animation. Each letter key sets the same flag as its arrow
		// key.
		if (c == 16)
			ShiftIsDown = newVal;
		if (c == 37 || c == 65)
			leftKeyDown = newVal;
		if (c == 39 || c == 68)
			rightKeyDown = newVal;
		if (c == 38 || c == 87)
			upKeyDown = newVal;
		if (c == 40 || c == 83)
			downKeyDown = newVal;
		if (c == 32)
			jumpKeyDown = newVal;
	}
	
	//! Marks the pressed key as down
	@Override
	public void onKeyDown(char c)
	{
		// The char is widened to its int code, so setKeyBool compares the event's key code against
		// the numeric values it checks.
		setKeyBool(true, c);
	}
	
	//! Marks the released key as up
	@Override
	public void onKeyUp(char c)
	{
		setKeyBool(false, c);
	}
	
	// Animation types: 0 = stand, 1 = walk, 2 = jump, 3 = run
	private String getAnimationNameFromType(int type)
	{
		switch(type)
		{
		case 0:
			return StandAnimation;
		case 1:
			return WalkAnimation;
		case 3:
			return RunAnimation;
		case 2:
			return JumpAnimation;
		}
		return "";
	}
	
	/**
	 * True means the node is currently playing exactly that type's frame range, not merely that
	 * the mesh defines it. A missing range, a node that is not animated or a mesh that is not
	 * skinned all give false.
	 */
	private boolean hasAnimationType(SceneNode node, int type)
	{
		return setAnimation(node, type, false, true);
	}
	
	/**
	 * Works in two modes. With onlyQueryExistence it only compares the node's current frame loop
	 * with the named range. Otherwise it reapplies the range only when start, end or speed differ,
	 * so calling it every frame does not restart playback; in this mode it returns false.
	 */
	private boolean setAnimation(SceneNode node, int type, boolean backwards, boolean onlyQueryExistence)
	{ 
		if (node == null)
			return false;

		FlaceAnimatedMeshSceneNode animNode = (node instanceof FlaceAnimatedMeshSceneNode) ? (FlaceAnimatedMeshSceneNode)node : null;
		if (animNode == null)
			return false;
		
		SkinnedMesh mesh = animNode.Mesh instanceof SkinnedMesh ? (SkinnedMesh)animNode.Mesh : null;
		if (mesh == null)
			return false;
		
		NamedAnimationRange range = mesh.getNamedAnimationRangeByName(getAnimationNameFromType(type));
		if (range != null)
		{
			float speed = range.FPS;
			speed = speed * 1.0f;
			// Moving backwards plays the same range with negative FPS, so a 30 FPS walk range runs
			// at -30.
			if (backwards) 
				speed = (float)(speed * -1.0);
			
			if (onlyQueryExistence)
				return animNode.EndFrame == range.End && animNode.StartFrame == range.Begin;
			
			// Speed is part of the comparison, so switching from a forward to a backward walk (30
			// to -30) reapplies the loop even though the frames match.
			if (!(animNode.EndFrame == range.End && animNode.StartFrame == range.Begin 
			     && Core.equals(animNode.FramesPerSecond, speed)))
			{
				animNode.setFrameLoop((int)range.Begin, (int)range.End);
				
			  	// A range with zero FPS keeps the node's previous animation speed.
			  	if (speed != 0.0f)
		  			animNode.setAnimationSpeed(speed);
			  	
			  	// walk, run and stand loop, jump doesn't
			  	animNode.setLoopMode(type == 1 || type == 3 || type == 0);
	  	  }
		}
		else if (!onlyQueryExistence)
		{
			// Without a matching range the node is parked on frame 1 without looping.
			animNode.setFrameLoop(1, 1);
			animNode.setLoopMode(false);
		}
		
		return false;
	}
	
	@Override
	public boolean animateNode(SceneNode node, int timeMs)
	{
		if (node == null)
			return false;
		
		// The step is capped at 250 ms so a long gap between calls cannot move or turn the node by
		// a large amount at once.
		int timeElapsed = FlaceTimer.getTime() - LastAnimationTime;
		
		if (timeElapsed > 250) //Limit the time step
			timeElapsed = 250;
		LastAnimationTime = timeMs;
		
		
		// Returns false only when an active camera exists and has no Animator3rdPersonCamera
		// following this node. With no active camera at all, the node is still controlled.
		if (DisableWithoutActiveCamera)
		{
			SceneNode activeCam = node.getSceneManager().getActiveCamera();
			if (activeCam != null)
			{
				Animator anim3rdPersonCamera = activeCam.findAnimator(Animator3rdPersonCamera.class);
				if (!(anim3rdPersonCamera != null && ((Animator3rdPersonCamera)anim3rdPersonCamera).getNodeToFollow() == node))
					return false;
			}
		}
		
		boolean AnimatedSomething = false;
		
		// rot refers to the node's own rotation vector, so the changes below turn the node
		// directly. RotateSpeed is in degrees per second: 90 over a 100 ms step turns the node 9
		// degrees.
		Vect3dF rot = node.Rot;
	
		if (leftKeyDown)
		{
			rot.Y -= timeElapsed * RotateSpeed * 0.001;
			AnimatedSomething = true;
		}

		if (rightKeyDown)
		{
			rot.Y += timeElapsed * RotateSpeed * 0.001;
			AnimatedSomething = true;
		}

		Vect3dF pos = node.Pos;


		// Forward is local +Z rotated by the node rotation multiplied with
		// AdditionalRotationForLooking.
		Matrix4 mat = new Matrix4();
		mat.setRotationDegrees(rot);

		Vect3dF forwardVect = new Vect3dF(0,0,1); 
		Matrix4 mat2 = new Matrix4();
		mat2.setRotationDegrees(AdditionalRotationForLooking);
		mat.multiply(mat2).rotateVect(forwardVect);
		
		
        // Speeds are distance per millisecond: a MoveSpeed of 0.01 over 100 ms gives 1 unit.
        float movedistance = (ShiftIsDown ? RunSpeed : MoveSpeed) * timeElapsed;
  	  
        boolean BackKeyDown = downKeyDown;
  	  	boolean ForwardKeyDown = upKeyDown;
		// A zero step is excluded because the speed below is movedistance divided by timeElapsed.
		if (UseAcceleration && timeElapsed != 0)
  	  	{
  	  		if (!ForwardKeyDown && !BackKeyDown)
  	  		{
  	  			if (DecelerationSpeed == 0.0f)
  	  			  AcceleratedSpeed = 0.0f;
  	  			else
  	  			{
  	  				// movedistance / timeElapsed is the full speed, so each second removes
  	  				// DecelerationSpeed times the full speed. With a full speed of 0.01 and a
  	  				// DecelerationSpeed of 2, a 100 ms step removes 0.002. The result is clamped
  	  				// at zero so coasting never reverses.
  	  				AcceleratedSpeed -= DecelerationSpeed * (movedistance / timeElapsed) * (timeElapsed / 1000.0);
  	  				if (AcceleratedSpeed < 0.0f)
  	  				 AcceleratedSpeed = 0.0f;
  	  				movedistance = AcceleratedSpeed * timeElapsed;
  	  			}
  	  		}
  	  		else
  	  		{
  	  			// On a reversal, zero deceleration flips the sign of the speed so the motion keeps
  	  			// its magnitude in the new direction; otherwise the speed restarts from rest.
  	  			if (AccelerationIsForward != ForwardKeyDown) //changed direction
  	  			{
	  	  			 if (DecelerationSpeed == 0.0f)
			   				AcceleratedSpeed *= -1.0;
	  	  			 else
	  	  				AcceleratedSpeed = 0.0f;
  	  			}
  	  			AccelerationIsForward = !BackKeyDown;
  	  			float fullSpeed = movedistance / timeElapsed;
  	  			// With a full speed of 0.01 and an AccelerationSpeed of 2, each 100 ms step adds
  	  			// 0.002, reaching the 0.01 cap after five steps, which is half a second.
  	  			AcceleratedSpeed += AccelerationSpeed * fullSpeed * (timeElapsed / 1000.0);
  	  			if (AcceleratedSpeed > fullSpeed)
  	  				AcceleratedSpeed = fullSpeed;
  	  			movedistance = AcceleratedSpeed * timeElapsed;
  	  		}
  	  	}

  	  	forwardVect.setLength(movedistance);
		
		// The node keeps moving with no key held while an accelerated speed remains, so it coasts
		// to a stop.
		if (upKeyDown || downKeyDown || (UseAcceleration && AcceleratedSpeed != 0.0f))
		{
			Vect3dF vel = forwardVect.clone();
			// Coasting keeps the last direction: with neither key held, the vector is reversed
			// when the last acceleration was backwards.
			if (downKeyDown || !upKeyDown && !BackKeyDown && !AccelerationIsForward)
				vel.multiplyThisWithScal(-1);
			
			node.Pos.addToThis(vel);
			AnimatedSomething = WasMovingLastFrame = true;   
		}
		
		if (!upKeyDown && !downKeyDown)
		{
			 AnimatorCollisionResponse collisionResponse = node != null ? (AnimatorCollisionResponse)node.findAnimator(AnimatorCollisionResponse.class) : null;
			 boolean isFalling = collisionResponse == null ? false : collisionResponse.isFalling();
			 // Stand is set only when the node is not falling and is currently playing walk, run
			 // or jump. Other animations are therefore left alone, and a jump animation keeps
			 // playing while the node falls.
			 if (!isFalling && (hasAnimationType(node, 1) || hasAnimationType(node, 3) || hasAnimationType(node, 2)))
				setAnimation(node, 0, false, false);
		}
		else
		{
			// The down key plays the walk or run range backwards.
			setAnimation(node, ShiftIsDown ? 3 : 1, downKeyDown, false);
			WasMovingLastFrame = AnimatedSomething = true; 
		}
		
		if (jumpKeyDown)
		{
			AnimatorCollisionResponse collisionResponse = (AnimatorCollisionResponse)node.findAnimator(AnimatorCollisionResponse.class);
			// Without a collision response animator no jump happens, because the check below
			// requires that animator.
			boolean isFalling = collisionResponse == null ? true : collisionResponse.isFalling();
			
			if (collisionResponse != null && !isFalling)
			{
				// With PauseAfterJump, jumps are spaced by floor(JumpSpeed / Gravity * 2000) ms: a
				// JumpSpeed of 3 and a Gravity of 10 give 600 ms. With zero gravity or no manager
				// the spacing is 0.
				int minimumMSBetweenJumps = 0;
				if (SMGr != null && SMGr.Gravity != 0.0f)
					minimumMSBetweenJumps = (int)Math.floor(JumpSpeed * (1.0f / SMGr.Gravity) * 2000);
				
				if (!PauseAfterJump || (PauseAfterJump && timeMs - LastJumpTime > minimumMSBetweenJumps))
				{
					AnimatedSomething = true;
					collisionResponse.jump(JumpSpeed);
					setAnimation(node, 2, false, false);
					LastJumpTime = timeMs;
				}
			}
		}
		
		return AnimatedSomething;
	}
	
    public String StandAnimation;
    public String WalkAnimation;
    public String RunAnimation;
    public String JumpAnimation;

  public float JumpSpeed;
  public float MoveSpeed;
  public float RunSpeed;
  public float RotateSpeed;
  public boolean PauseAfterJump = false;
  public float FollowSmoothingSpeed;
  public boolean UseAcceleration = false;
  public float AccelerationSpeed;
  public float DecelerationSpeed;
  public Vect3dF AdditionalRotationForLooking;

  protected boolean leftKeyDown = false;
  protected boolean rightKeyDown = false;
  protected boolean upKeyDown = false;
  protected boolean downKeyDown = false;
  protected boolean jumpKeyDown = false;
  protected float AcceleratedSpeed = 0.0f;
  protected boolean AccelerationIsForward = false;

  //! Scene manager where the animator is waiting for input events.
  protected SceneManager SMGr;

  private boolean ShiftIsDown;
  private boolean firstUpdate = true;
  private float lastAnimTime = FlaceTimer.getTime();
  private boolean WasMovingLastFrame;
  public int LastJumpTime = (int)lastAnimTime;

  private int LastAnimationTime;
  private boolean Registered;
  
  public boolean DisableWithoutActiveCamera = false; //If true: when the active camera has no third person camera animator following this node, this animator does nothing.
}
