/*
 * Reads the packed scene document from the app's assets into memory and turns it into a
 * FlaceDocument of scenes, handing embedded textures, sounds, meshes and scripts to their managers
 * along the way. Each public entry point first calls openDocument, which loads the whole asset
 * into Data and checks the header; a chunk loop then dispatches on each tag. Scene chunks are read
 * by recursive descent through readScene, readNode, readNodeBody, readAnimator, readActionHandler
 * and readAction, with small typed read helpers at the end. CurrentScene must be set before any
 * node is read, since nodes, animators and action handlers take its scene manager.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the packed document (Config.DefaultAssetName, "def.ccb") from the assets.
 * 
 * Layout (big-endian, as DataInputStream reads it): bytes 'C','C','B',1, then chunks up to the end
 * of the file, each an i32 tag (four ASCII characters, the first in the low byte), an i32 payload
 * length and the payload. An unknown tag is skipped by its length. CONF comes first, then TEXT,
 * SOUN, MESH and SCRI chunks, then one SCEN chunk per scene, in scene index order. The fields of
 * every chunk, node, animator and action record are listed in README.md ("The def.ccb layout") and are read
 * below in that order. A joint's parent comes before it in the joint list of its mesh.
 */
public class FlaceLoader
{
	/**
	 * These managers receive the embedded resources as their chunks are read. They later resolve
	 * the names that node, material and action records refer to.
	 */
	private TextureManager TheTextureManager;
	private SoundManager TheSoundManager;
	private DisplayEngine TheDisplayEngine;
	private MeshCache TheMeshCache;

	/**
	 * Data holds the whole asset, DataStream is the cursor over it, and In decodes big-endian
	 * values from that cursor. All three are replaced by each openDocument call, so each public
	 * method starts reading from the beginning of the file.
	 */
	private byte[] Data;
	private ByteArrayInputStream DataStream;
	private DataInputStream In;

	//! the scene whose records are being read
	private FlaceScene CurrentScene;

