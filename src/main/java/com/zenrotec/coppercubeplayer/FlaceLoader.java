package com.zenrotec.coppercubeplayer;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the packed document (Config.DefaultAssetName, "def.ccb") from the assets.
 * 
 * Layout (big-endian, as DataInputStream reads it): bytes 'C','C','B',1, then chunks up to the end
 * of the file, each an i32 tag (four ASCII characters, the first in the low byte), an i32 payload
 * length and the payload. An unknown tag is skipped by its length. CONF comes first, then TEXT,
 * SOUN, MESH and SCRI chunks, then one SCEN chunk per scene, in scene index order. The fields of
 * every chunk, node, animator and action record are listed in shared/ccb-format.md and are read
 * below in that order. A joint's parent comes before it in the joint list of its mesh.
 */
public class FlaceLoader
{
	private TextureManager TheTextureManager;
	private SoundManager TheSoundManager;
	private DisplayEngine TheDisplayEngine;
	private MeshCache TheMeshCache;

	private byte[] Data;
	private ByteArrayInputStream DataStream;
	private DataInputStream In;

	//! the scene whose records are being read
	private FlaceScene CurrentScene;

	public FlaceLoader(TextureManager tm, SoundManager sm, DisplayEngine engine, MeshCache meshCache)
	{
		TheTextureManager = tm;
		TheSoundManager = sm;
		TheDisplayEngine = engine;
		TheMeshCache = meshCache;
	}

	/**
	 * Packs a four character code the way the document stores it, the first character in the low
	 * byte: "fcam" gives 1835098982.
	 */
	public static int getTypeCode(String s)
	{
		return s.charAt(0) | (s.charAt(1) << 8) | (s.charAt(2) << 16) | (s.charAt(3) << 24);
	}

	//! the four characters of a type code
	public static String getTypeString(int code)
	{
		char[] c = new char[4];
		for (int i=0; i<4; ++i)
			c[i] = (char)((code >> (i*8)) & 0xff);
		return new String(c);
	}

	/**
	 * Reads only the CONF chunk into Config and returns the document settings it holds, or null
	 * when there is no readable document.
	 */
	public FlaceDocument quicklyOnlyReadAndroidConfig(Activity activity)
	{
		try
		{
			openDocument(activity);
			FlaceDocument doc = new FlaceDocument();
			
			while (DataStream.available() > 0)
			{
				int tag = In.readInt();
				int len = In.readInt();
				if (tag == getTypeCode("CONF"))
				{
					readConfig(doc);
					return doc;
				}
				skipBytes(len);
			}
		}
		catch (Exception e)
		{
			Debug.print("Could not read configuration of " + Config.DefaultAssetName + ": " + e);
		}
		
		return null;
	}

	/**
	 * Reads the whole document. Returns null and reports the problem when the document is missing
	 * or damaged.
	 */
	public FlaceDocument loadFile(Activity activity)
	{
		try
		{
			openDocument(activity);
			FlaceDocument doc = new FlaceDocument();
			
			while (DataStream.available() > 0)
			{
				int tag = In.readInt();
				int len = In.readInt();
				int end = getReadPosition() + len;
				String tagName = getTypeString(tag);
				
				if (tagName.equals("CONF"))
					readConfig(doc);
				else
				if (tagName.equals("TEXT"))
					readTextureChunk(end);
				else
				if (tagName.equals("SOUN"))
					readSoundChunk(end);
				else
				if (tagName.equals("MESH"))
					readMeshChunk();
				else
				if (tagName.equals("SCRI"))
					readScriptChunk();
				else
				if (tagName.equals("SCEN"))
					doc.addScene(readScene());
				else
					skipBytes(len);
				
				if (getReadPosition() != end)
					throw new IOException("chunk " + tagName + " has a wrong length");
				
				reportProgress();
			}
			
			return doc;
		}
		catch (Exception e)
		{
			reportLoadingError(e);
		}
		catch (OutOfMemoryError e)
		{
			reportOutOfMemory();
		}
		
		return null;
	}

