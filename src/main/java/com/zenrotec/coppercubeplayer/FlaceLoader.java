package com.zenrotec.coppercubeplayer;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the packed document (Config.DefaultAssetName, "def.ccb") from the assets.
 * 
 * Layout (big-endian, as DataInputStream reads it): bytes 'C','C','B',1, then chunks up to the end
 * of the file, each an i32 tag (four ASCII characters, the first in the low byte), an i32 payload
 * length and the payload. An unknown tag is skipped by its length. CONF comes first, then TEXT,
 * SOUN, MESH and SCRI chunks, then one SCEN chunk per scene, in scene index order. The fields of
 * every chunk, node, animator and action record are listed in shared/ccb-format.md and are read
 * below in that order.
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
			}
			
			return doc;
		}
		catch (Exception e)
		{
			reportLoadingError(e);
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
		skipBytes(end - getReadPosition());
	}

	//! an embedded sound: its name, then the sound file up to the end of the chunk
	private void readSoundChunk(int end) throws IOException
	{
		skipBytes(end - getReadPosition());
	}

	//! a named skinned mesh, shared through the mesh cache
	private void readMeshChunk() throws IOException
	{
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
		
		throw new IOException("unknown scene node type: " + typeName);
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
