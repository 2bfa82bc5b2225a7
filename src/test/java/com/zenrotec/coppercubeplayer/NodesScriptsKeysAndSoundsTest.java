/*
 * Builds small documents with CcbWriter, starts the player on them through PlayerTestBase, and
 * checks hotspots, fly-straight and follow-path animators, scripts that change textures and
 * overlay sizes, d-pad keys, and sounds across pause and resume. The static helpers write the CONF
 * chunk, optional extra chunks and a SCEN chunk whose node count the caller must keep equal to the
 * records it writes. Each test calls start, which runs three frames, then moves virtual time with
 * advance or drives the view directly with touch and key events.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Hotspot dates, flying and path-following nodes, scripts setting textures and overlay sizes, d-pad
 * keys, and sounds paused and resumed.
 */
public class NodesScriptsKeysAndSoundsTest extends PlayerTestBase
{
	//! CONF, the given chunks, then one scene holding the given count of node records
	static byte[] document(CcbWriter chunks, int nodeCount, CcbWriter nodes)
	{
		// The extra chunks, such as TEXT or SOUN, come between CONF and SCEN. nodeCount is written
		// before the records and has to match how many the caller wrote.
		return CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0)).bytes(chunks.toByteArray())
			.chunk("SCEN", CcbWriter.scene("s").i32(nodeCount).bytes(nodes.toByteArray())).toByteArray();
	}

	//! an active camera at the origin looking along +Z with one animator, whose body the caller writes
	static CcbWriter cameraWith(String animator)
	{
		// The camera is written with an animator count of 1, so the caller must finish this
		// animator's record and the node's trailing fields.
		return new CcbWriter().cameraNode(1, "cam", true, 0, 0, 0, 0, 0, 1).i32(1).code(animator);
	}

	//! the camera, which runs the script on the first frame
	static CcbWriter runsOnFirstFrame(String script)
	{
		// The returned writer ends with the camera's record, so callers may add further node
		// records after it, as the texture and overlay tests do.
		return cameraWith("afst").bool(false).i32(1).code("cjsc").str(script).i32(0);
	}

	//! a hotspot of 100 x 100 pixels in front of the camera, running the script when tapped from the date on
	static CcbWriter hotspot(CcbWriter w, int id, String date, String script)
	{
		// The hotspot sits at z 10, on the axis of the camera from cameraWith, so it shows up
		// around the centre of the 800x480 view.
		return w.node("fhsp", id, "hotspot" + id, 0, 0, 10).i32(100).i32(100).box(-1, -1, -1, 1, 1, 1).str("").str("")
			.bool(true).str(date).bool(true).str(script).bool(false).str("").bool(false).str("").str("").i32(0).i32(0);
	}

	@Test
	public void hotspotReactsToATapOnceItsDateHasCome() throws Exception
	{
		// Both hotspots share this camera at the origin, looking along +Z.
		CcbWriter nodes = new CcbWriter().camera(1, "cam", true, 0, 0, 0, 0, 0, 1);
		// Its date has passed, so a tap runs the script.
		hotspot(nodes, 2, "2001-15-06", "ccbSetCopperCubeVariable('hotspotPast', 1);");
		// This date is still to come, so a tap must leave its variable unset.
		hotspot(nodes, 3, "2999-15-06", "ccbSetCopperCubeVariable('hotspotFuture', 1);");
		start(document(new CcbWriter(), 3, nodes));
		
		// A tap at (430, 260) is 30 and 20 pixels from the screen centre (400, 240), inside both
		// 100 x 100 hotspots centred there.
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 430, 260, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 430, 260, 0));
		assertNotNull(FlaceVariable.getVariable("hotspotPast"));
		assertNull(FlaceVariable.getVariable("hotspotFuture"));
	}

	@Test
	public void flyStraightStartsAtItsStart() throws Exception
	{
		// as in a new process, where the timer reads 0 until it is started
		FlaceTimer.StaticTime = FlaceTimer.StartRealTime = 0;
		// The camera flies from z 0 to z 1000 in 10000 ms.
		start(document(new CcbWriter(), 1, cameraWith("astr").vec3(0, 0, 0).vec3(0, 0, 1000).i32(10000)
			.bool(false).bool(false).bool(false).i32(-1).i32(0).i32(0)));
		CameraSceneNode cam = sceneManager().getActiveCamera();
		
		// Just after start it must be near its start point, below z 50.
		assertTrue(cam.Pos.Z < 50);
		advance(5000);
		// Half of the 10000 ms gives half of the 1000 units, z 500 with a tolerance of 50.
		assertEquals(500, cam.Pos.Z, 50);
	}

	@Test
	public void followPathFindsItsPathByName() throws Exception
	{
		// The animator names its path "track", and the path node with id 2 carries that name, so
		// the lookup goes by name.
		start(document(new CcbWriter(), 2, cameraWith("apth").i32(1000).bool(false).vec3(0, 0, 0).str("track").i32(0)
			.i32(AnimatorFollowPath.EFPFEM_STOP).str("").bool(false).i32(-1).i32(0)
			.node("fpth", 2, "track", 0, 0, 0).f32(0.5f).bool(false).i32(2).vec3(0, 0, 50).vec3(0, 0, 100)
			.box(0, 0, 50, 0, 0, 100).i32(0).i32(0)));
		// 2000 ms takes the camera past the end of the path. With EFPFEM_STOP it stays on the last
		// point, z 100.
		advance(2000);
		
		assertEquals(100, sceneManager().getActiveCamera().Pos.Z, 0.01f);
	}

	@Test
	public void scriptSetsAMaterialTexture() throws Exception
	{
		// Both textures are embedded, so setting the name b.png in the script resolves to a loaded
		// texture.
		start(document(new CcbWriter().chunk("TEXT", CcbWriter.embedded("a.png", CcbWriter.png(2, 2)))
			.chunk("TEXT", CcbWriter.embedded("b.png", CcbWriter.png(2, 2))), 2,
			runsOnFirstFrame("ccbSetSceneNodeMaterialProperty(ccbGetSceneNodeFromId(2), 0, 'Texture1', 'b.png');")
			.floorNode(2, "floor", "a.png", 10, 0)));
		
		// The script ran within start's three frames, so no advance is needed.
		assertEquals("b.png", sceneManager().getSceneNodeFromId(2).getMaterial(0).Tex1.Name);
	}

	@Test
	public void dpadKeyUpStopsAKeyboardControlledNode() throws Exception
	{
		// A keyboard-controlled camera with no key names set. The d-pad is the input under test.
		start(document(new CcbWriter(), 1, cameraWith("akey").str("").str("").str("").str("").f32(0).f32(0.01f).f32(0.02f).f32(0)
			.bool(false).f32(0).bool(false).f32(0).f32(0).vec3(0, 0, 0).bool(false).i32(0)));
		CameraSceneNode cam = sceneManager().getActiveCamera();
		
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		// 100 ms with the key held moves the camera forward along z.
		advance(100);
		// onKeyUp must report the d-pad key as handled.
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
		float z = cam.Pos.Z;
		advance(100);
		// Checks that the held key moved the camera by more than 0.5.
		assertTrue(z > 0.5f);
		// After release, another 100 ms must leave z where it was.
		assertEquals(z, cam.Pos.Z, 0.0001f);
	}

	@Test
	public void scriptSetsOverlaySizesInPixelsAndPercent() throws Exception
	{
		// The script sets the width in pixels and the height in percent, then reads the width back
		// into a CopperCube variable.
		start(document(new CcbWriter(), 2, runsOnFirstFrame("var o = ccbGetSceneNodeFromId(2);"
			+ " ccbSetSceneNodeProperty(o, 'Width (pixels)', 120); ccbSetSceneNodeProperty(o, 'Height (percent)', 25);"
			+ " ccbSetCopperCubeVariable('overlayWidth', ccbGetSceneNodeProperty(o, 'Width (pixels)'));")
			.node("f2do", 2, "overlay", 0, 0, 0).bool(true).i32(0).i32(0).i32(10).i32(10).f32(0).f32(0).f32(0.1f).f32(0.1f)
			.i32(0).bool(false).str("").str("").bool(false).bool(false).i32(0).str("").str("").i32(0)
			.bool(false).bool(false).i32(0).bool(false).bool(false).i32(0).i32(0).i32(0)));
		Flace2DOverlaySceneNode overlay = (Flace2DOverlaySceneNode)sceneManager().getSceneNodeFromId(2);
		
		assertEquals(120, overlay.SizeAbsoluteWidth);
		// 25 percent is stored as the fraction 0.25.
		assertEquals(0.25f, overlay.SizeRelativeHeight, 0.0001f);
		assertEquals(120, FlaceVariable.getVariable("overlayWidth").getValueAsInt());
	}

	@Test
	public void pauseAndResumeReachALoopingSoundButNotAFinishedOne() throws Exception
	{
		// Every media source reports a length of 1000 ms and no preparation delay, so the
		// non-looping sound can end within the idle below.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		start(document(new CcbWriter().chunk("SOUN", CcbWriter.embedded("loop.wav", CcbWriter.wav(120000)))
				.chunk("SOUN", CcbWriter.embedded("once.wav", CcbWriter.wav(110000))), 3,
			new CcbWriter().camera(1, "cam", true, 0, 0, 0, 0, 0, 1).node("fsnd", 2, "snd", 0, 0, 0).str("loop.wav").f32(1).i32(2)
			.bool(true).f32(1).f32(100).i32(0).i32(0).bool(false).box(0, 0, 0, 0, 0, 0).i32(0).i32(0)
			.node("fsnd", 3, "once", 0, 0, 0).str("once.wav").f32(1).i32(3)
			.bool(true).f32(1).f32(100).i32(0).i32(0).bool(false).box(0, 0, 0, 0, 0, 0).i32(0).i32(0)));
		// Both sounds are streamed, so each has its own MediaPlayer to inspect.
		MediaPlayer player = SoundManager.getLastSoundManager().getSoundFromName("loop.wav").StreamedMediaPlayer;
		MediaPlayer once = SoundManager.getLastSoundManager().getSoundFromName("once.wav").StreamedMediaPlayer;
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		
		assertTrue(player.isPlaying() && player.isLooping());
		// After 1500 ms of main-looper time, past the 1000 ms length, the one-shot sound has
		// finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(once.isPlaying());
		host.callActivityOnPause(activity);
		// Pausing the activity pauses the looping sound.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		host.callActivityOnResume(activity);
		assertTrue(player.isPlaying());
		// Resuming must not restart a sound that had already finished.
		assertFalse(once.isPlaying());
		host.callActivityOnPause(activity);
		host.callActivityOnDestroy(activity);
		// Destroying after a pause keeps the looping player paused.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		shadowOf(Looper.getMainLooper()).idle();
		// Once the main looper has run the posted work, the player's position reads 0.
		assertEquals(0, player.getCurrentPosition());
	}
}