	/**
	 * Reads the scene with the given index anew. Textures, sounds and meshes are taken from their
	 * managers, where the first load left them.
	 */
	public FlaceScene reloadScene(Activity activity, int sceneIndex)
	{
		try
		{
			openDocument(activity);
			int sceneNr = 0;
			
			while (DataStream.available() > 0)
			{
				int tag = In.readInt();
				int len = In.readInt();
				if (tag == getTypeCode("SCEN"))
				{
					if (sceneNr == sceneIndex)
						return readScene();
					++sceneNr;
				}
				skipBytes(len);
			}
		}
		catch (Exception e)
		{
			reportLoadingError(e);
		}
		catch (OutOfMemoryError e)
		{
			reportOutOfMemory();
		}
		
		return null;
	}

	private void reportLoadingError(Exception e)
	{
		String msg = "Could not load " + Config.DefaultAssetName + ": " + e.getMessage();
		Debug.print(msg);
		
		CopperCubePlayerActivity act = CopperCubePlayerActivity.lastActitivy;
		if (act != null)
			act.updateLoadingText(false, msg);
	}

	private void openDocument(Activity activity) throws IOException
	{
		InputStream is = activity.getAssets().open(Config.DefaultAssetName);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		int read;
		while ((read = is.read(buf)) > 0)
			out.write(buf, 0, read);
		is.close();
		
		Data = out.toByteArray();
		DataStream = new ByteArrayInputStream(Data);
		In = new DataInputStream(DataStream);
		
		if (Data.length < 4 || Data[0] != 'C' || Data[1] != 'C' || Data[2] != 'B' || Data[3] != 1)
			throw new IOException("not a document");
		
		skipBytes(4);
	}

	//! absolute offset of the next byte in the file
	private int getReadPosition()
	{
		return Data.length - DataStream.available();
	}

	private void skipBytes(int count) throws IOException
	{
		if (count < 0 || count > DataStream.available())
			throw new IOException("unexpected end of file");
		In.skipBytes(count);
	}

	private void readConfig(FlaceDocument doc) throws IOException
	{
		Config.Runtime_PreferredOrientationModeIsPortrait = In.readBoolean();
		Config.ApplicationTitle = readString();
		Config.Runtime_LoadingText = readString();
		Config.Runtime_LoadingBackgroundColor = In.readInt();
		Config.ShowFPSCounter = In.readBoolean();
		Config.Runtime_LowPrecisionSkinnedAnimation = In.readBoolean();
		doc.CurrentScene = In.readInt();
		doc.AndroidDocumentUpdateMode = In.readInt();
		doc.AndroidDocumentFPS = In.readInt();
	}

	//! an embedded texture: its name, then the image file up to the end of the chunk
	private void readTextureChunk(int end) throws IOException
	{
		String name = readString();
		int start = getReadPosition();
		skipBytes(end - start);
		
		FlaceTexture tex = TheTextureManager.getTextureFromTextureReference(name, true);
		tex.IsEmbedded = true;
		tex.ReadOffsetStart = start;
		tex.BytesSize = end - start;
		tex.DirectDataSource = Arrays.copyOfRange(Data, start, end);
		tex.startLoadingFromDirectDataSource();
	}

	//! an embedded sound: its name, then the sound file up to the end of the chunk
	private void readSoundChunk(int end) throws IOException
	{
		String name = readString();
		int start = getReadPosition();
		skipBytes(end - start);
		
		TheSoundManager.loadSound(name, start, end - start);
	}

	//! a named skinned mesh, shared through the mesh cache
	private void readMeshChunk() throws IOException
	{
		String name = readString();
		SkinnedMesh mesh = readSkinnedMesh();
		mesh.Name = name;
		TheMeshCache.addMesh(mesh);
	}

	//! shows how much of the document has been read, where the loading text asks for it
	private void reportProgress()
	{
		CopperCubePlayerActivity act = CopperCubePlayerActivity.lastActitivy;
		if (act != null && Config.Runtime_LoadingText.indexOf("$PROGRESS$") != -1)
			act.updateLoadingText(true, "" + (int)((long)getReadPosition() * 100 / Data.length));
	}

