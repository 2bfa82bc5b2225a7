/*
 * Builds CopperCube documents in memory with CcbWriter, starts them in the player through
 * PlayerTestBase.start, and checks what the loader made of each chunk: embedded textures, skinned
 * meshes and their animation ranges, sound nodes and the sound pool calls they cause, the
 * remaining node kinds, a scene reload and a truncated scene. Most tests share conf() for the CONF
 * chunk and node(id) to find what was loaded. The walker helpers write a two-joint mesh whose
 * "hand" joint drives dummy node 3, so hand() reads an animation result as a plain position. Time
 * moves only through advance and frames, so each assertion depends on how many milliseconds were
 * advanced before it.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SceneContentTest extends PlayerTestBase
{
	//! CONF with start scene 0, redrawn every frame, skinned animation at full precision
	private static CcbWriter conf()
	{
		// The loading text's $PROGRESS$ placeholder is what texturedFloorIsDecodedAndCollides
		// expects to see as 100 once loading ends; the values are written in the order the CONF
		// reader takes them.
		return new CcbWriter().bool(false).str("Test").str("Loading $PROGRESS$").i32(0xff000000)
			.bool(false).bool(false).i32(0).i32(SceneManager.REDRAW_EVERY_FRAME).i32(60);
	}

	/**
	 * A MESH payload: one quad whose vertices all follow joint "hip", which moves from (0,0,0) at
	 * frame 0 to (0,10,0) at frame 20; "hand" sits at (1,0,0) below it. Range "walk" is 5..15.
	 */
	static CcbWriter walker()
	{
		// "hip" has parent -1, two position keys and no scale or rotation keys, followed by four
		// weight records.
		CcbWriter w = new CcbWriter().str("walker").f32(0.01f).i32(1).quadBuffer("", 1, 0).i32(2)
			.str("hip").i32(-1).translation(0, 0, 0).i32(0).i32(2).f32(0).vec3(0, 0, 0).f32(20).vec3(0, 10, 0)
			.i32(0).i32(0).i32(4);
		// One record per quad vertex (buffer 0, vertex i, weight 1), so the whole quad moves
		// rigidly with "hip".
		for (int i=0; i<4; ++i)
			w.i32(0).i32(i).f32(1);
		// "hand" has parent 0, meaning "hip", an offset of (1,0,0) and no keys, so its position is
		// always hip's pose applied to that offset.
		w.str("hand").i32(0).translation(1, 0, 0).i32(0).i32(0).i32(0).i32(0).i32(-1);
		// The range record gives "walk" frames 5 to 15, which is what the node and the property
		// tests ask for by name.
		return w.box(0, 0, 0, 0, 0, 0).i32(1).str("walk").f32(5).f32(15).f32(0.01f);
	}

	/**
	 * An fanm node on "walker" playing 5..15 at a frame a second, linking dummy 3 to "hand"; once,
	 * or looped and blending over 1000 ms.
	 */
	private static CcbWriter walkerNode(CcbWriter w, int childCount, boolean blended)
	{
		// childCount is written last, so the caller must write exactly that many child node
		// records after this one.
		return w.node("fanm", 2, "anim", 0, 0, 0).str("walker").i32(5).i32(15).bool(blended).f32(0.001f)
			.i32(blended ? 1000 : 0).bool(blended).i32(1).material(0, "").i32(1).i32(3).i32(1).i32(0).i32(childCount);
	}

	//! starts a document of the mesh and walkerNode with dummy 3 as its child
	private void startWalker(CcbWriter mesh, boolean blended) throws Exception
	{
		// The scene holds two top-level nodes, the camera and the walker node; dummy 3 is written
		// as the walker's single child.
		start(CcbWriter.document().chunk("CONF", conf()).chunk("MESH", mesh)
			.chunk("SCEN", walkerNode(CcbWriter.scene("s").i32(2).camera(1, "cam", true, 0, 5, -10, 0, 0, 0), 1, blended)
				.node("fdmy", 3, "hand", 0, 0, 0).translation(0, 0, 0).box(0, 0, 0, 0, 0, 0).i32(0).i32(0))
			.toByteArray());
	}

	private Vect3dF hand()
	{
		// The animated node writes the "hand" joint's transform into the linked dummy's relative
		// matrix on each animation step.
		return ((FlaceDummyTransformationSceneNode)node(3)).RelativeTransformationMatrix.getTranslation();
	}

	private SceneNode node(int id)
	{
		return sceneManager().getSceneNodeFromId(id);
	}

	@Test
	public void texturedFloorIsDecodedAndCollides() throws Exception
	{
		start(CcbWriter.document().chunk("CONF", conf())
			.chunk("TEXT", CcbWriter.embedded("tex/floor.png", CcbWriter.png(4, 2)))
			.chunk("SCEN", CcbWriter.scene("s").i32(2).camera(1, "cam", true, 0, 5, -10, 0, 0, 0)
				.floorNode(2, "floor", "tex/floor.png", 10, -2))
			.toByteArray());
		
		FlaceTexture tex = node(2).getMaterial(0).Tex1;
		// The node's material points at the very texture object the texture manager registered
		// under the embedded name.
		assertSame(engine.getTextureManager().getTextureFromName("tex/floor.png"), tex);
		assertEquals(4, tex.getWidth());
		assertEquals(2, tex.getHeight());
		// A vertical segment from y=10 down to y=-10 above (3,3), inside the 10-unit floor, so the
		// first hit lies on its surface at height -2.
		Vect3dF hit = SceneCollisionManager.getCollisionPointOfWorldWithLine(sceneManager().CollisionWorld,
			new Vect3dF(3, 10, 3), new Vect3dF(3, -10, 3), true, false);
		assertEquals(-2, hit.Y, 0.0001f);
		// The dialog's last message is the loading text with the progress filled in at its final
		// value.
		assertEquals("Loading 100", shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void animatedMeshPlaysItsRangeAndMovesTheDummy() throws Exception
	{
		// the timer as a new process has it: the document is loaded before its first tick
		FlaceTimer.StaticTime = FlaceTimer.StartRealTime = 0;
		startWalker(walker(), false);
		FlaceAnimatedMeshSceneNode anm = (FlaceAnimatedMeshSceneNode)node(2);
		NamedAnimationRange walk = ((SkinnedMesh)anm.Mesh).getNamedAnimationRangeByName("walk");
		// Before any tick the node still sits at the start of its range.
		assertTrue(anm.CurrentFrameNr < walk.Begin + 1);
		// At one frame per 1000 ms (0.001 frames per ms), 5000 ms moves about 5 frames, to roughly
		// frame 10.
		advance(5000);
		
		assertTrue(anm.CurrentFrameNr > walk.Begin + 4 && anm.CurrentFrameNr < walk.End);
		assertEquals(1, hand().X, 0.0001f);
		// Hip goes from y=0 at frame 0 to y=10 at frame 20, so its y is frame/2; with no rotation,
		// hand keeps x=1. At frame 10 hand is at (1,5,0).
		assertEquals(anm.CurrentFrameNr / 2, hand().Y, 0.0001f);
	}

	@Test
	public void jointWithOneKeyTakesItsPose() throws Exception
	{
		// "hip" has one key per channel, at frame 20: at (0,4,0), scaled by 2, half a turn round Z
		startWalker(new CcbWriter().str("walker").f32(0.01f).i32(1).quadBuffer("", 1, 0).i32(2)
			.str("hip").i32(-1).translation(0, 0, 0).i32(0).i32(1).f32(20).vec3(0, 4, 0).i32(1).f32(20).vec3(2, 2, 2)
			.i32(1).f32(20).f32(0).f32(0).f32(1).f32(0).i32(-1)
			.str("hand").i32(0).translation(1, 0, 0).i32(0).i32(0).i32(0).i32(0).i32(-1).box(0, 0, 0, 0, 0, 0).i32(0), false);
		
		// With one key per channel the joint takes that pose at any frame: (1,0,0) scaled by 2 is
		// (2,0,0), a half turn round Z gives (-2,0,0), and adding hip's (0,4,0) yields (-2,4,0).
		assertEquals(-2, hand().X, 0.0001f);
		assertEquals(4, hand().Y, 0.0001f);
	}

	@Test
	public void loopRestartBlendsFromTheOldPoseToTheNew() throws Exception
	{
		// Looped and blended, so reaching the end of 5..15 starts a 1000 ms blend.
		startWalker(walker(), true);
		FlaceAnimatedMeshSceneNode anm = (FlaceAnimatedMeshSceneNode)node(2);
		advance(6000);
		float before = hand().Y;
		advance(6000);
		// A frame below the earlier one, which sat at hand().Y times 2, shows that the loop
		// wrapped back toward frame 5.
		assertTrue(anm.CurrentFrameNr < 2 * before);
		// 250 of the 1000 ms blend time is where the 0.25 weight below comes from.
		advance(250);
		
		// a quarter of the way from the pose before the restart to that of the current frame
		assertEquals(before * 0.75f + anm.CurrentFrameNr / 2 * 0.25f, hand().Y, 0.0001f);
	}

	@Test
	public void soundNodesPlayTheirEmbeddedWavLoopedOrOnce() throws Exception
	{
		byte[] wav = CcbWriter.wav(800);
		// Both fsnd nodes name the same embedded sound, so only one sound is loaded and shared
		// between them.
		start(CcbWriter.document().chunk("CONF", conf()).chunk("SOUN", CcbWriter.embedded("beep.wav", wav))
			.chunk("SCEN", CcbWriter.scene("s").i32(3).camera(1, "cam", true, 0, 0, 0, 0, 0, 1)
				.node("fsnd", 2, "snd", 0, 0, 0).str("beep.wav").f32(1).i32(2).bool(false).f32(1).f32(100)
				.i32(0).i32(0).bool(false).box(0, 0, 0, 0, 0, 0).i32(0).i32(0)
				.node("fsnd", 3, "once", 0, 0, 0).str("beep.wav").f32(1).i32(3).bool(false).f32(1).f32(100)
				.i32(0).i32(0).bool(false).box(0, 0, 0, 0, 0, 0).i32(0).i32(0))
			.toByteArray());
		
		Flace3DSoundSceneNode snd = (Flace3DSoundSceneNode)node(2);
		assertTrue(snd.TheSound.Loaded);
		// The cache file holds the embedded bytes unchanged.
		assertArrayEquals(wav, Files.readAllBytes(snd.TheSound.CacheFileUsed.toPath()));
		// ThePlayingSound is private, so it is read by reflection.
		Field playing = Flace3DSoundSceneNode.class.getDeclaredField("ThePlayingSound");
		playing.setAccessible(true);
		assertSame(snd.TheSound, ((PlayingSound)playing.get(snd)).SoundSource);
		
		// the looping node's sound loops, the play-once node's plays one time
		List<?> playbacks = playbacks();
		assertEquals(2, playbacks.size());
		// In the SoundPool API a loop count of -1 repeats forever and 0 plays once; the list keeps
		// the order the nodes started.
		assertEquals(-1, ((ShadowSoundPool.Playback)playbacks.get(0)).loop);
		assertEquals(0, ((ShadowSoundPool.Playback)playbacks.get(1)).loop);
	}

	//! records what the player asks of the sound pool beyond the plays that Robolectric records
	@Implements(SoundPool.class)
	public static class PoolShadow extends ShadowSoundPool
	{
		/**
		 * The fields are static and outlive one test, so every test that reads them clears them
		 * first.
		 */
		static ArrayList<Long> LoadOffsets = new ArrayList<Long>();
		static ArrayList<Integer> Stopped = new ArrayList<Integer>();
		static float LastVolume;

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority)
		{
			LoadOffsets.add(offset);
			// The 1-based count serves as the sound id, so each load gets a distinct non-zero id.
			return LoadOffsets.size();
		}

		@Implementation
		protected void stop(int streamId)
		{
			Stopped.add(streamId);
		}

		@Implementation
		protected void _setVolume(int streamId, float left, float right)
		{
			// Only the left channel is kept; the assertions compare it to a single volume.
			LastVolume = left;
		}
	}

	/**
	 * Reaches the private pool of the most recently created SoundManager, then the private list of
	 * plays that Robolectric's shadow records, in the order they were played.
	 */
	private static List<?> playbacks() throws Exception
	{
		Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
		played.setAccessible(true);
		return (List<?>)played.get(shadowOf((SoundPool)pool.get(SoundManager.getLastSoundManager())));
	}

	@Test
	@org.robolectric.annotation.Config(shadows = PoolShadow.class)
	public void soundsKeepTheirVolumesEndTheirOldStreamAndLoadFromTheContainer() throws Exception
	{
		byte[] wav = CcbWriter.wav(800);
		PoolShadow.LoadOffsets.clear();
		PoolShadow.Stopped.clear();
		// a 3D sound of volume 0.5 one unit past its minimum distance of 10
		start(CcbWriter.document().chunk("CONF", conf()).chunk("SOUN", CcbWriter.embedded("beep.wav", wav))
			.chunk("SCEN", CcbWriter.scene("s").i32(2).camera(1, "cam", true, 0, 0, 0, 0, 0, 1)
				.node("fsnd", 2, "near", 11, 0, 0).str("beep.wav").f32(0.5f).i32(2).bool(false).f32(10).f32(100)
				.i32(0).i32(0).bool(false).box(0, 0, 0, 0, 0, 0).i32(0).i32(0))
			.toByteArray());
		// The volume reaching the pool is the node's 0.5.
		assertEquals(0.5f, PoolShadow.LastVolume, 0.0001f);

		// with the global volume at 0 a new sound is silent, and playing it again ends its old stream
		SoundManager sm = SoundManager.getLastSoundManager();
		SoundRef beep = sm.getSoundFromName("beep.wav");
		sm.setGlobalVolume(0);
		PlayingSound first = sm.play2D(beep, true);
		sm.play2D(beep, true);
		List<?> played = playbacks();
		// The newest playback was started while the global volume was 0, so it is silent.
		assertEquals(0, ((ShadowSoundPool.Playback)played.get(played.size() - 1)).leftVolume, 0);
		// The second play2D of the same sound stopped the first stream by its id.
		assertTrue(PoolShadow.Stopped.contains(first.SoundPoolStreamId));

		// a direct load reads the sound's own bytes where the document lies in its package
		PoolShadow.LoadOffsets.clear();
		sm.loadSoundDirectlyFromSource(beep);
		byte[] read = new byte[wav.length];
		// The document asset is opened as a descriptor of the file that contains it, so the offset
		// passed to _load is a position in that file.
		AssetFileDescriptor fd = activity.getAssets().openFd(Config.DefaultAssetName);
		// Reads wav.length bytes at that offset to prove the player pointed the pool at the
		// embedded sound's own bytes.
		new FileInputStream(fd.getFileDescriptor()).getChannel().read(ByteBuffer.wrap(read), PoolShadow.LoadOffsets.get(0));
		assertArrayEquals(wav, read);
	}

	@Test
	public void soundOfRandomIntervalsPlaysAgainAfterItsLengthAndPause() throws Exception
	{
		// the pool tells no end of a sound; its length comes from the file
		File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ccbsound1.tmpsnd");
		ShadowMediaMetadataRetriever.addMetadata(cached.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
		// Pause values of 100 and 200 give the bounds of the random interval, as MaxTimeInterval
		// reads the second of them in everyOtherNodeKindIsReadIntoTheScene.
		start(CcbWriter.document().chunk("CONF", conf()).chunk("SOUN", CcbWriter.embedded("beep.wav", CcbWriter.wav(4000)))
			.chunk("SCEN", CcbWriter.scene("s").i32(2).camera(1, "cam", true, 0, 0, 0, 0, 0, 1)
				.node("fsnd", 2, "rare", 0, 0, 0).str("beep.wav").f32(1).i32(1).bool(true).f32(1).f32(100)
				.i32(100).i32(200).bool(false).box(0, 0, 0, 0, 0, 0).i32(0).i32(0))
			.toByteArray());
		// The node plays once as soon as the scene starts.
		assertEquals(1, playbacks().size());
		advance(300);
		advance(100);
		// 400 ms in, the 500 ms sound has not ended yet, so there is no second play.
		assertEquals(1, playbacks().size());
		advance(300);
		advance(300);
		// 1000 ms in, more than 500 ms of length plus the longest pause of 200 ms has passed, so
		// the sound has started again.
		assertEquals(2, playbacks().size());
	}

	@Test
	public void everyOtherNodeKindIsReadIntoTheScene() throws Exception
	{
		// The 13 top-level nodes are the camera and the nodes from "sky" to "terrain"; "tile" is
		// terrain's single child.
		CcbWriter s = CcbWriter.scene("s").i32(13).camera(1, "cam", true, 0, 0, -20, 0, 0, 0)
			.node("fsky", 2, "sky", 0, 0, 0).mesh("", 50, 3).i32(0).i32(0)
			.node("fwat", 3, "water", 0, -1, 0).bool(false).mesh("", 20, 0).i32(1).vec2(1, 0).f32(0.5f)
				.f32(0.25f).i32(0x80102030).bool(true).i32(0xff000040).bool(false).i32(0).i32(0)
			.node("fbil", 4, "bill", 0, 1, 0).f32(2).f32(3).bool(true).material(Material.EMT_TRANSPARENT_ADD_COLOR, "")
				.box(-1, -1, -1, 1, 1, 1).i32(0).i32(0)
			.node("flig", 5, "light", 0, 9, 0).i32(0xffff0000).f32(0.5f).f32(100).bool(true).vec3(0, -1, 0)
				.box(-1, -1, -1, 1, 1, 1).i32(0).i32(0)
			.node("fsnd", 6, "silent", 0, 0, 0).str("").f32(0.5f).i32(0).bool(true).f32(1).f32(10).i32(5).i32(9)
				.bool(true).box(0, 0, 0, 0, 0, 0).i32(0).i32(0);
		s.node("f2do", 7, "overlay", 0, 0, 0).overlay().i32(0).i32(0);
		s.node("f2dm", 8, "pad", 0, 0, 0).overlay().i32(1).i32(32).str("").i32(0).i32(0)
			.node("fdmy", 9, "dummy", 0, 0, 0).translation(1, 2, 3).box(0, 0, 0, 1, 1, 1).i32(0).i32(0)
			.node("fhsp", 10, "hotspot", 0, 0, 0).i32(64).i32(32).box(0, 0, 0, 1, 1, 1).str("").str("cap")
				.bool(false).str("").bool(true).str("x=1").bool(false).str("").bool(false).str("").str("").i32(0).i32(0)
			.node("fpar", 11, "sparks", 0, 0, 0).vec3(1, 1, 1).vec3(0, 0.01f, 0).i32(10).i32(1000).i32(2000).i32(50)
				.i32(-1).i32(-1).f32(1).f32(1).f32(2).f32(2).i32(100).i32(100).bool(false).i32(0).i32(0)
				.bool(false).vec3(0, 0, 0).i32(0).bool(false).f32(1).f32(1).material(0, "").i32(0).i32(0)
			.node("fpth", 12, "path", 0, 0, 0).f32(0.5f).bool(true).i32(3).vec3(0, 0, 0).vec3(5, 0, 0)
				.vec3(5, 0, 5).box(0, 0, 0, 5, 0, 5).i32(0).i32(0)
			.node("fter", 13, "terrain", 0, 0, 0).box(-5, 0, -5, 5, 0, 5).i32(0).i32(1)
			.floorNode(14, "tile", "", 5, 0);
		start(CcbWriter.document().chunk("CONF", conf()).chunk("SCEN", s).toByteArray());
		// Three 100 ms ticks give the particle system time to emit before Particles is checked.
		for (int i=0; i<3; ++i)
			advance(100);
		
		assertEquals(3, ((FlaceSkyBoxSceneNode)node(2)).getBoundingBox().MinEdge.Y, 0.0001f);
		WaterSurfaceSceneNode water = (WaterSurfaceSceneNode)node(3);
		// The water mesh was written with size 20.
		assertEquals(20, water.getBoundingBox().MaxEdge.X, 0.0001f);
		assertEquals(0.25, water.WaveHeight, 0.0001);
		assertEquals(0xff000040, water.UnderWaterColor);
		assertTrue(node(4).getMaterial(0).isTransparent());
		assertEquals(3, ((FlaceBillBoardSceneNode)node(4)).SizeY, 0.0001f);
		FlaceLightSceneNode light = (FlaceLightSceneNode)node(5);
		// The red component of the written color reads as 1.0.
		assertEquals(1, light.LightData.color.r, 0.0001f);
		assertTrue(light.LightData.IsDirectional);
		Flace3DSoundSceneNode silent = (Flace3DSoundSceneNode)node(6);
		assertSame(SoundManager.getLastSoundManager(), silent.TheSoundManager);
		// An empty sound name leaves the node without a sound but still bound to the manager.
		assertNull(silent.TheSound);
		assertEquals(9, silent.MaxTimeInterval);
		Flace2DOverlaySceneNode overlay = (Flace2DOverlaySceneNode)node(7);
		// Overlays get the engine as their cursor control.
		assertSame(engine, overlay.CursorControl);
		assertEquals("Hello", overlay.Text);
		assertEquals(50, overlay.SizeAbsoluteHeight);
		Flace2DMobileInputNode pad = (Flace2DMobileInputNode)node(8);
		assertEquals(32, pad.KeyCode);
		// The mobile input node carries one animator of its own.
		assertEquals(1, pad.Animators.size());
		assertEquals(2, node(9).getRelativeTransformation().getTranslation().Y, 0.0001f);
		FlaceHotspotSceneNode hotspot = (FlaceHotspotSceneNode)node(10);
		assertSame(engine, hotspot.ActionHandler);
		assertEquals("x=1", hotspot.HotspotData.executeJavaScript);
		FlaceParticleSystemSceneNode sparks = (FlaceParticleSystemSceneNode)node(11);
		assertTrue(sparks.Particles.size() > 0);
		FlacePathSceneNode path = (FlacePathSceneNode)node(12);
		assertEquals(3, path.getPathNodeCount());
		assertTrue(path.IsClosedCircle);
		// The tile was written inside the terrain's record, so it is parented to node 13 and not
		// to the root.
		assertSame(node(13), node(14).Parent);
		assertEquals(5, node(13).getBoundingBox().MaxEdge.Z, 0.0001f);
	}

	@Test
	public void reloadedSceneSharesTexturesAndMeshes() throws Exception
	{
		start(CcbWriter.document().chunk("CONF", conf())
			.chunk("TEXT", CcbWriter.embedded("floor.png", CcbWriter.png(2, 2))).chunk("MESH", walker())
			.chunk("SCEN", walkerNode(CcbWriter.scene("s").i32(3).camera(1, "cam", true, 0, 5, -10, 0, 0, 0), 0, false)
				.floorNode(4, "floor", "floor.png", 10, 0))
			.toByteArray());
		FlaceScene first = engine.getCurrentActiveScene();
		AnimatedMesh mesh = ((FlaceAnimatedMeshSceneNode)node(2)).Mesh;
		FlaceTexture tex = node(4).getMaterial(0).Tex1;
		
		// The reload finishes over the next frames, so the asserts follow frames(2).
		engine.reloadScene("s");
		frames(2);
		
		assertNotSame(first, engine.getCurrentActiveScene());
		// Camera, animated node and floor, with nothing left over from the first load.
		assertEquals(3, sceneManager().getRootSceneNode().Children.size());
		assertSame(mesh, ((FlaceAnimatedMeshSceneNode)node(2)).Mesh);
		assertSame(tex, node(4).getMaterial(0).Tex1);
		// The reload reuses the loaded texture, so the manager still holds a single one.
		assertEquals(1, engine.getTextureManager().getTextureCount());
	}

	@Test
	public void cutNodeRecordIsReportedWithoutScene() throws Exception
	{
		byte[] scene = CcbWriter.scene("s").i32(1).floorNode(2, "floor", "", 10, 0).toByteArray();
		start(CcbWriter.document().chunk("CONF", conf())
			.chunk("SCEN", new CcbWriter().bytes(Arrays.copyOf(scene, scene.length - 30))).toByteArray());
		
		// No scene becomes active when its record cannot be read in full.
		assertNull(engine.getCurrentActiveScene());
		ProgressDialog dialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Could not load"));
		// The player reports the failure in the dialog and keeps the activity open.
		assertFalse(activity.isFinishing());
	}
}
