/*
 * Runs an action handler when the user clicks on the animated node. animateNode only remembers the
 * node and reports, once, whether the last mouse-up triggered something; onMouseUp does the hit
 * test and executes the handler. For 2D overlays the hit test checks a screen rectangle. Otherwise
 * it casts a ray from the active camera through the clicked point and tests it against the node's
 * bounding box and, optionally, its triangles, with world geometry able to block the hit.
 */
package com.zenrotec.coppercubeplayer;

public class AnimatorOnClick extends Animator
{
	public boolean BoundingBoxTestOnly;
	public boolean CollidesWithWorld;
	public ActionHandler TheActionHandler;
	public TriangleSelector World;
	
	protected SceneNode LastUsedSceneNode;
	protected SceneManager SMGr;
	
	private SceneNode TheObject;
	private int PositionClickedX;
	private int PositionClickedY;
	private int TimeLastClicked;
	private boolean Registered;
	private boolean LastTimeDoneSomething = false;
	private ICursorControl TheCursorControl;



	
	/**
	 * This form always registers for input events; the other constructor lets the caller choose.
	 */
	public AnimatorOnClick(SceneManager smgr, ICursorControl cursorControl)
	{
		TheObject = null;
		SMGr = smgr;
		TheCursorControl = cursorControl;
		
		smgr.registerSceneNodeAnimatorForEvents(this, false);
	}

    public AnimatorOnClick(SceneManager smgr, boolean registerForEvents, ICursorControl cursorControl)
	{
		TheObject = null;
		SMGr = smgr;
		TheCursorControl = cursorControl;
		
		if (registerForEvents)
			smgr.registerSceneNodeAnimatorForEvents(this, false);

	}
	
	@Override
	public Animator createClone(SceneNode node, SceneManager newManager, int oldNodeId, int newNodeId) 
	{
		 // The clone registers with the new scene manager and gets its own copy of the action
		 // handler.
		 AnimatorOnClick newAnim = new AnimatorOnClick(newManager, true, TheCursorControl);

         newAnim.BoundingBoxTestOnly = this.BoundingBoxTestOnly;
         newAnim.CollidesWithWorld = this.CollidesWithWorld;
         newAnim.TheActionHandler = this.TheActionHandler != null ? this.TheActionHandler.createClone(oldNodeId, newNodeId) : null;
         
         newAnim.World = this.World;

		 return newAnim; 
	}
	
	
	//Remember the node, the mouse event is handled later
	@Override
	public boolean animateNode(SceneNode node, int timeMs)
	{
		// onMouseUp acts on the node stored here, so clicks that arrive before the first
		// animateNode call are ignored.
		TheObject = node;
		
		// The flag is read and then cleared, so one click reports true on exactly one following
		// frame.
		boolean lastTimeDoneSomething = this.LastTimeDoneSomething;
		this.LastTimeDoneSomething = false;
		
		return lastTimeDoneSomething;
	}
	 
    
    //! Handle a form of mouse-down events (e.g. press on a button).
    @Override 
    public boolean onMouseDown(int x, int y, int mouseButtons, int pointerId) 
    {
    	return super.onMouseDown(x, y, mouseButtons, pointerId);
    }
    
    //! Handle a form of mouse-up event (e.g. pressing a button).
    @Override
    public boolean onMouseUp(int x, int y, int mouseButtons, int pointerId)  
    {  
    	SceneNode node = TheObject;
    	if (node == null) 
    		return false; 
    	// Clicks are ignored when the node belongs to a different scene manager than this
    	// animator.
    	if (node.TheSceneManager != this.SMGr) 
    		return false; 
		
		// In pointer lock mode the click is tested at the centre of the view instead of at the
		// given coordinates.
		if (TheCursorControl.isInPointerLockMode())
		{
			Renderer r = SMGr.getLastUsedRenderer();
			if (r == null)
				return false;
			x = r.getViewWidth() / 2;
			y = r.getViewHeight() / 2;
		}
		  
        // A node without a parent is treated as removed. The reference is dropped, so later clicks
        // do nothing until the next animateNode call.
        if (TheObject.Parent == null)
        {
     		TheObject = null;
			return false;
        }
		
		// Invisible nodes never react. onMouseUp returns false even after a hit; the hit is
		// reported through animateNode instead.
		if (node.isActuallyVisible() && isOverNode(node, x, y))
		{
	        LastTimeDoneSomething = true;
			invokeAction(node);
			// A redraw is requested because the executed action may have changed the scene.
			SMGr.forceRedrawNextFrame();
		}
		
    	return false;
    }
	