	private void reportOutOfMemory()
	{
		Debug.print("Out of memory while loading " + Config.DefaultAssetName);
		
		CopperCubePlayerActivity act = CopperCubePlayerActivity.lastActitivy;
		if (act != null)
			act.showOutOfMemoryDialog();
	}

	//! a named script, run before any scene
	private void readScriptChunk() throws IOException
	{
	}

	private FlaceScene readScene() throws IOException
	{
		int kind = In.readInt();
		FlaceScene scene;
		if (kind == 0)
			scene = new FlaceFree3dScene();
		else
		if (kind == 1)
			scene = new FlacePanoramaScene();
		else
			throw new IOException("unknown scene kind: " + kind);
		
		CurrentScene = scene;
		scene.Name = readString();
		scene.BackgroundColor = In.readInt();
		
		SceneManager sm = scene.TheSceneManager;
		sm.Gravity = In.readFloat();
		sm.FogEnabled = In.readBoolean();
		sm.FogDensity = In.readFloat();
		sm.FogColor = In.readInt();
		sm.setAmbientLight(readColorF());
		sm.WindSpeed = In.readFloat();
		sm.WindStrength = In.readFloat();
		
		if (kind == 0)
		{
			FlaceFree3dScene free = (FlaceFree3dScene)scene;
			boolean hasDefaultCamera = In.readBoolean();
			Vect3dF pos = readVect3d();
			Vect3dF target = readVect3d();
			if (hasDefaultCamera)
			{
				free.DefaultCameraPos = pos;
				free.DefaultCameraTarget = target;
			}
		}
		else
		{
			FlacePanoramaScene pano = (FlacePanoramaScene)scene;
			pano.InterfaceTexture = readTexture();
			pano.MinZoom = In.readInt();
			pano.MaxZoom = In.readInt();
			pano.ZoomEnabled = In.readBoolean();
			pano.DefaultHotspotWidth = In.readInt();
			pano.DefaultHotspotHeight = In.readInt();
		}
		
		int count = In.readInt();
		for (int i=0; i<count; ++i)
			scene.RootNode.addChild(readNode());
		
		return scene;
	}

	private SceneNode readNode() throws IOException
	{
		int type = In.readInt();
		int id = In.readInt();
		String name = readString();
		Vect3dF pos = readVect3d();
		Vect3dF rot = readVect3d();
		Vect3dF scale = readVect3d();
		boolean visible = In.readBoolean();
		int culling = In.readInt();
		
		SceneNode node = readNodeBody(type);
		
		node.Type = type;
		node.Id = id;
		node.Name = name;
		node.Pos = pos;
		node.Rot = rot;
		node.Scale = scale;
		node.Visible = visible;
		node.Culling = culling;
		node.TheSceneManager = CurrentScene.TheSceneManager;
		
		int animatorCount = In.readInt();
		for (int i=0; i<animatorCount; ++i)
			node.addAnimator(readAnimator(node));
		
		int childCount = In.readInt();
		for (int i=0; i<childCount; ++i)
			node.addChild(readNode());
		
		node.onDeserializedWithChildren();
		return node;
	}

