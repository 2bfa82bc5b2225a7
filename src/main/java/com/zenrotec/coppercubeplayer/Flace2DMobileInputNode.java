/*
 * A touch-driven on-screen 2D overlay control that turns presses into key-down and key-up events,
 * either one configurable key or four direction codes. The nested animator gets pointer events,
 * follows a single pointer id and turns its position into a cursor offset, using the rectangle and
 * size that render stored last. Each animateNode call then turns that state into key transitions,
 * which go to the active camera and to animators through the scene manager. Input only works after
 * a render, because isInsideControl returns false until CachedControlRect is set and moves are
 * ignored while the drawn size is zero.
 */
package com.zenrotec.coppercubeplayer;

public class Flace2DMobileInputNode extends Flace2DOverlaySceneNode 
{
	public int InputMode = 0; // 0 = directional pad, 1 = single key
	/**
	 * Used only when InputMode is 1. It indexes the animator's KeyDown array, so it must be in the
	 * range 0..254.
	 */
	public int KeyCode = 0;
	
	/**
	 * Size and top-left corner of the texture as last drawn. The size stays 0 when no texture was
	 * drawn, which turns off the cursor and drag tracking.
	 */
	protected float RealWidth = 0;
	protected float RealHeight = 0;
	protected float RealPosX = 0;
	protected float RealPosY = 0;
	
	protected boolean MouseOverButton = false;
	protected Rectangle CachedControlRect;
	
	public int LastMultiTouchInputX = -1;
	public int LastMultiTouchInputY = -1;
	
	public FlaceTexture CursorTex;
	
	/**
	 * Cursor offset from the pad centre, from -1 to 1 on each axis. onMouseMove writes it and
	 * animateNode resets it to 0 on release.
	 */
	protected float CursorPosX = 0;
	protected float CursorPosY = 0;

	public Flace2DMobileInputNode(ICursorControl curs, SceneManager mgr) 
	{
		super(curs);
		
		Animator a = new AnimatorMobileInput(mgr,this);
		addAnimator(a);
	}
	
	
	public SceneNode createClone(SceneNode newParent, int oldNodeId, int newNodeId) 
	{
		// The constructor gives the clone its own animator, so the source's animator is not
		// shared.
		Flace2DMobileInputNode nb = new Flace2DMobileInputNode(this.CursorControl, this.TheSceneManager);
		cloneMembers(nb, newParent, oldNodeId, newNodeId);		
		return nb;
	}
	
	public boolean isInsideControl(int x, int y)
	{
		if (CachedControlRect == null) return false;
		
		// Both edges are inclusive, so a point on the right or bottom border counts as inside.
		return (CachedControlRect.x <= x &&
				CachedControlRect.y <= y &&
				CachedControlRect.x + CachedControlRect.width >= x &&
				CachedControlRect.y + CachedControlRect.height >= y);
	}
	
		
	