	private void invokeAction(SceneNode node)
	{
		if (this.TheActionHandler != null)
			this.TheActionHandler.execute(node); 
	}
	
	protected boolean isOverNode(SceneNode node, int screenPosX, int screenPosY)
	{
		if (node == null)
			return false;
			
		if (node instanceof Flace2DOverlaySceneNode)
		{
			Flace2DOverlaySceneNode overlay = (Flace2DOverlaySceneNode)node;
			Rectangle rect = overlay.getScreenCoordinatesRect(null);
			// Points on the edges count as inside. A click outside the rectangle still falls
			// through to the 3D ray test below.
			if (rect.x <= screenPosX && rect.y <= screenPosY
					&& rect.x+rect.width >= screenPosX
					&& rect.y+rect.height >= screenPosY)
				return true;
		}

		Renderer renderer = SMGr.getLastUsedRenderer();
		// The ray runs from the camera position to the 3D point behind the clicked pixel. If
		// either that point or the camera is missing, there is no hit.
		Vect3dF pos3d = SceneCollisionManager.get3DPositionFrom2DPosition(renderer, screenPosX, screenPosY);
		if (pos3d == null)
			return false;
		
		CameraSceneNode cam = SMGr.getActiveCamera();
		if (cam == null)
			return false;
		
		Line3D ray = new Line3D();
		ray.start = cam.getAbsolutePosition();
		ray.end = pos3d;
		return static_getCollisionDistanceWithNode(SMGr, node, ray, this.BoundingBoxTestOnly, this.CollidesWithWorld, this.World, null);
	}
	
	public static float static_getDistanceToNearestCollisionPointWithWorld(SceneManager smgr, Vect3dF start, Vect3dF end, TriangleSelector world, boolean willCheckOwnMeshOnly)
	{
		// 1E12 means nothing was hit, so any real node distance compares as nearer.
		final float inf = (float)1E12;
		
		if (world == null || smgr == null)
			return inf;

		Vect3dF realcollposworld = SceneCollisionManager.getCollisionPointOfWorldWithLine(world, start, end, true, willCheckOwnMeshOnly);
		if (realcollposworld != null)
         return start.getDistanceTo(realcollposworld);
		else
		 return inf;
	}
    private float getDistanceToNearestCollisionPointWithWorld(Vect3dF start, Vect3dF end)
	{
    	return static_getDistanceToNearestCollisionPointWithWorld(SMGr, start, end, this.World, true);
	}

