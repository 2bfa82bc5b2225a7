/*
 * Keeps a tree of scene nodes under one root and runs each frame in two calls. doAnimate first
 * carries out due deletions, animates the tree and decides whether anything must be drawn. drawAll
 * then rebuilds per-category render lists by letting the root register its subtree, and renders
 * those lists in a fixed order. The camera's projection times view matrix, saved after each
 * drawAll, is compared in the next doAnimate to detect camera movement. Lookups by name, id, class
 * or animator type walk the tree depth first from the root. Animators registered for events get
 * mouse and key input from two priority lists.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SceneManager
{
	public float Gravity;
	public boolean FogEnabled;
	/**
	 * Passed to renderer.setFog on every 3D draw, together with FogEnabled and FogColor.
	 */
	public float FogDensity;
	public int FogColor;

	/**
	 * Copied onto the renderer in drawRegistered3DNodes each time it draws.
	 */
	public float WindSpeed;
	public float WindStrength;

	// position of the last bullet impact
	public Vect3dF LastBulletImpactPosition = new Vect3dF();

	// collision world, selectors of deleted nodes are removed from it
	public MetaTriangleSelector CollisionWorld;

	private SceneNode RootNode;
	private CameraSceneNode ActiveCamera;	

	/**
	 * Redraw policies checked in doAnimate; the constructor picks REDRAW_WHEN_SCENE_CHANGED.
	 */
	public static final int REDRAW_WHEN_CAM_MOVED = 0;
	public static final int REDRAW_WHEN_SCENE_CHANGED = 1;
	public static final int REDRAW_EVERY_FRAME = 2;

	/**
	 * Exposed by getCurrentRenderMode while nodes render, so a node can tell which pass is drawing
	 * it.
	 */
	public static final int RENDER_MODE_DEFAULT = 0;
	public static final int RENDER_MODE_SKYBOX = 1;
	public static final int RENDER_MODE_LIGHTS = 2;
	public static final int RENDER_MODE_CAMERA = 3;
	public static final int RENDER_MODE_2DOVERLAY = 4;
	public static final int RENDER_MODE_TRANSPARENT = 5;
	public static final int RENDER_MODE_RTT = 6;

	/**
	 * Categories for registerNodeForRendering; lights and camera are 3 and 2 here but 2 and 3
	 * among the RENDER_MODE values, so the two sets cannot be swapped.
	 */
	public static final int REGISTER_MODE_DEFAULT = 0;
	public static final int REGISTER_MODE_SKYBOX = 1;
	public static final int REGISTER_MODE_LIGHTS = 3;
	public static final int REGISTER_MODE_CAMERA = 2;
	public static final int REGISTER_MODE_2DOVERLAY = 4;
	public static final int REGISTER_MODE_TRANSPARENT = 5;
	public static final int REGISTER_MODE_RTT = 6;

	/**
	 * Created anew at the start of every drawAll and null before the first one, so
	 * registerNodeForRendering and drawRegistered3DNodes need drawAll to have begun.
	 */
	private ArrayList<SceneNode> SceneNodesToRender;
	private ArrayList<SceneNode> SceneNodesToRenderTransparent;
	private ArrayList<SceneNode> SkyBoxSceneNodes;
	private ArrayList<SceneNode> LightsToRender;
	private ArrayList<SceneNode> RenderToTextureNodes;
	private ArrayList<SceneNode> Overlay2DToRender;	

	/**
	 * Set only while an active camera exists; it stays null until a camera has rendered once, and
	 * then keeps its last value.
	 */
	private Vect3dF CamPosForTransparentSort; 

	/**
	 * Projection times view of the active camera saved at the end of drawAll, which
	 * HasViewChangedSinceLastRedraw compares against.
	 */
	private Matrix4 LastViewProj;
	private int RedrawMode;

	private boolean ForceRedrawThisFrame;

	private ColorF AmbientLight;

	/**
	 * Counts extra full-precision frames drawn after redraws stop; reset to 0 by every redraw, so
	 * at most one such frame follows each run of redraws.
	 */
	private int LastHighPrecisionFrameDrawCount;

	private int CurrentRenderMode;
	/**
	 * Null during the render-to-texture pass, and whenever no projection, view or camera position
	 * was available.
	 */
	private ViewFrustrum CurrentCameraFrustrum;
	/**
	 * Kept from the latest doAnimate and used by the overlay hit test to compute screen
	 * rectangles.
	 */
	private Renderer LastUsedRenderer;


	public ViewFrustrum getCurrentCameraFrustrum()
	{
		return CurrentCameraFrustrum;
	}

	public int getCurrentRenderMode()
	{
		return CurrentRenderMode;
	}
	
	public Renderer getLastUsedRenderer()
	{
		return LastUsedRenderer;
	}

	public void setRedrawMode(int mode)
	{
		RedrawMode = mode;
	}

	public void setAmbientLight(ColorF ambientLight)
	{
		AmbientLight = ambientLight;
	}

	/**
	 * Starts with opaque black ambient light, fog off, gravity and wind at 1, and empty animator
	 * and deletion lists; the render lists are only created by drawAll.
	 */
	public SceneManager(SceneNode rootNode)
	{
		AmbientLight = new ColorF();
		AmbientLight.a = 1;
		AmbientLight.r = 0;
		AmbientLight.g = 0;
		AmbientLight.b = 0;

		RedrawMode = REDRAW_WHEN_SCENE_CHANGED;

		Gravity = 1;
		FogEnabled = false;
		FogColor = 0;
		FogDensity = 0.01f;

		WindSpeed = 1;
		WindStrength = 1;

		RootNode = rootNode;
		LastViewProj = new Matrix4();

		LastHighPrecisionFrameDrawCount = 0;
		ForceRedrawThisFrame = false;

		// Zero means not yet started, and the first doAnimate replaces it with the timer value.
		StartTime = 0;

		RegisteredSceneNodeAnimatorsForEventsList = new ArrayList<Animator>();
		RegisteredHighPrioritySceneNodeAnimatorsForEventsList = new ArrayList<Animator>();
		
		DeletionList = new ArrayList<DeletionEntry>();
	};

	public void setActiveCamera(CameraSceneNode camera)
	{
		ActiveCamera = camera;
	}

	public CameraSceneNode getActiveCamera()
	{
		return ActiveCamera;
	}

	/**
	 * Read by the next doAnimate, which forces one redraw and clears the flag.
	 */
	public void forceRedrawNextFrame()
	{
		ForceRedrawThisFrame = true;
	}

	private int StartTime;

	public int getStartTime()
	{
		return StartTime;
	}

	/**
	 * Returns whether the caller should draw. Due deletions and the tree animation can each report
	 * a scene change. The redraw checks run in this order: forced flag, camera-moved mode,
	 * scene-changed mode, every-frame mode, then the scripting request. So the scripting interface
	 * is only asked when no earlier check fired.
	 */
	public boolean doAnimate(Renderer renderer)
	{
		LastUsedRenderer = renderer;
		
		if (StartTime == 0)
			StartTime = FlaceTimer.getTime();

		boolean sceneChanged = false;

		// clear deletion list
		if (clearDeletionList(false))
			sceneChanged = true;

		if (RootNode.OnAnimate(this, FlaceTimer.getTime() ))
			sceneChanged = true;
		
		// With no active camera this reports true, so in the camera-moved and scene-changed modes
		// every frame redraws.
		boolean cameraMoved = HasViewChangedSinceLastRedraw();

		boolean redraw = false;

		if (ForceRedrawThisFrame)
			redraw = true;
		else
		if (RedrawMode == REDRAW_WHEN_CAM_MOVED && cameraMoved)
			redraw = true;
		else
		if (RedrawMode == REDRAW_WHEN_SCENE_CHANGED && (cameraMoved || sceneChanged))
			redraw = true;
		else
		if (RedrawMode == REDRAW_EVERY_FRAME)
			redraw = true;
		else // finally, if scripting should want to force a redraw:
		if (ScriptingInterface.getScriptingInterface().needsRedraw())
			redraw = true;

		// When idle, one more frame is still requested at material precision 1 with automatic
		// precision changes off. From count 0 it returns true and the count becomes 1; later idle
		// frames return false until a redraw resets it.
		if (!redraw)
		{
			// there was nothing to change
			// notify renderer and draw a second time if we never did do this before in row
			// this ensures that the screen will be redrawn with full precision

			renderer.setMaterialPrecision(1.0f);
			renderer.setAutoPrecisionChangeEnabled(false);

			if (LastHighPrecisionFrameDrawCount < 1)
			{ 
				++LastHighPrecisionFrameDrawCount;
				return true;
			}

			return false;
		}

		// A real redraw lets the renderer lower precision automatically again and re-arms the
		// single full-precision frame.
		renderer.setAutoPrecisionChangeEnabled(true);
		LastHighPrecisionFrameDrawCount = 0;
		ForceRedrawThisFrame = false;

		return true;
	}

	/**
	 * Draws the collected 3D lists in this order: camera, skyboxes, then lights with the
	 * scene-wide renderer settings, the callback, opaque nodes and transparent nodes.
	 * CurrentRenderMode is set before each stage.
	 */
	public void drawRegistered3DNodes(Renderer renderer, ISceneDrawAllCallback cb)
	{
		CurrentRenderMode = RENDER_MODE_CAMERA;

		if (ActiveCamera != null)
		{
			ActiveCamera.render(renderer);
			// Captured after the camera renders and used both to sort lights and to sort
			// transparent nodes.
			CamPosForTransparentSort = ActiveCamera.getAbsolutePosition(); 
		}

		CurrentRenderMode = RENDER_MODE_SKYBOX;
		for (int i=0; i<SkyBoxSceneNodes.size(); ++i)
			SkyBoxSceneNodes.get(i).render(renderer);

		CurrentRenderMode = RENDER_MODE_LIGHTS;

		// Lights are cleared before the light nodes render, so only lights rendered during this
		// draw are active.
		renderer.clearDynamicLights();
		renderer.setAmbientLight(AmbientLight);
		renderer.setFog(FogEnabled, FogDensity, FogColor);
		renderer.WindSpeed = WindSpeed;
		renderer.WindStrength = WindStrength;

		// Lights are sorted nearest first by squared camera distance, and each one is then
		// rendered in that order.
		if (LightsToRender.size() > 0 && CamPosForTransparentSort != null)
		{
			SortNodeByCamDistanceInvComparator comp = new SortNodeByCamDistanceInvComparator(CamPosForTransparentSort);
			Collections.sort(LightsToRender, comp);

			int c = Math.min(LightsToRender.size(), 4);
			for (int i=0; i<LightsToRender.size(); ++i)
				LightsToRender.get(i).render(renderer);
		}

		if (cb != null)
			cb.OnAfterDrawSkyboxes(renderer);

		Matrix4 proj = renderer.getProjection();
		Matrix4 view = renderer.getView();

		ViewFrustrum frustrum = null;
		
		// No frustum is built until a camera position exists; nodes reading
		// getCurrentCameraFrustrum then get null.
		if (proj != null && view != null && CamPosForTransparentSort != null)
		{
			frustrum = new ViewFrustrum();
			frustrum.setFrom(proj.multiply(view));
		}
			
		CurrentCameraFrustrum = frustrum;
		
		// render all scene nodes
		
		CurrentRenderMode = RENDER_MODE_DEFAULT;
		
		for (int i=0; i<SceneNodesToRender.size(); ++i)
			SceneNodesToRender.get(i).render(renderer);

		// render all SceneNodesToRenderTransparent nodes
		
		CurrentRenderMode = RENDER_MODE_TRANSPARENT;

		if (SceneNodesToRenderTransparent.size() > 0)
		{
			// Transparent nodes are sorted farthest first, so nearer ones are drawn over farther
			// ones. Without a camera position they are drawn in the order they registered.
			SortNodeByCamDistanceComparator comp = new SortNodeByCamDistanceComparator(CamPosForTransparentSort);
			if (CamPosForTransparentSort != null)
				Collections.sort(SceneNodesToRenderTransparent, comp);

			for (int i=0; i<SceneNodesToRenderTransparent.size(); ++i)
				SceneNodesToRenderTransparent.get(i).render(renderer);
		}
	}

	/**
	 * Because the lists are new each call, a node is drawn only if it registers again during this
	 * frame's walk from the root; registering twice draws it twice.
	 */
	public void drawAll(Renderer renderer)
	{
		// draw all scene nodes, using every kind of renderer 

		SceneNodesToRender = new ArrayList<SceneNode>();		
		SceneNodesToRenderTransparent = new ArrayList<SceneNode>();	
		SkyBoxSceneNodes = new ArrayList<SceneNode>();
		LightsToRender = new ArrayList<SceneNode>();
		RenderToTextureNodes = new ArrayList<SceneNode>();
		Overlay2DToRender = new ArrayList<SceneNode>();

		// collect nodes to render

		RootNode.OnRegisterSceneNode(this);
		
		// Cleared before render-to-texture nodes draw, so they never see the previous frame's
		// frustum.
		CurrentCameraFrustrum = null;	

		// render to texture nodes first

		for (int i=0; i<RenderToTextureNodes.size(); ++i)
		{
			CurrentRenderMode = RENDER_MODE_RTT;
			RenderToTextureNodes.get(i).render(renderer);
		}

		drawRegistered3DNodes(renderer, null);

		// 2d elements has to be rendered in the end, to be on top of everything

		CurrentRenderMode = RENDER_MODE_2DOVERLAY;

		for (int i=0; i<Overlay2DToRender.size(); ++i)
			Overlay2DToRender.get(i).render(renderer);

		// save current view-projection matrix

		StoreViewMatrixForRedrawCheck();
	}	

	/**
	 * Orders nodes nearest first. Squared distances keep the same order as real ones without a
	 * square root: squared distances 4 and 9 give -1, so the node at 4 comes first.
	 */
	public class SortNodeByCamDistanceInvComparator implements Comparator<SceneNode>
	{
		public Vect3dF camPos;

		public SortNodeByCamDistanceInvComparator(Vect3dF camPosITT)
		{
			camPos = camPosITT;
		};

		public int compare(SceneNode lhs, SceneNode rhs)
		{
			float ldist = camPos.getDistanceFromSQ(lhs.getAbsolutePosition());
			float rdist = camPos.getDistanceFromSQ(rhs.getAbsolutePosition());

			return (ldist > rdist) ? 1 : ((ldist < rdist) ? -1 : 0);
		}
	}

	/**
	 * Farthest first: squared distances 9 and 4 give -1, so the node at 9 sorts earlier and is
	 * drawn before the nearer one.
	 */
	public class SortNodeByCamDistanceComparator implements Comparator<SceneNode>
	{
		public Vect3dF camPos;

		public SortNodeByCamDistanceComparator(Vect3dF camPosITT)
		{
			camPos = camPosITT;
		};

		public int compare(SceneNode lhs, SceneNode rhs)
		{
			float ldist = camPos.getDistanceFromSQ(lhs.getAbsolutePosition());
			float rdist = camPos.getDistanceFromSQ(rhs.getAbsolutePosition());

			return (ldist > rdist) ? -1 : ((ldist < rdist) ? 1 : 0);
		}
	}

	/**
	 * Farthest-first order like SortNodeByCamDistanceComparator, measured from each node to
	 * CamPosForTransparentSort.
	 */
	public int sortNodeByCamDistance(SceneNode lhs, SceneNode rhs)
	{
		float ldist = lhs.getAbsolutePosition().getDistanceFromSQ(CamPosForTransparentSort);
		float rdist = rhs.getAbsolutePosition().getDistanceFromSQ(CamPosForTransparentSort);

		return (ldist > rdist) ? -1 : ((ldist == rdist) ? 0 : 1);
	}

	/**
	 * Nearest-first counterpart of sortNodeByCamDistance, giving the same order as
	 * SortNodeByCamDistanceInvComparator.
	 */
	public int sortNodeByCamDistanceInv(SceneNode lhs, SceneNode rhs)
	{
		float ldist = lhs.getAbsolutePosition().getDistanceFromSQ(CamPosForTransparentSort);
		float rdist = rhs.getAbsolutePosition().getDistanceFromSQ(CamPosForTransparentSort);

		return (ldist < rdist) ? -1 : ((ldist == rdist) ? 0 : 1);
	}

	public void registerNodeForRendering(SceneNode node)
	{
		registerNodeForRendering(node, REGISTER_MODE_DEFAULT);
	}

	/**
	 * Camera registration is ignored because drawRegistered3DNodes renders the active camera
	 * directly, and a value matching no case is dropped without notice.
	 */
	public void registerNodeForRendering(SceneNode node, int where)
	{
		switch (where)
		{
			case REGISTER_MODE_DEFAULT:
				SceneNodesToRender.add(node);
				break;

			case REGISTER_MODE_SKYBOX:
				SkyBoxSceneNodes.add(node);
				break;

			case REGISTER_MODE_LIGHTS:
				LightsToRender.add(node);
				break;

			case REGISTER_MODE_CAMERA:
				// do nothing at all
				break;

			case REGISTER_MODE_RTT:
				RenderToTextureNodes.add(node);
				break;

			case REGISTER_MODE_TRANSPARENT:
				SceneNodesToRenderTransparent.add(node);
				break;

			case REGISTER_MODE_2DOVERLAY:
				Overlay2DToRender.add(node);
				break;
		}
	}	

	/**
	 * Without a camera the old matrix stays. Otherwise it builds projection times view in the same
	 * order HasViewChangedSinceLastRedraw uses, so an unchanged camera compares equal.
	 */
	private void StoreViewMatrixForRedrawCheck()
	{
		if (ActiveCamera == null)
			return;

		ActiveCamera.Projection.copyTo(LastViewProj);
		LastViewProj = LastViewProj.multiply(ActiveCamera.ViewMatrix);
	}	

	/**
	 * Any difference in either the projection or the view matrix counts as movement.
	 */
	private boolean HasViewChangedSinceLastRedraw()
	{
		if (ActiveCamera == null)
			return true;

		Matrix4 cur = new Matrix4(false);

		ActiveCamera.Projection.copyTo(cur);
		cur = cur.multiply(ActiveCamera.ViewMatrix);

		return cur.equals(LastViewProj) == false;
	}

	/**
	 * Returns null without a root. Otherwise it returns a possibly empty list, in pre-order and
	 * root included, of nodes whose class is searchType or a subclass of it.
	 */
	public ArrayList<SceneNode> getAllSceneNodesOfType(Class<?> searchType)
	{
		if (RootNode == null)
			return null;

		ArrayList<SceneNode> result = new ArrayList<SceneNode>();
		getAllSceneNodesOfTypeImpl(RootNode, searchType, result);

		return result;
	}	

	private void getAllSceneNodesOfTypeImpl(SceneNode node, Class<?> searchType, ArrayList<SceneNode> result)
	{
		if (searchType.isAssignableFrom(node.getClass()))
			result.add(node);

		for (int i=0; i<node.Children.size(); ++i)
			getAllSceneNodesOfTypeImpl(node.Children.get(i), searchType, result);
	}

	public SceneNode getSceneNodeFromName(String name)
	{
		if (RootNode == null)
			return null;

		return getSceneNodeFromNameImpl(RootNode, name);
	}

	/**
	 * Returns the first match in pre-order. Nodes without a Name, such as the root, never match.
	 */
	private SceneNode getSceneNodeFromNameImpl(SceneNode node, String name)
	{	
		if (node.Name != null && node.Name.equals(name))
			return node;

		for (int i=0; i<node.Children.size(); ++i)
		{
			SceneNode r = getSceneNodeFromNameImpl(node.Children.get(i), name);
			if (r != null)
				return r;
		}

		return null;
	}

	/**
	 * Returns the first node in pre-order whose Id matches, root included, or null.
	 * getUnusedSceneNodeId relies on it to test whether an id is taken.
	 */
	public SceneNode getSceneNodeFromId(int id)
	{
		if (RootNode == null)
			return null;

		return getSceneNodeFromIdImpl(RootNode, id);
	}

	public SceneNode getSceneNodeFromIdImpl(SceneNode node, int id)
	{
		if (node.Id == id)
			return node;

		for (int i=0; i<node.Children.size(); ++i)
		{
			SceneNode r = getSceneNodeFromIdImpl(node.Children.get(i), id);
			if (r != null)
				return r;
		}

		return null;
	}

	/**
	 * Collects in pre-order every node whose findAnimator returns non-null for animatorType;
	 * returns null without a root.
	 */
	public ArrayList<SceneNode> getAllSceneNodesWithAnimator(Class<?> animatorType) 
	{
		if (RootNode == null)
			return null;

		ArrayList<SceneNode> r = new ArrayList<SceneNode>();
		getAllSceneNodesWithAnimatorImpl(RootNode, animatorType, r);

		return r;
	}

	public void getAllSceneNodesWithAnimatorImpl(SceneNode node, Class<?> animatorType, ArrayList<SceneNode> r)
	{
		if (node.findAnimator(animatorType) != null)
			r.add(node);

		for (int i=0; i<node.Children.size(); ++i)
			getAllSceneNodesWithAnimatorImpl(node.Children.get(i), animatorType, r);
	}

	public SceneNode getRootSceneNode()
	{
		return RootNode;
	}

	private ArrayList<Animator> RegisteredSceneNodeAnimatorsForEventsList;
	private ArrayList<Animator> RegisteredHighPrioritySceneNodeAnimatorsForEventsList;

	/**
	 * Goes into the high-priority list when addFirst is true, otherwise into the normal one. The
	 * identity check keeps an animator at most once per list, but one animator can sit in both.
	 */
	public void registerSceneNodeAnimatorForEvents(Animator animator, boolean addFirst)
	{
		if (animator == null)
			return;

		ArrayList<Animator> list = addFirst ? RegisteredHighPrioritySceneNodeAnimatorsForEventsList : RegisteredSceneNodeAnimatorsForEventsList;
		for (int i=0; i<list.size(); ++i)
			if (list.get(i) == animator)
				return; // already inserted

		list.add(animator);
	}

	/**
	 * addFirst must match the flag used at registration, because only that list is searched.
	 */
	public void unregisterSceneNodeAnimatorForEvents(Animator animator, boolean addFirst)
	{
		if (animator == null)
			return;

		ArrayList<Animator> list = addFirst ? RegisteredHighPrioritySceneNodeAnimatorsForEventsList : RegisteredSceneNodeAnimatorsForEventsList;
		for (int i=0; i<list.size(); ++i)
			if (list.get(i) == animator)
			{
				list.remove(i);
				return;
			}
	}

	/**
	 * Offers the event in registration order and stops at the first animator that returns true,
	 * which then becomes the result; false means no animator took it.
	 */
	public boolean postMouseDownToAnimators(int x, int y, int button, int pointerId, boolean addFirst)
	{
		ArrayList<Animator> list = addFirst ? RegisteredHighPrioritySceneNodeAnimatorsForEventsList : RegisteredSceneNodeAnimatorsForEventsList;

		for (int i=0; i<list.size(); ++i)
		{
			if (list.get(i).onMouseDown(x,y,button, pointerId))
				return true;
		}

		return false;
	}

	public boolean postMouseUpToAnimators(int x, int y, int button, int pointerId, boolean addFirst)
	{
		ArrayList<Animator> list = addFirst ? RegisteredHighPrioritySceneNodeAnimatorsForEventsList : RegisteredSceneNodeAnimatorsForEventsList;

		for (int i=0; i<list.size(); ++i)
		{
			if (list.get(i).onMouseUp(x,y,button, pointerId))
				return true;
		}

		return false;
	}   

	public boolean postMouseMoveToAnimators(int x, int y, int pointerId, boolean addFirst)
	{
		ArrayList<Animator> list = addFirst ? RegisteredHighPrioritySceneNodeAnimatorsForEventsList : RegisteredSceneNodeAnimatorsForEventsList;

		for (int i=0; i<list.size(); ++i)
		{
			if (list.get(i).onMouseMove(x,y,pointerId))
				return true;
		}

		return false;
	}     

	/**
	 * Wheel and key events reach only the normal list, go to every animator there, and cannot be
	 * consumed.
	 */
	public void postMouseWheelToAnimators(int zDelta)
	{
		for (int i=0; i<RegisteredSceneNodeAnimatorsForEventsList.size(); ++i)
			RegisteredSceneNodeAnimatorsForEventsList.get(i).onMouseWheel(zDelta);
	}     

	public void postKeyDownToAnimators(char charCode)
	{
		for (int i=0; i<RegisteredSceneNodeAnimatorsForEventsList.size(); ++i)
			RegisteredSceneNodeAnimatorsForEventsList.get(i).onKeyDown(charCode);
	}     

	public void postKeyUpToAnimators(char charCode)
	{
		for (int i=0; i<RegisteredSceneNodeAnimatorsForEventsList.size(); ++i)
			RegisteredSceneNodeAnimatorsForEventsList.get(i).onKeyUp(charCode);
	}    
	
	/**
	 * A queued node and the absolute timer value after which it is removed.
	 */
	protected class DeletionEntry
	{
		public SceneNode node;
		public int timeAfterToDelete;
	};
	
	private ArrayList<DeletionEntry> DeletionList;

	/**
	 * The due time is the current timer value plus timeAfter; queuing a node twice makes two
	 * entries.
	 */
	public void addToDeletionQueue(SceneNode node, int timeAfter)
	{
		DeletionEntry d = new DeletionEntry();
		d.node = node;
		d.timeAfterToDelete = FlaceTimer.getTime() + timeAfter;
		DeletionList.add(d);
	}

	/**
	 * Handles each entry past its due time, or every entry when handleAll is true. It detaches the
	 * node from its parent and takes its selector out of CollisionWorld. A true result counts as a
	 * scene change in doAnimate. Due means strictly earlier: queued at 1000 with timeAfter 0, it
	 * goes once the timer reads 1001.
	 */
	public boolean clearDeletionList(boolean handleAll)
	{
		if (DeletionList.size() == 0)
			return false;
		
		int t = FlaceTimer.getTime();

		boolean r = false;

		int i=0;
		while (i<DeletionList.size())
		{
			DeletionEntry e = DeletionList.get(i);
			if (handleAll || e.timeAfterToDelete < t)
			{
				// delete this node now

				if (e.node.Parent !=null)
					e.node.Parent.removeChild(e.node);

				DeletionList.remove(i);

				// remove from collision world

				if (CollisionWorld != null && e.node.Selector != null)
					CollisionWorld.removeSelector(e.node.Selector);

				r = true;

				continue; // don't increase i, element i now contains the one after i
			}

			++i;
		}
		
		return r;
	}
	
	/**
	 * Returns the first visible overlay in pre-order whose screen rectangle holds (x, y); with
	 * blockingOnly, only overlays whose blocksCameraInput is true count. The rectangle uses
	 * LastUsedRenderer, so doAnimate must have run.
	 */
	public SceneNode isCoordOver2DOverlayNode(int x, int y, boolean blockingOnly)
	{
		if (RootNode == null)
			return null;

		return isCoordOver2DOverlayNodeImpl(RootNode, x, y, blockingOnly);
	}
	
	private SceneNode isCoordOver2DOverlayNodeImpl(SceneNode node, int x, int y, boolean blockingOnly)
	{
		Flace2DOverlaySceneNode o = node instanceof Flace2DOverlaySceneNode ? (Flace2DOverlaySceneNode)node : null;
		if (o != null)
		{
			if (o.Visible)
			{
				if (!blockingOnly || (blockingOnly &&  o.blocksCameraInput()))
				{	
					Rectangle r = o.getScreenCoordinatesRect(LastUsedRenderer); 
					// Edges are inclusive: at x 10 with width 20, every x from 10 through 30
					// matches.
					if (r.x <= x && r.y <= y && r.x + r.width >= x && r.y + r.height >= y)
						return o;
				}
			}
		}	

		// Children are searched even when this node is hidden or is not an overlay.
		for (int i=0; i<node.Children.size(); ++i)
		{
			SceneNode r = isCoordOver2DOverlayNodeImpl(node.Children.get(i), x, y, blockingOnly);
			if (r != null)
				return r;
		}
			
		return null;
	}	
	
	/**
	 * Tries up to 1000 random ids from 10 through 10009, each checked by a full tree search.
	 * Math.random 0.5 gives 5000 plus 10, which is 5010. Returns -1 when every try hits a used id.
	 */
	public int getUnusedSceneNodeId()
	{
		final int iterations = 1000;
		for (int j=0; j<iterations; ++j)
		{
			int r = (int) ( (Math.random() * 10000.0f) );
			r += 10;
			
			if (getSceneNodeFromId(r) == null)
				return r;
		}
		
		return -1; // no unused id found
	}
	
	/**
	 * Pairs the two nodes' direct children by index, stopping at the shorter list. For each pair
	 * of the same class, the target node replaces references to the first child with the second;
	 * deeper levels are not paired here.
	 */
	public void replaceAllReferencedNodes(SceneNode from, SceneNode to)
	{
		if (from == null || to == null)
			return;
			
		for (int i=0; i<from.Children.size(); ++i)
		{
			if (i >= to.Children.size())
				break;
				
			SceneNode n1 = from.Children.get(i);
			SceneNode n2 = to.Children.get(i);				
			if (n1 != null && n2 != null && n1.getClass().equals(n2.getClass()))
			{
				to.replaceAllReferencedNodes(n1, n2);	
			}
		}
	}
	

} // end class SceneManager