	//! creates the node of the given type and reads the body of its record
	private SceneNode readNodeBody(int type) throws IOException
	{
		String typeName = getTypeString(type);
		
		if (typeName.equals("fcam"))
		{
			FlaceCameraSceneNode cam = new FlaceCameraSceneNode();
			cam.Active = In.readBoolean();
			cam.Target = readVect3d();
			cam.UpVector = readVect3d();
			cam.Fovy = In.readFloat();
			cam.Aspect = In.readFloat();
			cam.ZNear = In.readFloat();
			cam.ZFar = In.readFloat();
			cam.recalculateProjectionMatrix();
			return cam;
		}
		
		if (typeName.equals("fmsh"))
		{
			FlaceMeshSceneNode mesh = new FlaceMeshSceneNode();
			mesh.DoesCollision = In.readBoolean();
			mesh.ReadonlyMaterials = In.readBoolean();
			mesh.OwnedMesh = readMesh();
			mesh.Box = mesh.OwnedMesh.Box;
			return mesh;
		}
		
		if (typeName.equals("fsky"))
		{
			FlaceSkyBoxSceneNode sky = new FlaceSkyBoxSceneNode();
			sky.OwnedMesh = readMesh();
			sky.Box = sky.OwnedMesh.Box;
			return sky;
		}
		
		if (typeName.equals("fwat"))
		{
			WaterSurfaceSceneNode water = new WaterSurfaceSceneNode();
			water.DoesCollision = In.readBoolean();
			water.OwnedMesh = readMesh();
			water.Box = water.OwnedMesh.Box;
			water.Details = In.readInt();
			water.WaterFlowDirection = readVect2d();
			water.WaveLength = In.readFloat();
			water.WaveHeight = In.readFloat();
			water.WaterColor = In.readInt();
			water.ColorWhenUnderwater = In.readBoolean();
			water.UnderWaterColor = In.readInt();
			water.DrawDebugTexture = In.readBoolean();
			return water;
		}
		
		if (typeName.equals("fanm"))
		{
			FlaceAnimatedMeshSceneNode anm = new FlaceAnimatedMeshSceneNode();
			anm.setMesh(TheMeshCache.getMeshFromName(readString()));
			anm.StartFrame = In.readInt();
			anm.EndFrame = In.readInt();
			anm.Looping = In.readBoolean();
			anm.FramesPerSecond = In.readFloat();
			anm.BlendTimeMs = In.readInt();
			anm.AnimationBlendingEnabled = In.readBoolean();
			
			int count = In.readInt();
			for (int i=0; i<count; ++i)
				anm.Materials.add(readMaterial());
			
			count = In.readInt();
			for (int i=0; i<count; ++i)
			{
				SAnimatedDummySceneNodeChild link = new SAnimatedDummySceneNodeChild();
				link.NodeIDToLink = In.readInt();
				link.JointIdx = In.readInt();
				anm.AnimatedDummySceneNodes.add(link);
			}
			return anm;
		}
		
		if (typeName.equals("fbil"))
		{
			FlaceBillBoardSceneNode bill = new FlaceBillBoardSceneNode();
			bill.SizeX = In.readFloat();
			bill.SizeY = In.readFloat();
			bill.IsVertical = In.readBoolean();
			bill.getMaterial(0).setFrom(readMaterial());
			bill.Box = readBox();
			return bill;
		}
		
		if (typeName.equals("flig"))
		{
			FlaceLightSceneNode light = new FlaceLightSceneNode();
			light.LightData.color = readColorF();
			light.LightData.attenuation = In.readFloat();
			light.LightData.radius = In.readFloat();
			light.LightData.IsDirectional = In.readBoolean();
			light.LightData.Direction = readVect3d();
			light.Box = readBox();
			return light;
		}
		
		if (typeName.equals("fsnd"))
		{
			Flace3DSoundSceneNode snd = new Flace3DSoundSceneNode(TheSoundManager);
			snd.TheSound = TheSoundManager.getSoundFromSoundName(readString());
			snd.Volume = In.readFloat();
			snd.PlayMode = In.readInt();
			snd.PlayAs2D = In.readBoolean();
			snd.MinDistance = In.readFloat();
			snd.MaxDistance = In.readFloat();
			snd.MinTimeInterval = In.readInt();
			snd.MaxTimeInterval = In.readInt();
			snd.DeleteWhenFinished = In.readBoolean();
			snd.Box = readBox();
			return snd;
		}
		
		if (typeName.equals("f2do"))
		{
			Flace2DOverlaySceneNode overlay = new Flace2DOverlaySceneNode(TheDisplayEngine);
			readOverlay(overlay);
			return overlay;
		}
		
		if (typeName.equals("f2dm"))
		{
			Flace2DMobileInputNode input = new Flace2DMobileInputNode(TheDisplayEngine, CurrentScene.TheSceneManager);
			readOverlay(input);
			input.InputMode = In.readInt();
			input.KeyCode = In.readInt();
			input.CursorTex = readTexture();
			return input;
		}
		
		if (typeName.equals("fdmy"))
		{
			FlaceDummyTransformationSceneNode dummy = new FlaceDummyTransformationSceneNode();
			dummy.RelativeTransformationMatrix = readMatrix();
			dummy.Box = readBox();
			return dummy;
		}
		
		if (typeName.equals("fhsp"))
		{
			FlaceHotspotSceneNode hotspot = new FlaceHotspotSceneNode(TheDisplayEngine, TheDisplayEngine);
			hotspot.Width = In.readInt();
			hotspot.Height = In.readInt();
			hotspot.Box = readBox();
			
			Hotspot data = new Hotspot();
			data.TheTexture = readTexture();
			data.caption = readString();
			data.useDateLimit = In.readBoolean();
			data.dateLimit = readString();
			data.bExecuteJavaScript = In.readBoolean();
			data.executeJavaScript = readString();
			data.bGotoScene = In.readBoolean();
			data.gotoScene = readString();
			data.bOpenWebsite = In.readBoolean();
			data.website = readString();
			data.websiteTarget = readString();
			hotspot.HotspotData = data;
			return hotspot;
		}
		
		if (typeName.equals("fpar"))
		{
			FlaceParticleSystemSceneNode ps = new FlaceParticleSystemSceneNode();
			ps.EmittArea = readVect3d();
			ps.Direction = readVect3d();
			ps.MaxAngleDegrees = In.readInt();
			ps.MinLifeTime = In.readInt();
			ps.MaxLifeTime = In.readInt();
			ps.MaxParticles = In.readInt();
			ps.MinStartColor = In.readInt();
			ps.MaxStartColor = In.readInt();
			ps.MinStartSizeX = In.readFloat();
			ps.MinStartSizeY = In.readFloat();
			ps.MaxStartSizeX = In.readFloat();
			ps.MaxStartSizeY = In.readFloat();
			ps.MinParticlesPerSecond = In.readInt();
			ps.MaxParticlesPerSecond = In.readInt();
			ps.FadeOutAffector = In.readBoolean();
			ps.FadeOutTime = In.readInt();
			ps.FadeTargetColor = In.readInt();
			ps.GravityAffector = In.readBoolean();
			ps.Gravity = readVect3d();
			ps.GravityAffectingTime = In.readInt();
			ps.ScaleAffector = In.readBoolean();
			ps.ScaleToX = In.readFloat();
			ps.ScaleToY = In.readFloat();
			ps.getMaterial(0).setFrom(readMaterial());
			return ps;
		}
		
		if (typeName.equals("fpth"))
		{
			FlacePathSceneNode path = new FlacePathSceneNode();
			path.Tightness = In.readFloat();
			path.IsClosedCircle = In.readBoolean();
			int count = In.readInt();
			for (int i=0; i<count; ++i)
				path.Nodes.add(readVect3d());
			path.Box = readBox();
			return path;
		}
		
		if (typeName.equals("fter"))
		{
			FlaceTerrainSceneNode terrain = new FlaceTerrainSceneNode();
			terrain.Box = readBox();
			return terrain;
		}
		
		throw new IOException("unknown scene node type: " + typeName);
	}