	/**
	 * Returns whether the ray hits the node. When collisionPointDistance is given, it also
	 * receives a distance: the triangle hit distance for a triangle test with world checks, the
	 * centre distance minus a bounding radius for a box-only test with world checks, and otherwise
	 * the distance to the transformed box centre.
	 */
	public static boolean static_getCollisionDistanceWithNode(SceneManager smgr, SceneNode node, Line3D ray, boolean boundingBoxOnly, boolean collidesWithWorld, TriangleSelector world, FloatRef collisionPointDistance)
	{
		Box3dF box = node.getBoundingBox();
        Matrix4 invertedMat = new Matrix4(false);
        // A transform that cannot be inverted, such as one with zero scale, yields false.
        if (node.AbsoluteTransformation.getInverse(invertedMat))
		{
			//Transform the ray into the local space of the node
			Vect3dF transformedVector = invertedMat.getTransformedVect(ray.start);
			Vect3dF transformedVector2 = invertedMat.getTransformedVect(ray.end);
			
			// The box test runs in local space, where the untransformed box fits the node.
			if (box.intersectsWithLine(transformedVector, transformedVector2))
			{
				FlaceMeshSceneNode meshNode = (node instanceof FlaceMeshSceneNode) ? (FlaceMeshSceneNode)node : null;
				// Triangle tests need a FlaceMeshSceneNode; any other node type is tested against
				// its box only.
				boolean checkBoundingBoxesOnly = meshNode == null || boundingBoxOnly;
				if (!checkBoundingBoxesOnly)
				{
					TriangleSelector sel = meshNode.Selector;
					if (sel == null)
					{
						// The selector is created once and cached on the node. Meshes with more
						// than 100 polygons get an octree selector.
						if (meshNode.OwnedMesh != null && meshNode.OwnedMesh.GetPolyCount() > 100)
							sel = new OctTreeTriangleSelector(meshNode.OwnedMesh, meshNode, 64, 0, 0);
						else
							sel = new MeshTriangleSelector(meshNode.OwnedMesh, meshNode, 0, 0);
						meshNode.Selector = sel;
					}
					if (sel != null)
					{
						// If the ray misses the triangles, the method ends with false even though
						// the box was hit.
						Vect3dF collisionPointWorld = SceneCollisionManager.getCollisionPointOfWorldWithLine(sel, ray.start, ray.end, true, true);
				        if (collisionPointWorld != null)
				        {
				        	if (collidesWithWorld)
				        	{
				        		// The 1e-06 margin keeps a world triangle at the same spot as the
				        		// node's hit point from blocking it.
				        		if (static_getDistanceToNearestCollisionPointWithWorld(smgr, ray.start, collisionPointWorld, world, true) + 1e-06f < collisionPointWorld.getDistanceTo(ray.start))
				        			return false; //a world-polygon is nearer.
				        		else
				        		{
				        			if (collisionPointDistance != null)
				        				collisionPointDistance.N = collisionPointWorld.getDistanceTo(ray.start);
				        			return true;
				        		}
							}
				        	else
				        	{
				        		if (collisionPointDistance != null)
				        			collisionPointDistance.N = ray.start.getDistanceTo(node.getTransformedBoundingBox().getCenter());
				        		return true;
				        	}
				        }
					}
					else
						checkBoundingBoxesOnly = true;
				}
			    
		        
		        if (checkBoundingBoxesOnly)
		        {
		        	if (!collidesWithWorld)
		        	{
		        		if (collisionPointDistance != null)
		        			collisionPointDistance.N = ray.start.getDistanceTo(node.getTransformedBoundingBox().getCenter());
		        		return true;
		        	}
		        	else
		        	{
		        		// For a transformed box of 4 by 2 by 2, the half extents are 2, 1 and 1,
		        		// the largest is 2, and the radius is sqrt(4 + 4), about 2.83. That radius
		        		// is subtracted from the centre distance before it is compared with the
		        		// world hit.
		        		Vect3dF extent = node.getTransformedBoundingBox().getExtent();
		        		extent.multiplyThisWithScal(0.5f);
				        float maxRad = Core.max3(extent.X, extent.Y, extent.Z);
				        maxRad *= maxRad;
		                float boundsSphereRadius = (float)Math.sqrt(maxRad + maxRad);
						Vect3dF collisionPointWorld = node.getTransformedBoundingBox().getCenter();
						
			        	float collisionWorldDistance = static_getDistanceToNearestCollisionPointWithWorld(smgr, ray.start, collisionPointWorld, world, true);
			        	float collNodeDistance = collisionPointWorld.getDistanceTo(ray.start);
			        	collNodeDistance -= boundsSphereRadius;
						if (collisionWorldDistance < collNodeDistance) 
							return false;
						
		        		if (collisionPointDistance != null)
		        			collisionPointDistance.N = collNodeDistance;
		        		return true;
		        	}
		        }
			}
		}
		
        return false;
	}
	
	/**
	 * Actions are looked up through the handler; without a handler there is nothing to find.
	 */
	@Override
	public Action findAction(Class<?> c) 
	{ 
		if (this.TheActionHandler != null)
		 return this.TheActionHandler.findAction(c); 
		else
			return null;
	}
}