	public void render(Renderer driver)
	{
		Rectangle rect = this.getScreenCoordinatesRect(driver);
		CachedControlRect = rect;
		
		boolean hover = false;
		
		
		if (CursorControl != null)
		{
			int x = LastMultiTouchInputX; 
			int y = LastMultiTouchInputY; 
			
			// Hover is tested against the last tracked touch point, not the cursor.
			// MouseOverButton also gates the mode-1 key and drag updates.
			MouseOverButton = rect.x <= x &&
						rect.y <= y &&
						rect.x+rect.width >= x &&
						rect.y+rect.height >= y;
			
			
			if (AnimateOnHover)
				hover = MouseOverButton;
		}
			
		
		if (hover && OnHoverSetBackgroundColor)
		{
			driver.draw2DRectangle(rect.x, rect.y, rect.width, rect.height, 
				HoverBackgroundColor, true);
		}
		else
		{
			if (ShowBackGround )
			{
				driver.draw2DRectangle(rect.x, rect.y, rect.width, rect.height, 
					BackGroundColor, true);
			}
		}
		
		// texture
		FlaceTexture tex = Tex;
		
		if (hover && TexHover != null && OnHoverDrawTexture)
			tex = TexHover;
			
		int width = 0;
		int height = 0;
		
		
		if (tex != null)
		{
			driver.ensureTextureIsLoaded(tex);
			int textureOriginalWidth = tex.getWidth();
			int textureOriginalHeight = tex.getHeight();
		
			
			if (RetainAspectRatio == false)
			{
				driver.draw2DImage(rect.x, rect.y, rect.width, rect.height, 
					tex, true, null, 1.0f, 1.0f);		
				
				width = rect.width;
				height = rect.height;
			}
			else
			{
				// Fits the texture to the rect width and shrinks it if it is too tall. Example: a
				// 200x100 rect with a 32x64 texture gives height 400, factor 0.25, so the image is
				// drawn 50x100 at the top-left.
				if (textureOriginalWidth != 0 && textureOriginalHeight != 0 &&
					rect.height != 0 && rect.width != 0)
				{
					int maxHeight = rect.height;
					width = rect.width;
					height = (int)(width * ((float)textureOriginalHeight / (float)textureOriginalWidth));
					
					if (height > maxHeight)
					{
						float factor = maxHeight / (float)height;
						
						height = (int)(height * factor);
						width = (int)(width * factor);
					}

					rect.width = width;
					rect.height = height;
					
					driver.draw2DImage(rect.x, rect.y, rect.width, rect.height, 
						tex, true, null, 1.0f, 1.0f);		
				}
			}
		}
		
		RealWidth = width;
		RealHeight = height;
		RealPosX = rect.x;
		RealPosY = rect.y;
		
		// cursor
		if (InputMode == 0 && CursorTex != null &&
			tex != null)
		{
			driver.ensureTextureIsLoaded(CursorTex);
			
			// morphed cursor (rounds edges of the rectangle)
			float x = CursorPosX * (float)Math.sqrt(1.0d - CursorPosY * CursorPosY * 0.5d);
			float y = CursorPosY * (float)Math.sqrt(1.0d - CursorPosX * CursorPosX * 0.5d);
			
			x = (x + 1.0f) * 0.5f;
			y = (y + 1.0f) * 0.5f;
			
			// Scales the cursor by the same ratio as the pad. A 256-pixel pad drawn at 128 with a
			// 64-pixel cursor gives a 32-pixel cursor.
			float factorw = 1.0f / ((float)tex.getWidth() / CursorTex.getWidth());
			float factorh = 1.0f / ((float)tex.getHeight() / CursorTex.getHeight());
			
			float cursorWidth = factorw * width;
			float cursorHeight = factorh * height;
			
			
			// Centres the cursor image on the mapped point.
			driver.draw2DImage(rect.x + width*x - cursorWidth*0.5f, rect.y + height*y - cursorHeight*0.5f, 
					cursorWidth, cursorHeight, CursorTex, true, null, 1.0f, 1.0f);			
		}
	}


	public String getTypeAsString() 
	{
		return "mobile2dinput";
	}


	public boolean blocksCameraInput() 
	{
		return true;
	}
	
	public class AnimatorMobileInput extends Animator
	{
		public AnimatorMobileInput(SceneManager mgr, Flace2DMobileInputNode obj)
		{
			Obj = obj;
			SMGr = mgr;
			SMGr.registerSceneNodeAnimatorForEvents(this, true);
			
			// Direction codes 37..40 and KeyCode index this array.
			KeyDown = new boolean[255];
			
			for (int t=0; t<255; ++t)
				KeyDown[t] = false;			
		
			CoordArray = new Vect2dF[4];
			
			CoordArray[0] = new Vect2dF(-1, 0);
			CoordArray[1] = new Vect2dF(0, -1);
			CoordArray[2] = new Vect2dF(1, 0);
			CoordArray[3] = new Vect2dF(0, 1);
		}
		