	//! the fields shared by 2D overlays and mobile input nodes
	private void readOverlay(Flace2DOverlaySceneNode n) throws IOException
	{
		n.SizeModeIsAbsolute = In.readBoolean();
		n.PosAbsoluteX = In.readInt();
		n.PosAbsoluteY = In.readInt();
		n.SizeAbsoluteWidth = In.readInt();
		n.SizeAbsoluteHeight = In.readInt();
		n.PosRelativeX = In.readFloat();
		n.PosRelativeY = In.readFloat();
		n.SizeRelativeWidth = In.readFloat();
		n.SizeRelativeHeight = In.readFloat();
		n.BackGroundColor = In.readInt();
		n.ShowBackGround = In.readBoolean();
		n.Tex = readTexture();
		n.TexHover = readTexture();
		n.RetainAspectRatio = In.readBoolean();
		n.DrawText = In.readBoolean();
		n.TextAlignment = In.readInt();
		n.Text = readString();
		n.FontName = readString();
		n.TextColor = In.readInt();
		n.AnimateOnHover = In.readBoolean();
		n.OnHoverSetFontColor = In.readBoolean();
		n.HoverFontColor = In.readInt();
		n.OnHoverDrawTexture = In.readBoolean();
		n.OnHoverSetBackgroundColor = In.readBoolean();
		n.HoverBackgroundColor = In.readInt();
	}