	/**
	 * Only stores the collaborators; nothing is read until a public method opens the document.
	 */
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
		// Each character is shifted into its own byte, the first into bits 0 to 7 and the fourth
		// into bits 24 to 31. The result can then be compared directly with a tag read by readInt.
		return s.charAt(0) | (s.charAt(1) << 8) | (s.charAt(2) << 16) | (s.charAt(3) << 24);
	}

	//! the four characters of a type code
	public static String getTypeString(int code)
	{
		// Undoes getTypeCode: byte i, counted from the low end, becomes character i. So
		// getTypeString(getTypeCode(s)) gives s back for four ASCII characters.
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
			// Discards any earlier read state and leaves the cursor just after the four header
			// bytes.
			openDocument(activity);
			FlaceDocument doc = new FlaceDocument();
			
			// available() on a ByteArrayInputStream is exactly the number of bytes left, so the
			// loop ends at end of file. Chunks before CONF are skipped by their length without
			// being parsed.
			while (DataStream.available() > 0)
			{
				int tag = In.readInt();
				int len = In.readInt();
				if (tag == getTypeCode("CONF"))
				{
					// readConfig writes the global Config fields as well as the returned document.
					// The rest of the file is never read on this path.
					readConfig(doc);
					return doc;
				}
				skipBytes(len);
			}
		}
		catch (Exception e)
		{
			// Only Exception is caught here, and the failure is only logged. Unlike loadFile,
			// nothing is shown in the activity.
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
				// end is the absolute offset just past this payload. TEXT and SOUN use it to find
				// where their file bytes stop, and the position check below uses it for every
				// chunk.
				int end = getReadPosition() + len;
				String tagName = getTypeString(tag);
				
				// The CONF, MESH, SCRI and SCEN readers follow their own field layout and do not
				// receive end. A stated length that disagrees with their fields is therefore
				// caught only by the position check that follows.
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
				
				// Loading stops as soon as a reader has consumed more or fewer bytes than its
				// chunk states. This keeps one damaged chunk from shifting the reading of every
				// later chunk.
				if (getReadPosition() != end)
					throw new IOException("chunk " + tagName + " has a wrong length");
				
				// Called once per chunk, so progress moves in whole-chunk steps; a single large
				// TEXT chunk shows as one jump.
				reportProgress();
			}
			
			return doc;
		}
		catch (Exception e)
		{
			// Both kinds of failure end in a null return after the user is told. The partly built
			// document is never handed out.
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
			// Only SCEN chunks are parsed, and TEXT, SOUN, MESH and SCRI chunks are skipped. Names
			// in the scene therefore resolve against what the managers already hold, and scripts
			// are not run again.
			openDocument(activity);
			int sceneNr = 0;
			
			while (DataStream.available() > 0)
			{
				int tag = In.readInt();
				int len = In.readInt();
				// sceneNr counts SCEN chunks in file order. For sceneIndex 2, the first two SCEN
				// payloads are skipped whole and the third is parsed.
				if (tag == getTypeCode("SCEN"))
				{
					if (sceneNr == sceneIndex)
						return readScene();
					++sceneNr;
				}
				// Runs for every non-scene chunk and for each scene before the wanted one. A
				// negative sceneIndex, or one not less than the scene count, lets the loop reach
				// the end, and null is returned without any message.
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
		// The same text goes to the debug log and, when an activity is known, to its loading text.
		// Here the first argument is false; reportProgress passes true.
		String msg = "Could not load " + Config.DefaultAssetName + ": " + e.getMessage();
		Debug.print(msg);
		
		CopperCubePlayerActivity act = CopperCubePlayerActivity.lastActitivy;
		if (act != null)
			act.updateLoadingText(false, msg);
	}

	private void openDocument(Activity activity) throws IOException
	{
		// The asset is copied completely into memory in 16 KB reads. Every later offset, such as
		// chunk ends and texture start offsets, is a position in this one array.
		InputStream is = activity.getAssets().open(Config.DefaultAssetName);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		int read;
		// The loop ends when read returns -1 at end of stream.
		while ((read = is.read(buf)) > 0)
			out.write(buf, 0, read);
		is.close();
		
		Data = out.toByteArray();
		DataStream = new ByteArrayInputStream(Data);
		In = new DataInputStream(DataStream);
		
		// Checking the array directly makes a file shorter than four bytes fail with "not a
		// document". The fourth byte must be the value 1, not the character '1'.
		if (Data.length < 4 || Data[0] != 'C' || Data[1] != 'C' || Data[2] != 'B' || Data[3] != 1)
			throw new IOException("not a document");
		
		// Moves the cursor past the header, so a caller's first readInt reads a chunk tag.
		skipBytes(4);
	}

	//! absolute offset of the next byte in the file
	private int getReadPosition()
	{
		// Example: a 1,000-byte file with 988 bytes left is at offset 12, just after the header
		// and one chunk header.
		return Data.length - DataStream.available();
	}

	private void skipBytes(int count) throws IOException
	{
		// The count is bounded by what is left in memory, so a damaged length ends in an
		// IOException instead of a partial skip that DataInputStream.skipBytes could return
		// without failing.
		if (count < 0 || count > DataStream.available())
			throw new IOException("unexpected end of file");
		In.skipBytes(count);
	}

	private void readConfig(FlaceDocument doc) throws IOException
	{
		// Fields come in a fixed order with no per-field tags. The Config values are written
		// through the class, so they take effect for the whole app, including when called from
		// quicklyOnlyReadAndroidConfig.
		Config.Runtime_PreferredOrientationModeIsPortrait = In.readBoolean();
		Config.ApplicationTitle = readString();
		Config.Runtime_LoadingText = readString();
		Config.Runtime_LoadingBackgroundColor = In.readInt();
		Config.ShowFPSCounter = In.readBoolean();
		Config.Runtime_LowPrecisionSkinnedAnimation = In.readBoolean();
		// Three ints follow for the document itself and are stored as read, without range checks.
		doc.CurrentScene = In.readInt();
		doc.AndroidDocumentUpdateMode = In.readInt();
		doc.AndroidDocumentFPS = In.readInt();
	}

	//! an embedded texture: its name, then the image file up to the end of the chunk
	private void readTextureChunk(int end) throws IOException
	{
		// The image bytes run from just after the name up to end.
		String name = readString();
		int start = getReadPosition();
		// Skipping before touching the texture manager means a name that runs past the chunk end
		// fails in skipBytes before any texture is obtained.
		skipBytes(end - start);
		
		FlaceTexture tex = TheTextureManager.getTextureFromTextureReference(name, true);
		tex.IsEmbedded = true;
		tex.ReadOffsetStart = start;
		tex.BytesSize = end - start;
		// The texture gets its own copy of the image bytes; for example, start 200 and end 1,224
		// copy 1,024 bytes. The offset and size it came from are recorded as well.
		tex.DirectDataSource = Arrays.copyOfRange(Data, start, end);
		tex.startLoadingFromDirectDataSource();
	}

	//! an embedded sound: its name, then the sound file up to the end of the chunk
	private void readSoundChunk(int end) throws IOException
	{
		String name = readString();
		int start = getReadPosition();
		skipBytes(end - start);
		
		// Only the absolute offset and byte count within the document are passed on; no sound
		// bytes are copied here.
		TheSoundManager.loadSound(name, start, end - start);
	}

	//! a named skinned mesh, shared through the mesh cache
	private void readMeshChunk() throws IOException
	{
		String name = readString();
		SkinnedMesh mesh = readSkinnedMesh();
		// The name is set after reading so the mesh enters the cache under it. fanm nodes later
		// fetch it by that name, which is why MESH chunks must precede the scenes that use them.
		mesh.Name = name;
		TheMeshCache.addMesh(mesh);
	}

	//! shows how much of the document has been read, where the loading text asks for it
	private void reportProgress()
	{
		CopperCubePlayerActivity act = CopperCubePlayerActivity.lastActitivy;
		// The product is taken as a long because position times 100 exceeds the int range for
		// files over about 21 MB. For 3,000 of 12,000 bytes the result is 25.
		if (act != null && Config.Runtime_LoadingText.indexOf("$PROGRESS$") != -1)
			act.updateLoadingText(true, "" + (int)((long)getReadPosition() * 100 / Data.length));
	}

	private void reportOutOfMemory()
	{
		// Handled apart from loading errors because OutOfMemoryError is not an Exception.
		Debug.print("Out of memory while loading " + Config.DefaultAssetName);
		
		CopperCubePlayerActivity act = CopperCubePlayerActivity.lastActitivy;
		if (act != null)
			act.showOutOfMemoryDialog();
	}

	//! a named script, run before any scene
	private void readScriptChunk() throws IOException
	{
		String name = readString();
		String source = readString();
		// The script runs as soon as its chunk is read, so it runs before any later SCEN chunk is
		// built. It runs only under loadFile, because reloadScene skips SCRI chunks.
		ScriptingInterface.getScriptingInterface().executeCode(source, name);
	}

	private FlaceScene readScene() throws IOException
	{
		// Kind 0 gives a free 3D scene and kind 1 a panorama. Any other value stops the load,
		// because the rest of the record depends on the kind.
		int kind = In.readInt();
		FlaceScene scene;
		if (kind == 0)
			scene = new FlaceFree3dScene();
		else
		if (kind == 1)
			scene = new FlacePanoramaScene();
		else
			throw new IOException("unknown scene kind: " + kind);
		
		// Must be set before any node is read: readNode, readAnimator, readActionHandler and the
		// f2dm body all take the scene manager from CurrentScene.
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
			// Position and target are read whether or not the flag is set, keeping the stream
			// aligned. They are applied only when the flag is true; otherwise the fields stay as
			// the new scene set them.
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
			// The panorama fields replace the camera block of a free 3D scene in the record.
			pano.InterfaceTexture = readTexture();
			pano.MinZoom = In.readInt();
			pano.MaxZoom = In.readInt();
			pano.ZoomEnabled = In.readBoolean();
			pano.DefaultHotspotWidth = In.readInt();
			pano.DefaultHotspotHeight = In.readInt();
		}
		
		// Top-level nodes become children of the scene's root node, each read together with its
		// whole subtree.
		int count = In.readInt();
		for (int i=0; i<count; ++i)
			scene.RootNode.addChild(readNode());
		
		return scene;
	}

	private SceneNode readNode() throws IOException
	{
		// The common header comes before the type-specific body, but the node object can only be
		// created once the body's type is known. So the header is kept in locals and copied in
		// afterwards.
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
		// Every node gets the scene manager of the scene being read, which is why CurrentScene
		// must be set first.
		node.TheSceneManager = CurrentScene.TheSceneManager;
		
		// Animators are read after the body so readAnimator can check the node's class, and before
		// the children, matching the record order.
		int animatorCount = In.readInt();
		for (int i=0; i<animatorCount; ++i)
			node.addAnimator(readAnimator(node));
		
		int childCount = In.readInt();
		// The recursion follows the tree, one call level per level of nesting.
		for (int i=0; i<childCount; ++i)
			node.addChild(readNode());
		
		// Called only after all children are attached, so it sees the complete subtree.
		node.onDeserializedWithChildren();
		return node;
	}

	//! creates the node of the given type and reads the body of its record
	private SceneNode readNodeBody(int type) throws IOException
	{
		// Node records carry no length, so an unknown type cannot be skipped and ends the load at
		// the throw below. The same holds for animators and actions.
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
			// Computed only after all lens fields are set, because the projection is built from
			// them.
			cam.recalculateProjectionMatrix();
			return cam;
		}
		
		if (typeName.equals("fmsh"))
		{
			FlaceMeshSceneNode mesh = new FlaceMeshSceneNode();
			mesh.DoesCollision = In.readBoolean();
			mesh.ReadonlyMaterials = In.readBoolean();
			mesh.OwnedMesh = readMesh();
			// The node shares the mesh's Box3dF object rather than holding a copy; the sky box and
			// water nodes do the same.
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
			// The water settings follow the mesh, so a change in the mesh record shifts all of
			// them.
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
			// The mesh is fetched from the cache by name, which MESH chunks filled earlier in the
			// file.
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
				// Each link pairs a node id with a joint index of the mesh. The ids are stored as
				// read, not resolved here.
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
			// The read material is copied into the node's material 0 rather than replacing that
			// object; the particle system does the same.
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
			// A mobile input node extends the overlay record: first the shared overlay fields,
			// then three fields of its own.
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
			// The display engine is passed for both constructor arguments.
			FlaceHotspotSceneNode hotspot = new FlaceHotspotSceneNode(TheDisplayEngine, TheDisplayEngine);
			hotspot.Width = In.readInt();
			hotspot.Height = In.readInt();
			hotspot.Box = readBox();
			
			Hotspot data = new Hotspot();
			data.TheTexture = readTexture();
			data.caption = readString();
			// Each hotspot option is a flag followed by its string. The string is present in the
			// file even when the flag is false, so both are always read.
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
			// The particle settings are read in the fixed record order; a single misplaced field
			// here would misread the rest of the scene.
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
			// The path points are read in order. A count of zero leaves the list as the node
			// created it.
			int count = In.readInt();
			for (int i=0; i<count; ++i)
				path.Nodes.add(readVect3d());
			path.Box = readBox();
			return path;
		}
		
		if (typeName.equals("fter"))
		{
			FlaceTerrainSceneNode terrain = new FlaceTerrainSceneNode();
			// Only a box is read for terrain records.
			terrain.Box = readBox();
			return terrain;
		}
		
		throw new IOException("unknown scene node type: " + typeName);
	}

	//! the fields shared by 2D overlays and mobile input nodes
	private void readOverlay(Flace2DOverlaySceneNode n) throws IOException
	{
		// Both overlay kinds depend on this exact order, with the hover fields last.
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
		// This empty box is what remains when the mesh has no buffers.
		mesh.Box = new Box3dF();
		
		int count = In.readInt();
		for (int i=0; i<count; ++i)
		{
			MeshBuffer mb = readMeshBuffer();
			// The first buffer's box is cloned so that growing the mesh box with later buffers
			// does not change that buffer's own box. For example, buffers spanning x 0..1 and x
			// 2..3 give a mesh box spanning 0..3.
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
		
		// readCount limits the count to the bytes left, so a damaged count fails before a huge
		// array is allocated. Each vertex then takes 44 bytes: two 3D vectors, one int and two 2D
		// vectors.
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
		
		// Tangent and binormal pairs follow the whole vertex list rather than each vertex, and
		// only for this vertex type. They add 24 bytes per vertex.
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
		
		// Indices are 4-byte ints; three vertices with three indices take 132 + 12 bytes for a
		// plain vertex type.
		count = readCount();
		mb.Indices = new int[count];
		for (int i=0; i<count; ++i)
			mb.Indices[i] = In.readInt();
		
		mb.Box = new Box3dF();
		// The buffer's box is computed from its vertices, not read from the file.
		mb.recalculateBoundingBox();
		return mb;
	}

	private Material readMaterial() throws IOException
	{
		Material mat = new Material();
		// The same material record is used by mesh buffers, billboards, particle systems and
		// animated mesh nodes.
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
		
		// Joints follow all buffers. Each joint's parent index refers to a joint read earlier in
		// this loop.
		count = In.readInt();
		for (int i=0; i<count; ++i)
			readJoint(mesh);
		
		// Read after the joints, as the record order places it.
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
		
		// Called last, once buffers, joints, the box and all named ranges are in place.
		mesh.finalize();
		return mesh;
	}

	//! reads a joint into AllJoints, as a child of its parent, which comes before it
	private void readJoint(SkinnedMesh mesh) throws IOException
	{
		SkinnedMeshJoint joint = new SkinnedMeshJoint();
		joint.Name = readString();
		// The parent is an index into AllJoints as filled so far; -1 marks a root joint.
		int parent = In.readInt();
		joint.LocalMatrix = readMatrix();
		
		int count = In.readInt();
		// Each attached entry is an int, stored as read.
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
			// The four floats are passed to Quaternion in file order, the fourth one last.
			key.rotation = new Quaternion(x, y, z, In.readFloat());
			joint.RotationKeys.add(key);
		}
		
		count = In.readInt();
		// A weight count of -1 leaves Weights as the new joint had it. This differs from a count
		// of 0, which sets an empty array.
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
		
		// Linking happens before this joint is appended, so a parent index must be below the
		// current size. For joints A (-1), B (0) and C (1), C joins B's children and ends at index
		// 2.
		if (parent != -1)
			mesh.AllJoints.get(parent).Children.add(joint);
		mesh.AllJoints.add(joint);
	}

	/**
	 * Reads an animator of the given node. The engine passes every event to the active camera's
	 * animators, so animators on camera nodes do not register for events themselves.
	 */
	private Animator readAnimator(SceneNode node) throws IOException
	{
		int type = In.readInt();
		String typeName = getTypeString(type);
		SceneManager sm = CurrentScene.TheSceneManager;
		// camera is null unless the animator belongs to a camera node. The afps and amdv animators
		// receive it as is.
		CameraSceneNode camera = (node instanceof CameraSceneNode) ? (CameraSceneNode)node : null;
		
		if (typeName.equals("a3pc"))
		{
			Animator3rdPersonCamera a = new Animator3rdPersonCamera();
			// Node ids are kept as ints here; no lookup happens during loading.
			a.SceneNodeIDToFollow = readNodeId();
			a.FollowSmoothingSpeed = In.readFloat();
			a.FollowMode = In.readInt();
			a.AdditionalRotationForLooking = readVect3d();
			a.TargetHeight = In.readFloat();
			a.CollidesWithWorld = In.readBoolean();
			return a;
		}
		
		if (typeName.equals("atex"))
		{
			AnimatorAnimateTextures a = new AnimatorAnimateTextures();
			a.Textures = new ArrayList<FlaceTexture>();
			int count = In.readInt();
			for (int i=0; i<count; ++i)
				a.Textures.add(readTexture());
			a.Loop = In.readBoolean();
			a.TimePerFrame = In.readInt();
			a.TextureChangeType = In.readInt();
			a.TextureIndexToChange = In.readInt();
			return a;
		}
		
		if (typeName.equals("afps"))
		{
			AnimatorCameraFPS a = new AnimatorCameraFPS(camera, TheDisplayEngine);
			a.MaxVerticalAngle = In.readFloat();
			a.moveSpeed = In.readFloat();
			a.jumpSpeed = In.readFloat();
			a.rotateSpeed = In.readFloat();
			a.moveByMouseDown = In.readBoolean();
			a.moveByMouseMove = In.readBoolean();
			a.NoVerticalMovement = In.readBoolean();
			a.MoveSmoothing = In.readInt();
			a.setMayMove(In.readBoolean());
			return a;
		}
		
		if (typeName.equals("amdv"))
		{
			AnimatorCameraModelViewer a = new AnimatorCameraModelViewer(camera, TheDisplayEngine);
			a.RotateSpeed = In.readFloat();
			a.Radius = In.readFloat();
			a.NoVerticalMovement = In.readBoolean();
			a.SlideAfterMovementEnd = In.readBoolean();
			a.SlidingSpeed = In.readFloat();
			a.AllowZooming = In.readBoolean();
			a.MinZoom = In.readFloat();
			a.MaxZoom = In.readFloat();
			a.ZoomSpeed = In.readFloat();
			return a;
		}
		
		if (typeName.equals("acol"))
		{
			AnimatorCollisionResponse a = new AnimatorCollisionResponse();
			a.Radius = readVect3d();
			a.Translation = readVect3d();
			a.AffectedByGravity = In.readBoolean();
			a.UseInclination = In.readBoolean();
			a.UseFixedSlidingSpeed = In.readBoolean();
			a.SlidingSpeed = In.readFloat();
			return a;
		}
		
		if (typeName.equals("aext"))
		{
			AnimatorExtensionScript a = new AnimatorExtensionScript(sm);
			a.JsClassName = readString();
			readExtensionScriptProperties(a.Properties);
			return a;
		}
		
		if (typeName.equals("acir"))
		{
			AnimatorFlyCircle a = new AnimatorFlyCircle();
			a.Center = readVect3d();
			a.Direction = readVect3d();
			a.Radius = In.readFloat();
			a.Speed = In.readFloat();
			// init is called only after all four circle fields are set.
			a.init();
			return a;
		}
		
		if (typeName.equals("astr"))
		{
			AnimatorFlyStraight a = new AnimatorFlyStraight();
			a.Start = readVect3d();
			a.End = readVect3d();
			a.TimeForWay = In.readInt();
			a.Loop = In.readBoolean();
			a.DeleteMeAfterEndReached = In.readBoolean();
			a.AnimateCameraTargetInsteadOfPosition = In.readBoolean();
			a.ActionToExecuteOnEnd = readActionHandler();
			a.ExecuteActionOnEndOnlyIfTimeSmallerThen = In.readInt();
			// recalculateImidiateValues is called only once every field, including the end action
			// handler, has been read.
			a.recalculateImidiateValues();
			return a;
		}
		
		if (typeName.equals("apth"))
		{
			AnimatorFollowPath a = new AnimatorFollowPath(sm);
			a.TimeNeeded = In.readInt();
			a.LookIntoMovementDirection = In.readBoolean();
			a.AdditionalRotation = readVect3d();
			a.PathToFollow = readString();
			a.TimeDisplacement = In.readInt();
			a.EndMode = In.readInt();
			a.CameraToSwitchTo = readString();
			a.OnlyMoveWhenCameraActive = In.readBoolean();
			a.TheActionHandler = readActionHandler();
			return a;
		}
		
		if (typeName.equals("agai"))
		{
			AnimatorGameAI a = new AnimatorGameAI(sm);
			a.AIType = In.readInt();
			a.MovementSpeed = In.readFloat();
			a.ActivationRadius = In.readFloat();
			a.CanFly = In.readBoolean();
			a.Health = In.readInt();
			a.PatrolRadius = In.readInt();
			a.RotationSpeedMs = In.readInt();
			a.AdditionalRotationForLooking = readVect3d();
			a.Tags = readString();
			a.AttacksAIWithTags = readString();
			a.StandAnimation = readString();
			a.WalkAnimation = readString();
			a.DieAnimation = readString();
			a.AttackAnimation = readString();
			a.PathIdToFollow = readNodeId();
			a.PatrolWaitTimeMs = In.readInt();
			a.ActionHandlerOnActivate = readActionHandler();
			a.ActionHandlerOnAttack = readActionHandler();
			a.ActionHandlerOnHit = readActionHandler();
			a.ActionHandlerOnDie = readActionHandler();
			return a;
		}
		
		if (typeName.equals("akey"))
		{
			// camera == null passes true for animators on non-camera nodes and false on camera
			// nodes; the same pattern applies to aclk and akpr.
			AnimatorKeyboardControlled a = new AnimatorKeyboardControlled(sm, camera == null);
			a.StandAnimation = readString();
			a.WalkAnimation = readString();
			a.RunAnimation = readString();
			a.JumpAnimation = readString();
			a.JumpSpeed = In.readFloat();
			a.MoveSpeed = In.readFloat();
			a.RunSpeed = In.readFloat();
			a.RotateSpeed = In.readFloat();
			a.PauseAfterJump = In.readBoolean();
			a.FollowSmoothingSpeed = In.readFloat();
			a.UseAcceleration = In.readBoolean();
			a.AccelerationSpeed = In.readFloat();
			a.DecelerationSpeed = In.readFloat();
			a.AdditionalRotationForLooking = readVect3d();
			a.DisableWithoutActiveCamera = In.readBoolean();
			return a;
		}
		
		if (typeName.equals("aclk"))
		{
			AnimatorOnClick a = new AnimatorOnClick(sm, camera == null, TheDisplayEngine);
			a.BoundingBoxTestOnly = In.readBoolean();
			a.CollidesWithWorld = In.readBoolean();
			a.TheActionHandler = readActionHandler();
			return a;
		}
		
		if (typeName.equals("acld"))
		{
			AnimatorOnCollide a = new AnimatorOnCollide(sm);
			a.EnterType = In.readInt();
			a.ProximityType = In.readInt();
			a.Range = In.readFloat();
			a.AreaType = In.readInt();
			a.RangeBox = readVect3d();
			a.SceneNodeToTest = readNodeId();
			a.TheActionHandler = readActionHandler();
			return a;
		}
		
		if (typeName.equals("afst"))
		{
			AnimatorOnFirstFrame a = new AnimatorOnFirstFrame(sm);
			a.AlsoOnReload = In.readBoolean();
			a.TheActionHandler = readActionHandler();
			return a;
		}
		
		if (typeName.equals("akpr"))
		{
			AnimatorOnKeyPress a = new AnimatorOnKeyPress(sm, camera == null);
			a.KeyPressType = In.readInt();
			a.KeyCode = In.readInt();
			a.IfCameraOnlyDoIfActive = In.readBoolean();
			a.TheActionHandler = readActionHandler();
			return a;
		}
		
		if (typeName.equals("amov"))
		{
			AnimatorOnMove a = new AnimatorOnMove(sm, TheDisplayEngine);
			a.BoundingBoxTestOnly = In.readBoolean();
			a.CollidesWithWorld = In.readBoolean();
			a.ActionHandlerOnEnter = readActionHandler();
			a.ActionHandlerOnLeave = readActionHandler();
			return a;
		}
		
		if (typeName.equals("arot"))
		{
			AnimatorRotation a = new AnimatorRotation();
			a.Rotation = readVect3d();
			return a;
		}
		
		if (typeName.equals("atim"))
		{
			AnimatorTimer a = new AnimatorTimer(sm);
			a.TickEveryMs = In.readInt();
			a.TheActionHandler = readActionHandler();
			return a;
		}
		
		throw new IOException("unknown animator type: " + typeName);
	}

	//! reads a count and that many ExtensionScriptProperty records into the list
	private void readExtensionScriptProperties(ArrayList<ExtensionScriptProperty> list) throws IOException
	{
		int count = In.readInt();
		for (int i=0; i<count; ++i)
		{
			ExtensionScriptProperty p = new ExtensionScriptProperty();
			p.Type = In.readInt();
			p.Name = readString();
			
			// The value field read depends on the type, and any type not listed reads an int into
			// IntValue. So each property record is a type, a name and exactly one value.
			if (p.Type == ExtensionScriptProperty.EESP_TYPE_FLOAT)
				p.FloatValue = In.readFloat();
			else
			if (p.Type == ExtensionScriptProperty.EESP_TYPE_STRING)
				p.StringValue = readString();
			else
			if (p.Type == ExtensionScriptProperty.EESP_TYPE_VECTOR)
				p.VectorValue = readVect3d();
			else
			if (p.Type == ExtensionScriptProperty.EESP_TYPE_TEXTURE)
				p.TextureValue = readTexture();
			else
			if (p.Type == ExtensionScriptProperty.EESP_TYPE_FUNCTION)
				p.ActionHandlerValue = readActionHandler();
			else
				p.IntValue = In.readInt();
			
			list.add(p);
		}
	}

	//! reads a handler record: a count of actions, -1 for none
	private ActionHandler readActionHandler() throws IOException
	{
		int count = In.readInt();
		// -1 gives null, while 0 gives a handler with no actions.
		if (count == -1)
			return null;
		
		ActionHandler handler = new ActionHandler(CurrentScene.TheSceneManager);
		// Actions can hold handlers of their own (ccln, cif_, csht, and function properties of
		// cext), so this recursion can nest to any depth the file describes.
		for (int i=0; i<count; ++i)
			handler.addAction(readAction());
		
		return handler;
	}

	private Action readAction() throws IOException
	{
		int type = In.readInt();
		String typeName = getTypeString(type);
		
		if (typeName.equals("cpos"))
		{
			ActionChangeSceneNodePosition a = new ActionChangeSceneNodePosition();
			a.PositionChangeType = In.readInt();
			a.SceneNodeToChangePosition = readNodeId();
			a.ChangeCurrentSceneNode = In.readBoolean();
			a.SceneNodeRelativeTo = readNodeId();
			a.RelativeToCurrentSceneNode = In.readBoolean();
			a.Vector = readVect3d();
			a.Area3DEnd = readVect3d();
			a.UseAnimatedMovement = In.readBoolean();
			a.TimeNeededForMovementMs = In.readInt();
			return a;
		}
		
		if (typeName.equals("crot"))
		{
			ActionChangeSceneNodeRotation a = new ActionChangeSceneNodeRotation();
			a.RotationChangeType = In.readInt();
			a.SceneNodeToChangeRotation = readNodeId();
			a.ChangeCurrentSceneNode = In.readBoolean();
			a.Vector = readVect3d();
			a.RotateAnimated = In.readBoolean();
			a.TimeNeededForRotationMs = In.readInt();
			return a;
		}
		
		if (typeName.equals("cscl"))
		{
			ActionChangeSceneNodeScale a = new ActionChangeSceneNodeScale();
			a.ScaleChangeType = In.readInt();
			a.SceneNodeToChangeScale = readNodeId();
			a.ChangeCurrentSceneNode = In.readBoolean();
			a.Vector = readVect3d();
			return a;
		}
		
		if (typeName.equals("ctex"))
		{
			ActionChangeSceneNodeTexture a = new ActionChangeSceneNodeTexture();
			a.TextureChangeType = In.readInt();
			a.SceneNodeToChange = readNodeId();
			a.ChangeCurrentSceneNode = In.readBoolean();
			a.TheTexture = readTexture();
			a.IndexToChange = In.readInt();
			return a;
		}
		
		if (typeName.equals("ccln"))
		{
			ActionCloneSceneNode a = new ActionCloneSceneNode();
			a.SceneNodeToClone = readNodeId();
			a.CloneCurrentSceneNode = In.readBoolean();
			a.TheActionHandler = readActionHandler();
			return a;
		}
		
		if (typeName.equals("cdel"))
		{
			ActionDeleteSceneNode a = new ActionDeleteSceneNode();
			a.SceneNodeToDelete = readNodeId();
			a.DeleteCurrentSceneNode = In.readBoolean();
			a.TimeAfterDelete = In.readInt();
			return a;
		}
		
		if (typeName.equals("cjsc"))
		{
			ActionExecuteJavaScript a = new ActionExecuteJavaScript();
			a.JScript = readString();
			return a;
		}
		
		if (typeName.equals("cext"))
		{
			ActionExtensionScript a = new ActionExtensionScript();
			a.JsClassName = readString();
			readExtensionScriptProperties(a.Properties);
			return a;
		}
		
		if (typeName.equals("cif_"))
		{
			ActionIf a = new ActionIf();
			a.VariableName = readString();
			a.ComparisonType = In.readInt();
			a.ValueType = In.readInt();
			a.Value = readString();
			// The then-handler comes before the else-handler, and each is a full handler record
			// that may be -1.
			a.TheActionHandler = readActionHandler();
			a.TheElseActionHandler = readActionHandler();
			return a;
		}
		
		if (typeName.equals("cinv"))
		{
			ActionMakeSceneNodeInvisible a = new ActionMakeSceneNodeInvisible();
			a.InvisibleMakeType = In.readInt();
			a.SceneNodeToMakeInvisible = readNodeId();
			a.ChangeCurrentSceneNode = In.readBoolean();
			return a;
		}
		
		if (typeName.equals("cweb"))
		{
			ActionOpenWebpage a = new ActionOpenWebpage();
			a.Webpage = readString();
			a.Target = readString();
			return a;
		}
		
		if (typeName.equals("cpls"))
		{
			ActionPlaySound a = new ActionPlaySound(TheSoundManager);
			a.TheSound = readSound();
			a.PlayLooped = In.readBoolean();
			a.Volume = In.readFloat();
			a.SceneNodeToPlayAt = readNodeId();
			a.PlayAtCurrentSceneNode = In.readBoolean();
			a.Position3D = readVect3d();
			a.MinDistance = In.readFloat();
			a.MaxDistance = In.readFloat();
			a.PlayAs2D = In.readBoolean();
			return a;
		}
		
		// Quit records have no fields after the tag.
		if (typeName.equals("cqui"))
			return new ActionQuit(TheDisplayEngine);
		
		if (typeName.equals("crel"))
		{
			ActionReloadScene a = new ActionReloadScene();
			a.SceneName = readString();
			return a;
		}
		
		if (typeName.equals("crst"))
		{
			ActionRestartBehaviors a = new ActionRestartBehaviors();
			a.SceneNodeToRestart = readNodeId();
			a.ChangeCurrentSceneNode = In.readBoolean();
			return a;
		}
		
		if (typeName.equals("ccam"))
		{
			ActionSetActiveCamera a = new ActionSetActiveCamera();
			a.CameraToSetActive = readNodeId();
			return a;
		}
		
		if (typeName.equals("ctgt"))
		{
			ActionSetCameraTarget a = new ActionSetCameraTarget();
			a.PositionChangeType = In.readInt();
			a.SceneNodeToChangePosition = readNodeId();
			a.ChangeCurrentSceneNode = In.readBoolean();
			a.SceneNodeRelativeTo = readNodeId();
			a.RelativeToCurrentSceneNode = In.readBoolean();
			a.Vector = readVect3d();
			a.UseAnimatedMovement = In.readBoolean();
			a.TimeNeededForMovementMs = In.readInt();
			return a;
		}
		
		if (typeName.equals("cvar"))
		{
			ActionSetOrChangeAVariable a = new ActionSetOrChangeAVariable();
			a.VariableName = readString();
			a.Operation = In.readInt();
			a.ValueType = In.readInt();
			a.Value = readString();
			return a;
		}
		
		if (typeName.equals("ctxt"))
		{
			ActionSetOverlayText a = new ActionSetOverlayText();
			a.SceneNodeToChange = readNodeId();
			a.ChangeCurrentSceneNode = In.readBoolean();
			a.Text = readString();
			return a;
		}
		
		if (typeName.equals("cani"))
		{
			ActionSetSceneNodeAnimation a = new ActionSetSceneNodeAnimation();
			a.SceneNodeToChangeAnim = readNodeId();
			a.ChangeCurrentSceneNode = In.readBoolean();
			a.Loop = In.readBoolean();
			a.AnimName = readString();
			return a;
		}
		
		if (typeName.equals("csht"))
		{
			ActionShoot a = new ActionShoot();
			a.ShootType = In.readInt();
			a.Damage = In.readInt();
			a.BulletSpeed = In.readFloat();
			a.SceneNodeToUseAsBullet = readNodeId();
			a.WeaponRange = In.readFloat();
			a.SceneNodeToShootFrom = readNodeId();
			a.ShootToCameraTarget = In.readBoolean();
			a.AdditionalDirectionRotation = readVect3d();
			a.ActionHandlerOnImpact = readActionHandler();
			a.ShootDisplacement = readVect3d();
			return a;
		}
		
		if (typeName.equals("csta"))
		{
			ActionStopSound a = new ActionStopSound(TheSoundManager);
			a.SoundFileName = readString();
			a.SoundChangeType = In.readInt();
			return a;
		}
		
		if (typeName.equals("csts"))
		{
			ActionStopSpecificSound a = new ActionStopSpecificSound(TheSoundManager);
			a.TheSound = readSound();
			return a;
		}
		
		if (typeName.equals("cstv"))
		{
			ActionStoreLoadVariable a = new ActionStoreLoadVariable();
			a.VariableName = readString();
			a.Load = In.readBoolean();
			return a;
		}
		
		if (typeName.equals("cscn"))
		{
			ActionSwitchToScene a = new ActionSwitchToScene();
			a.SceneName = readString();
			return a;
		}
		
		throw new IOException("unknown action type: " + typeName);
	}

	private String readString() throws IOException
	{
		// A string is an int length followed by that many UTF-8 bytes; length 3 is followed by
		// three bytes, and 0 gives an empty string. The bound check keeps a damaged length from
		// allocating more than the file holds.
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
		// Zero is allowed and gives an empty array. The upper bound counts bytes, not elements, so
		// it only rules out lengths the file cannot hold.
		if (count < 0 || count > DataStream.available())
			throw new IOException("unexpected end of file");
		return count;
	}

	private Vect3dF readVect3d() throws IOException
	{
		// The components are read as x, y, z, the order every vector in the record uses.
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
		// Colors are stored as one int and converted to float components by ColorTool.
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
		// The 16 floats are stored by index in file order.
		for (int i=0; i<16; ++i)
			m.setByIndex(i, In.readFloat());
		return m;
	}

	//! reads a texture name, "" for none
	private FlaceTexture readTexture() throws IOException
	{
		// The name is read even without a manager, so the stream stays in step.
		String name = readString();
		if (TheTextureManager == null)
			return null;
		return TheTextureManager.getTextureFromTextureReference(name, true);
	}

	//! reads a sound name, "" for none
	private SoundRef readSound() throws IOException
	{
		// As with textures, the name is consumed before the manager check to keep the stream
		// aligned.
		String name = readString();
		if (TheSoundManager == null)
			return null;
		return TheSoundManager.getSoundFromSoundName(name);
	}

	//! reads a node id, -1 for none
	private int readNodeId() throws IOException
	{
		// The id is returned as read and is not resolved to a node here.
		return In.readInt();
	}
}