		public boolean animateNode(SceneNode node, int timeMs)
		{
			// Only a release with the cursor already centred reports no change.
			boolean changed = true;
			
			if (InputMode == 1)
			{	
				postKey( MouseDown && Obj.MouseOverButton, Obj.KeyCode );
			}
			else // multi directional keys game pad
			{
				// Dead zone with radius 0.3, in cursor units.
				boolean inCenter = (float)Math.sqrt( Obj.CursorPosX * Obj.CursorPosX + 
													 Obj.CursorPosY * Obj.CursorPosY ) < 0.3f;
				
				// A press inside the dead zone releases the keys but keeps the cursor where it is.
				if (inCenter || !MouseDown)
				{
					if (MouseDown == false)
					{
						changed = Obj.CursorPosX != 0 || Obj.CursorPosY != 0;
						
						Obj.CursorPosX = 0;
						Obj.CursorPosY = 0;
					}
										
					postKey( false, 37 );
					postKey( false, 38 );
					postKey( false, 39 );
					postKey( false, 40 );
				}
				
				else
				{		
				    // Code 37+t belongs to CoordArray[t]. At (0.6,-0.6) both the (1,0) and (0,-1)
				    // points are about 0.72 away, so two keys are down. At (0.5,0) only (1,0) is
				    // within 1.
				    for (int t=0; t<4; ++t)
				    {				        
				        // a direction is active when the cursor is closer than 1 to its point
				        float dx = CoordArray[t].X - Obj.CursorPosX;
				        float dy = CoordArray[t].Y - Obj.CursorPosY;
				        
				        boolean active = Math.sqrt(dx*dx + dy*dy) < 1.0;
				        postKey( active, t + 37 );
				    }
				}
			}
		
			

			// After clearing, later moves and releases from that pointer are ignored.
			if (LastPointerIdWeLookedAt != -1)
			{
				if (Obj != null && Obj.CursorControl != null)
				{
					if (Obj.CursorControl.isPointerIdStillValid(LastPointerIdWeLookedAt) == false)
					{
						LastPointerIdWeLookedAt = -1;
					}
				}
			}
			
			return changed;
		}
		
		/**
		 * Sends only transitions, so a repeated state posts nothing. The camera is told before the
		 * animators.
		 */
		protected void postKey(boolean down, int code)
		{
			if (KeyDown[code] == down)
				return;
			
			KeyDown[code] = down;
			
			if (down)
			{
				if (Flace2DMobileInputNode.this.TheSceneManager.getActiveCamera() != null)
					Flace2DMobileInputNode.this.TheSceneManager.getActiveCamera().onKeyDown((char) code);
				
				SMGr.postKeyDownToAnimators((char) code);
			}
			else
			{
				if (Flace2DMobileInputNode.this.TheSceneManager.getActiveCamera() != null)
					Flace2DMobileInputNode.this.TheSceneManager.getActiveCamera().onKeyUp((char) code);
					
				SMGr.postKeyUpToAnimators((char) code);
			}			
		}
		
		public boolean onMouseDown(int x, int y, int button, int pointerid)
		{
			// A press inside takes over tracking from any earlier pointer.
			if (Obj.isInsideControl(x,y))
			{				
				MouseDown = true;
				LastPointerIdWeLookedAt = pointerid;
				
				Obj.LastMultiTouchInputX = x;
				Obj.LastMultiTouchInputY = y;
				
				return true;	
			}
			
			return false;
		}
		
		public boolean onMouseUp(int x, int y, int button, int pointerid)
		{

			// Only the tracked pointer can end the press.
			if (LastPointerIdWeLookedAt == pointerid)
			{
				MouseDown = false;
				
				Obj.LastMultiTouchInputX = x;
				Obj.LastMultiTouchInputY = y;
				
				return true;
			}
			
			return false;
		}
	
		public boolean onMouseMove(int x, int y, int pointerid)
		{
			if (pointerid != LastPointerIdWeLookedAt)
				return false;
			
			Obj.LastMultiTouchInputX = x;
			Obj.LastMultiTouchInputY = y;
			
			
			// Dragging outside the last-rendered bounds leaves the cursor at its last value.
			if (!MouseDown || !Obj.MouseOverButton || Obj.RealWidth == 0 || Obj.RealHeight == 0)
				return false;
			
			// Example: RealPosX 100, RealWidth 200 and x 250 give 0.75, which becomes 0.5 after
			// the mapping below.
			float relX = x - Obj.RealPosX;
			float relY = y - Obj.RealPosY;
			
			// 0..1
			Obj.CursorPosX = relX / Obj.RealWidth;
			Obj.CursorPosY = relY / Obj.RealHeight;
			
			Obj.CursorPosX = Core.clamp( Obj.CursorPosX, 0 , 1 );
			Obj.CursorPosY = Core.clamp( Obj.CursorPosY, 0 , 1 );
			
			// -1..1
			Obj.CursorPosX = Obj.CursorPosX*2 - 1;
			Obj.CursorPosY = Obj.CursorPosY*2 - 1;
						
			
			return Obj.isInsideControl(x, y);
		}
		
		protected boolean MouseDown = false;
		protected int LastPointerIdWeLookedAt = -1;
		
		protected Flace2DMobileInputNode Obj;
		protected SceneManager SMGr;
		protected boolean[] KeyDown;
		
		/**
		 * Direction points in the same order as the key codes 37..40.
		 */
		protected Vect2dF[] CoordArray;
	}
}