	//! a static mesh; its box and those of its buffers are computed from the vertices
	private Mesh readMesh() throws IOException
	{
		Mesh mesh = new Mesh();
		mesh.Box = new Box3dF();
		
		int count = In.readInt();
		for (int i=0; i<count; ++i)
		{
			MeshBuffer mb = readMeshBuffer();
			if (i == 0)
				mesh.Box = mb.Box.clone();
			else
				mesh.Box.addInternalBox(mb.Box);
			mesh.AddMeshBuffer(mb);
		}
		
		return mesh;
	}

	private MeshBuffer readMeshBuffer() throws IOException
	{
		MeshBuffer mb = new MeshBuffer();
		mb.Mat = readMaterial();
		mb.VertexType = In.readInt();
		
		int count = readCount();
		mb.Vertices = new S3DVertexUnified[count];
		for (int i=0; i<count; ++i)
		{
			S3DVertexUnified v = S3DVertexUnified.createInitialized();
			v.Pos = readVect3d();
			v.Normal = readVect3d();
			v.Color = In.readInt();
			v.TCoords = readVect2d();
			v.TCoords2 = readVect2d();
			mb.Vertices[i] = v;
		}
		
		if (mb.VertexType == MeshBuffer.EVT_TANGENTS)
		{
			mb.Tangents = new Vect3dF[count];
			mb.Binormals = new Vect3dF[count];
			for (int i=0; i<count; ++i)
			{
				mb.Tangents[i] = readVect3d();
				mb.Binormals[i] = readVect3d();
			}
		}
		
		count = readCount();
		mb.Indices = new int[count];
		for (int i=0; i<count; ++i)
			mb.Indices[i] = In.readInt();
		
		mb.Box = new Box3dF();
		mb.recalculateBoundingBox();
		return mb;
	}

	private Material readMaterial() throws IOException
	{
		Material mat = new Material();
		mat.Type = In.readInt();
		mat.Tex1 = readTexture();
		mat.Tex2 = readTexture();
		mat.Lighting = In.readBoolean();
		mat.Backfaceculling = In.readBoolean();
		mat.ZWriteEnabled = In.readBoolean();
		mat.ClampTexture1 = In.readBoolean();
		return mat;
	}

	private SkinnedMesh readSkinnedMesh() throws IOException
	{
		SkinnedMesh mesh = new SkinnedMesh();
		mesh.DefaultFPS = In.readFloat();
		
		int count = In.readInt();
		for (int i=0; i<count; ++i)
			mesh.AddMeshBuffer(readMeshBuffer());
		
		count = In.readInt();
		for (int i=0; i<count; ++i)
			readJoint(mesh);
		
		mesh.StaticCollisionBoundingBox = readBox();
		
		count = In.readInt();
		for (int i=0; i<count; ++i)
		{
			NamedAnimationRange range = new NamedAnimationRange();
			range.Name = readString();
			range.Begin = In.readFloat();
			range.End = In.readFloat();
			range.FPS = In.readFloat();
			mesh.addNamedAnimationRange(range);
		}
		
		mesh.finalize();
		return mesh;
	}

