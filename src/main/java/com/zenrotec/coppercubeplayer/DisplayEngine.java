/*
 * Drives scene loading and switching for the player on top of the per-frame loop in
 * DisplayEngineBase. The constructor registers the engine with the scripting interface. Each
 * frame, onBeforeRendering counts down two frames, loads the document through FlaceLoader and
 * activates its current scene with gotoSceneInstance. The first activation of a scene wires
 * hotspot handlers, picks or creates a camera, builds collision geometry and hands it to
 * animators, and every activation points RenderScene at the scene so the base class draws it.
 * Scripts and hotspots call gotoScene, reloadScene, openWebsite and setActiveCameraNextFrame, and
 * a camera requested this way is switched in only after the current frame has been drawn.
 */
package com.zenrotec.coppercubeplayer;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class DisplayEngine extends DisplayEngineBase implements IEngineActionHandler
{
	/**
	 * Frames left before the document is loaded: doLoadingSceneHandling takes it from 2 to 1 to 0,
	 * loads on reaching 0, and then it stays at 0, so the document is loaded only once.
	 */
	private int StartLoadingCountdown = 2;
	private FlaceDocument Document;
	private FlaceScene CurrentActiveScene;
	/**
	 * Scene waiting to be activated. It is set by setDoc and cleared once gotoSceneInstance
	 * accepts it.
	 */
	private FlaceScene CurrentlyLoadingScene;
	private TextureManager TheTextureManager;
	private SoundManager TheSoundManager;
	private MeshCache TheMeshCache;
	/**
	 * Last size passed to the constructor or to updateSize, used for camera aspect ratios whenever
	 * a scene or camera is activated later.
	 */
	private int LastWidthSet;
	private int LastHeightSet;
	/**
	 * Counts every call to onAfterRendering, including frames where nothing was animated or drawn.
	 */
	private int FramesRendered;
	
	public DisplayEngine(float w, float h, TextureManager tm, SoundManager sm, MeshCache meshCache)
	{
		super(w, h, tm);
		
		TheTextureManager = tm;
		TheSoundManager = sm;
		TheMeshCache = meshCache;
		
		// The casts truncate fractional sizes, so 799.9 is stored as 799.
		LastWidthSet = (int)w;
		LastHeightSet = (int)h;
		
		// The virtual time starts at 0 with the engine, so nodes created while loading, before the
		// first tick, see the same time line as the frames after it.
		FlaceTimer.initVirtualTimer();
		
		// Puts this engine into a static slot of ActionHandler and into the scripting interface
		// singleton, so a second engine replaces the first in both.
		ActionHandler.LastActionHandler = this;
		ScriptingInterface.getScriptingInterface().setDisplayEngine(this);
		ScriptingInterface.getScriptingInterface().setSoundManager(sm);
		ScriptingInterface.getScriptingInterface().setTextureManager(tm);
	}
	
	/**
	 * Passing null clears the document but leaves any pending loading scene as it was.
	 */
	void setDoc(FlaceDocument doc)
	{
		Document = doc;
		if (Document != null)
			CurrentlyLoadingScene = Document.getCurrentScene();
		
	}

	public TextureManager getTextureManager()
	{
		return TheTextureManager;
	}
	
	public FlaceScene getCurrentActiveScene()
	{
		return CurrentActiveScene;
	}
	
	public void forceRedrawNextFrame()
	{
		if (CurrentActiveScene != null)
			CurrentActiveScene.TheSceneManager.forceRedrawNextFrame();
	}
		
	/**
	 * The size is stored before the renderer is asked, so later camera activations use it even
	 * when the renderer reports no change. Only a reported change forces a redraw.
	 */
	public boolean updateSize(int w, int h)
	{
		LastWidthSet = w;
		LastHeightSet = h;
		
		if (super.updateSize(w, h))
		{
			if (CurrentActiveScene != null)
				CurrentActiveScene.TheSceneManager.forceRedrawNextFrame();
			
			updateStartButtonPaneSize();
			return true;
		}
		
		return false;
	}
	
	private void updateStartButtonPaneSize()
	{
	}
	
	/**
	 * Called before every frame. On the first call the countdown goes from 2 to 1 and nothing
	 * happens. On the second call it goes from 1 to 0, the document loads, and the same call
	 * activates its current scene.
	 */
	private void doLoadingSceneHandling()
	{
		// the document is loaded once the countdown of two frames has run out
		if (StartLoadingCountdown > 0)
		{
			StartLoadingCountdown--;
			if (StartLoadingCountdown == 0)
			{
				// load document
				FlaceLoader loader = new FlaceLoader(TheTextureManager, TheSoundManager, this, TheMeshCache);
				FlaceDocument newdoc = loader.loadFile(CopperCubePlayerActivity.lastActitivy);
				
				setDoc(newdoc);
			}
		}
		
		// if wanting to render a scene
		if (CurrentlyLoadingScene == null)
			return;
		
		if (gotoSceneInstance(CurrentlyLoadingScene))
		{
			CurrentlyLoadingScene = null;
		}
	}
	
	/**
	 * Keeps only the part after the last backslash and then after the last slash. For example,
	 * "a\\b/c.png" becomes "b/c.png" and then "c.png". A null name throws.
	 */
	private String getShortenedTextureName(String n)
	{
		int pos = n.lastIndexOf('\\');
		
		if (pos != -1)
			n = n.substring(pos+1);
			
		pos = n.lastIndexOf('/');
		
		if (pos != -1)
			n = n.substring(pos+1);
			
		return n;
	}
	
	@Override
	protected void onBeforeRendering()
	{
		doLoadingSceneHandling();
	}
	
	@Override
	protected void onAfterRendering()
	{
		FramesRendered++;
		
		// if there is a pending next camera to set active, do it now
		setNextCameraActiveIfNeeded();
	}
	
	/**
	 * Returns false only for a null scene, and otherwise activates it and returns true. Camera,
	 * hotspot and collision setup runs only on the first activation, guarded by
	 * WasAlreadyActivatedOnce, so a scene visited again keeps its camera and collision world.
	 */
	public boolean gotoSceneInstance(FlaceScene scene)
	{
		if (scene == null)
			return false;
		
		FlacePanoramaScene panoScene = (scene instanceof FlacePanoramaScene) ? (FlacePanoramaScene)scene : null;
		FlaceFree3dScene normalScene = (scene instanceof FlaceFree3dScene) ? (FlaceFree3dScene)scene : null;
		
		// this scene is the currently rendered scene, even if the init failed, so that the engine
		// knows which objects it can render.
		RenderScene = scene;
		
		if (scene.WasAlreadyActivatedOnce)
		{
			CameraSceneNode cam = scene.TheSceneManager.getActiveCamera();
		}
		else
		{
			// The flag is set before the setup below, so if that setup throws it is not repeated
			// on a later visit.
			scene.WasAlreadyActivatedOnce = true; 
		
			// set action handlers to front end
			setActionHandlerForHotspots(scene.RootNode);
			
			// search for an active camera
			CameraSceneNode cam = null;
			
			boolean foundActiveCamera=false;
			// The first camera that is a FlaceCameraSceneNode with Active set is used. If there is
			// none, cam is left on the last camera in the list but is replaced by a new one below.
			ArrayList<SceneNode> camList = scene.TheSceneManager.getAllSceneNodesOfType(CameraSceneNode.class);
			if (camList != null)
			{
				for (int i=0; i<camList.size(); ++i)
				{
					cam = (CameraSceneNode)camList.get(i);
					
					FlaceCameraSceneNode fcam = (cam instanceof FlaceCameraSceneNode) ? (FlaceCameraSceneNode)cam : null;
					if (fcam != null && fcam.Active)
					{
						// update camera aspect
						cam.setAutoAspectIfNoFixedSet(LastWidthSet, LastHeightSet);
						
						foundActiveCamera = true;
						break;
					}
				}
			}
			
			if (!foundActiveCamera)
			{
				cam = new CameraSceneNode();
				// The aspect ratio is width over height in floating point. For example, 800x480
				// gives 1.667.
				cam.setAspectRatio((float)LastWidthSet / LastHeightSet);
				scene.RootNode.addChild(cam);
				
				AnimatorCameraFPS fpsCam;
				if (panoScene != null)
				{
					// set camera animator and other camera settings
					FlaceTexture interfaceTex = panoScene.InterfaceTexture;
					AnimatorCameraPano panoCam = new AnimatorCameraPano(cam, this, interfaceTex);
					cam.addAnimator(panoCam);
					// The pano animator is held as an AnimatorCameraFPS, so the position, target
					// and movement settings below apply to both kinds.
					fpsCam = panoCam;
				}
				else
				{
					fpsCam = new AnimatorCameraFPS(cam, this); 
					cam.addAnimator(fpsCam);
				}
					
				if (normalScene != null)
				{
					if (normalScene.DefaultCameraPos != null)
						cam.Pos = normalScene.DefaultCameraPos.clone();
						
					if (normalScene.DefaultCameraTarget != null)
						fpsCam.lookAt(normalScene.DefaultCameraTarget);
				}
				
				// the camera may only move in non-pano scenes
				fpsCam.setMayMove(panoScene == null ? true : false);
			}
				
			scene.TheSceneManager.setActiveCamera(cam);
					
			// create collision geometry for this scene
			scene.TheSceneManager.CollisionWorld = scene.createCollisionGeometry(true, null);
			
			// update animators of newly inserted objects
			setCollisionWorldForAllSceneNodes(scene.TheSceneManager.getRootSceneNode(), scene.TheSceneManager.CollisionWorld);
					
			// set overlay texture
			FlaceTexture cursorTexture = TheTextureManager.getTextureFromName("#metal_42");
			if (cursorTexture != null)
				TheRenderer.setLicOverlay(cursorTexture);
		}
		
		// set new active scene
		ScriptingInterface.getScriptingInterface().setActiveScene(scene);
		// Document is dereferenced here, so a document must already be set, as it is when
		// activation comes from setDoc or gotoScene.
		scene.TheSceneManager.setRedrawMode(Document.AndroidDocumentUpdateMode);
		scene.TheSceneManager.forceRedrawNextFrame();
		
		Debug.print("Scene ready.");
		CopperCubePlayerActivity.lastActitivy.hideLoadingDialog();
		
		// Assigned last. gotoScene and reloadScene return false until this has happened once.
		CurrentActiveScene = scene;
		return true;
	}
	
	/**
	 * Walks the tree depth-first and skips null children. Each animator gets the world at most
	 * once, because the else-if chain stops at the first matching type.
	 */
	private void setCollisionWorldForAllSceneNodes(SceneNode node, TriangleSelector collw)
	{
		if (node == null)
			return;
		
		for (int j=0; j<node.Animators.size(); ++j)
		{
			Animator anim = node.Animators.get(j);
			AnimatorCollisionResponse ancollision = (anim instanceof AnimatorCollisionResponse) ? (AnimatorCollisionResponse)anim : null;
			AnimatorOnClick ancolonclick = (anim instanceof AnimatorOnClick) ? (AnimatorOnClick)anim : null;
			AnimatorGameAI angameai = (anim instanceof AnimatorGameAI) ? (AnimatorGameAI)anim : null;
			Animator3rdPersonCamera an3cam = (anim instanceof Animator3rdPersonCamera) ? (Animator3rdPersonCamera)anim : null;
			
			if (ancollision != null)
				ancollision.World = collw;
			else 
			if (ancolonclick != null)
				ancolonclick.World = collw;
			else
			if (angameai != null)
				angameai.World = collw;
			else
			if (an3cam != null)
				an3cam.World = collw;
			
		} // end for all animators
		
		for (int i=0; i<node.Children.size(); ++i)
		{
			SceneNode child = node.Children.get(i);
			
			if (child != null)
				setCollisionWorldForAllSceneNodes(child, collw);
		}
	}
	

	/**
	 * Returns false while no scene is active, when there is no document or name, or when nothing
	 * matches. Otherwise it returns the result of gotoSceneInstance for the first match in
	 * document order. A case-insensitive search compares lowercased names, so "Level2" matches
	 * "level2".
	 */
	@Override
	public boolean gotoScene(String sceneName, boolean caseSensitive)
	{
		// Search scene
		FlaceScene scene = null;
		
		if (CurrentActiveScene == null)
			return false; // doc is not loaded yet, so wait
		
		if (Document == null || sceneName == null)
			return false;
		
		String lowerSceneName = sceneName.toLowerCase();
		
		for (int i=0; i<Document.Scenes.size(); ++i)
		{	
			scene = Document.Scenes.get(i);
			if (scene == null || scene.Name == null)
				continue;
				
			boolean ok =false;
			
			if (caseSensitive)
			{
				if (scene.Name.equals(sceneName))
					ok = true;
			}
			else
			{
				if (scene.Name.toLowerCase().equals(lowerSceneName))
					ok = true;
			}
			
			if (ok)
			{
				return gotoSceneInstance(scene);
			}
		}
		
		Debug.print(LicenseString);
		
		return false;
	}
	
	@Override
	public void executeJavaScript(String script)
	{
		Debug.print("executing:" + script);
		// The code runs under the label "hotspot".
		ScriptingInterface.getScriptingInterface().executeCode(script, "hotspot");
	}
	
	/**
	 * Opens the URL with an ACTION_VIEW intent on the last activity, and target is not used.
	 * Exceptions, such as a bad URL or no app to handle it, are logged rather than thrown.
	 */
	public static void static_openWebsite(String url, String target)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			CopperCubePlayerActivity.lastActitivy.startActivity(intent);
		}
		catch(Exception e)
		{
			Debug.print("Error opening website:" + e);		
		}
	}
	
	@Override
	public void openWebsite(String url, String target)
	{
		static_openWebsite(url, target);
	}
	
	
	/**
	 * Recursively makes every hotspot in the subtree report its actions back to this engine.
	 */
	private void setActionHandlerForHotspots(SceneNode node)
	{
		if (node == null)
			return;
		
		FlaceHotspotSceneNode hs = (node instanceof FlaceHotspotSceneNode) ? (FlaceHotspotSceneNode)node : null;
		
		if (hs != null)
			hs.ActionHandler = this;
			
		for (int i=0; i<node.Children.size(); ++i)
		{
			SceneNode child = node.Children.get(i);
			
			if (child != null)
				setActionHandlerForHotspots(child);
		}
	}
	
	/**
	 * Pending camera switch. Only the latest request is kept until it is applied.
	 */
	private FlaceCameraSceneNode NextCameraToSetActive;
	
	@Override
	public void setActiveCameraNextFrame(FlaceCameraSceneNode cam)
	{
		if (cam == null)
			return;
			
		NextCameraToSetActive = cam;
	}
	
	/**
	 * Runs after each frame. The camera is applied only if it belongs to the current scene's scene
	 * manager; otherwise it stays pending and is checked again every frame.
	 */
	public void setNextCameraActiveIfNeeded()
	{
		if (NextCameraToSetActive != null && CurrentActiveScene != null && CurrentActiveScene.TheSceneManager != null)
		{
			if (NextCameraToSetActive.TheSceneManager == CurrentActiveScene.TheSceneManager)
			{
				// update camera aspect
				if (TheRenderer != null)
					NextCameraToSetActive.setAutoAspectIfNoFixedSet(LastWidthSet, LastHeightSet);
						
				CurrentActiveScene.TheSceneManager.setActiveCamera(NextCameraToSetActive);
				NextCameraToSetActive = null;
			}
		}
	}

	/**
	 * Finds the scene by exact, case-sensitive name, loads a fresh copy by its index and replaces
	 * it in the document. It re-activates the scene only if the replaced scene was the one shown,
	 * and returns whether loading produced a scene.
	 */
	@Override
	public boolean reloadScene(String sceneName)
	{
		//some checks
		if (CurrentActiveScene == null || Document == null || sceneName == null)
			return false;			
		
		//search scene
		int index = -1;
		FlaceScene scene = null;
		
		for (int i=0; i<Document.Scenes.size(); ++i)
		{
			scene = Document.Scenes.get(i);
			if (scene == null)
				continue;
				
			if (scene.Name != null && sceneName.equals(scene.Name))
			{
				index = i;
				break;
			}
		}
		
		if (index == -1)		
			return false;  //scene not found
		
		
		//preload new scene
		FlaceLoader loader = new FlaceLoader(TheTextureManager, TheSoundManager, this, TheMeshCache);
		FlaceScene newscene = loader.reloadScene(CopperCubePlayerActivity.lastActitivy, index);
		
		if (newscene != null)
		{
			//set new scene		
			boolean isActiveScene = (CurrentActiveScene == scene);
			
			//set scene and preload if necessary
			Document.replaceScene(index, newscene);
			
			if (isActiveScene)
				gotoSceneInstance(newscene);
		}
		
		return newscene != null;
	}
	
}