	//! reads a joint into AllJoints, as a child of its parent, which comes before it
	private void readJoint(SkinnedMesh mesh) throws IOException
	{
		SkinnedMeshJoint joint = new SkinnedMeshJoint();
		joint.Name = readString();
		int parent = In.readInt();
		joint.LocalMatrix = readMatrix();
		
		int count = In.readInt();
		for (int i=0; i<count; ++i)
			joint.AttachedMeshes.add(In.readInt());
		
		count = In.readInt();
		for (int i=0; i<count; ++i)
		{
			SkinnedMeshPositionKey key = new SkinnedMeshPositionKey();
			key.frame = In.readFloat();
			key.position = readVect3d();
			joint.PositionKeys.add(key);
		}
		
		count = In.readInt();
		for (int i=0; i<count; ++i)
		{
			SkinnedMeshScaleKey key = new SkinnedMeshScaleKey();
			key.frame = In.readFloat();
			key.scale = readVect3d();
			joint.ScaleKeys.add(key);
		}
		
		count = In.readInt();
		for (int i=0; i<count; ++i)
		{
			SkinnedMeshRotationKey key = new SkinnedMeshRotationKey();
			key.frame = In.readFloat();
			float x = In.readFloat();
			float y = In.readFloat();
			float z = In.readFloat();
			key.rotation = new Quaternion(x, y, z, In.readFloat());
			joint.RotationKeys.add(key);
		}
		
		count = In.readInt();
		if (count != -1)
		{
			joint.Weights = new SkinnedMeshWeight[count];
			for (int i=0; i<count; ++i)
			{
				SkinnedMeshWeight w = new SkinnedMeshWeight();
				w.buffer_id = In.readInt();
				w.vertex_id = In.readInt();
				w.strength = In.readFloat();
				joint.Weights[i] = w;
			}
		}
		
		if (parent != -1)
			mesh.AllJoints.get(parent).Children.add(joint);
		mesh.AllJoints.add(joint);
	}

	private Animator readAnimator(SceneNode node) throws IOException
	{
		int type = In.readInt();
		String typeName = getTypeString(type);
		
		throw new IOException("unknown animator type: " + typeName);
	}

	//! reads a handler record: a count of actions, -1 for none
	private ActionHandler readActionHandler() throws IOException
	{
		int count = In.readInt();
		if (count == -1)
			return null;
		
		ActionHandler handler = new ActionHandler(CurrentScene.TheSceneManager);
		for (int i=0; i<count; ++i)
			handler.addAction(readAction());
		
		return handler;
	}

	private Action readAction() throws IOException
	{
		int type = In.readInt();
		String typeName = getTypeString(type);
		
		throw new IOException("unknown action type: " + typeName);
	}

	private String readString() throws IOException
	{
		int len = In.readInt();
		if (len < 0 || len > DataStream.available())
			throw new IOException("unexpected end of file");
		
		byte[] bytes = new byte[len];
		In.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	//! reads the length of an array, which the rest of the file must be able to hold
	private int readCount() throws IOException
	{
		int count = In.readInt();
		if (count < 0 || count > DataStream.available())
			throw new IOException("unexpected end of file");
		return count;
	}

	private Vect3dF readVect3d() throws IOException
	{
		float x = In.readFloat();
		float y = In.readFloat();
		float z = In.readFloat();
		return new Vect3dF(x, y, z);
	}

	private Vect2dF readVect2d() throws IOException
	{
		Vect2dF v = new Vect2dF();
		v.X = In.readFloat();
		v.Y = In.readFloat();
		return v;
	}

	private ColorF readColorF() throws IOException
	{
		return ColorTool.getColorF(In.readInt());
	}

	private Box3dF readBox() throws IOException
	{
		Box3dF box = new Box3dF();
		box.MinEdge = readVect3d();
		box.MaxEdge = readVect3d();
		return box;
	}

	private Matrix4 readMatrix() throws IOException
	{
		Matrix4 m = new Matrix4();
		for (int i=0; i<16; ++i)
			m.setByIndex(i, In.readFloat());
		return m;
	}

	//! reads a texture name, "" for none
	private FlaceTexture readTexture() throws IOException
	{
		String name = readString();
		if (TheTextureManager == null)
			return null;
		return TheTextureManager.getTextureFromTextureReference(name, true);
	}

	//! reads a node id, -1 for none
	private int readNodeId() throws IOException
	{
		return In.readInt();
	}
}
