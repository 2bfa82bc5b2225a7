/*
 * Plays scenes built with CcbWriter to check the player's camera and movement animators, walking
 * and jumping under keyboard control on a colliding floor, triggers, the mobile input overlay and
 * script-defined extension behaviours. Many checks watch "flag" dummy nodes that handler actions
 * hide, so a hidden flag shows that its handler ran. Keys and touches enter through the view or
 * directly through the engine, and time passes through advance and frames from PlayerTestBase.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

public class BehaviourTest extends PlayerTestBase
{
	//! a document with one scene holding the given count of node records
	static byte[] document(int nodeCount, CcbWriter nodes)
	{
		// Unlike ActionsTest, no camera is added here: the caller's records include it, and
		// nodeCount counts every record. The scene's gravity is 1.
		return CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0))
			.chunk("SCEN", CcbWriter.scene("s", 1).i32(nodeCount).bytes(nodes.toByteArray())).toByteArray();
	}

	//! dummy nodes with the given ids, without animators, for handlers to hide
	static CcbWriter flags(CcbWriter w, int... ids)
	{
		// Each flag has no animators and no children and is named after its id, for example
		// "flag12".
		for (int id : ids)
			w.dummyNode(id, "flag" + id).i32(0).i32(0);
		return w;
	}

	//! an overlay record of a square of the given size at (x, y) pixels showing the texture
	static byte[] overlay(int x, int y, int size, String tex)
	{
		// The texture name is the only string set. Width and height are both size, so the square
		// covers x to x + size and y to y + size when the mobile test hits it.
		return new CcbWriter().bool(true).i32(x).i32(y).i32(size).i32(size).f32(0).f32(0).f32(0).f32(0)
			.i32(0).bool(false).str(tex).str("").bool(false).bool(false).i32(0).str("").str("").i32(0)
			.bool(false).bool(false).i32(0).bool(false).bool(false).i32(0).toByteArray();
	}

	SceneNode node(int id)
	{
		return sceneManager().getSceneNodeFromId(id);
	}

	boolean visible(int id)
	{
		return node(id).Visible;
	}

	void touch(int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// Both the down time and the event time are the current uptime, and the meta state is 0.
		view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	//! a drag from (x1, y1) to (x2, y2), animated over frames while the finger is down
	void drag(float x1, float y1, float x2, float y2)
	{
		// Each step advances 20 ms, so the move is animated while the finger is still down and the
		// release comes one step later.
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		advance(20);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		advance(20);
		touch(MotionEvent.ACTION_UP, x2, y2);
		advance(20);
	}

	@Test
	public void fpsCameraTurnsOnDragAndMovesOnArrowKeys() throws Exception
	{
		// The camera sits at the origin and looks at (0, 0, 10).
		start(document(1, new CcbWriter().cameraNode(1, "cam", true, 0, 0, 0, 0, 0, 10).i32(1)
			.code("afps").f32(88).f32(0.05f).f32(0).f32(200).bool(true).bool(false).bool(false).i32(0).bool(true).i32(0)));
		CameraSceneNode cam = sceneManager().getActiveCamera();
		
		// 20 pixels turn 5 to 60 degrees, as real time between the frames adds to their 20 ms
		drag(400, 240, 420, 240);
		assertTrue(cam.Target.X > 0.05f);
		// Dragging only turns the camera; its position stays put.
		assertEquals(0, cam.Pos.X, 0.0001f);
		
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		advance(100);
		// The key goes down through the view but comes up through the engine as char 38, so the
		// camera moves for about 100 ms.
		engine.onKeyUp((char)38);
		advance(100);
		assertTrue(cam.Pos.getLength() > 4);
		assertTrue(cam.Pos.X > 0 && cam.Pos.Z > 2);
		
		// a camera animator given no cursor control still moves on keys and looks ahead
		cam.Animators.clear();
		AnimatorCameraFPS keysOnly = new AnimatorCameraFPS(cam, null);
		cam.addAnimator(keysOnly);
		float z = cam.Pos.Z;
		keysOnly.onKeyDown((char)38);
		advance(100);
		assertTrue(cam.Pos.Z > z + 1);
		// Moving by keys alone keeps the target exactly one unit in front of the position.
		assertEquals(1, cam.Target.substract(cam.Pos).getLength(), 0.0001f);
	}

	@Test
	public void modelViewerOrbitsOnDragAndZoomsOnPinch() throws Exception
	{
		// The camera starts 50 units from the origin, at (0, 0, -50).
		start(document(1, new CcbWriter().cameraNode(1, "cam", true, 0, 0, -50, 0, 0, 0).i32(1)
			.code("amdv").f32(100).f32(50).bool(false).bool(false).f32(0).bool(true).f32(20).f32(100).f32(20).i32(0)));
		CameraSceneNode cam = sceneManager().getActiveCamera();
		
		drag(400, 240, 450, 240);
		assertTrue(Math.abs(cam.Pos.X) > 1);
		// Orbiting moves the camera around the centre but keeps its distance at 50.
		assertEquals(50, cam.Pos.getLength(), 0.01f);
		
		// Two pinches of 0.5 narrow the field of view to below 60 degrees.
		view.onScale(0.5f);
		view.onScale(0.5f);
		frames(10);
		assertTrue(Core.radToDeg(cam.getFov()) < 60);
	}

	@Test
	public void thirdPersonCameraFollowsNode() throws Exception
	{
		// The player flies from x 0 to 10000 over 100000 ms, that is 0.1 per ms. After 1000 ms it
		// is near x 100, which passes the check for more than 90.
		start(document(2, new CcbWriter().node("fmsh", 1, "player", 0, 0, 0).bool(false).bool(false).mesh("", 1, 0)
			.i32(1).code("astr").vec3(0, 0, 0).vec3(10000, 0, 0).i32(100000).bool(false).bool(false).bool(false).i32(-1).i32(0).i32(0)
			.cameraNode(2, "cam", true, 0, 5, -20, 0, 0, 0).i32(1)
			.code("a3pc").i32(1).f32(0).i32(2).vec3(0, 0, 0).f32(0).bool(false).i32(0)));
		CameraSceneNode cam = sceneManager().getActiveCamera();
		SceneNode player = node(1);
		float offset = cam.Pos.X - player.Pos.X;
		
		advance(1000);
		frames(1);
		assertTrue(player.Pos.X > 90);
		// The camera keeps its starting x offset from the player and its z of -20, and it aims at
		// the player's x.
		assertEquals(player.Pos.X + offset, cam.Pos.X, 0.01f);
		assertEquals(-20, cam.Pos.Z, 0.01f);
		assertEquals(player.Pos.X, cam.Target.X, 0.01f);
	}

	@Test
	public void movementAnimatorsTurnAndMoveNodes() throws Exception
	{
		// Node 4 flies from x 0 to 1000 over 20000 ms and hides flag 9 at the end. Node 6 walks
		// the path node "path" from z 0 to 1000 over 20000 ms. Node 7's texture steps from b to c
		// every 10 ms.
		CcbWriter w = new CcbWriter().camera(1, "cam", true, 0, 0, -50, 0, 0, 0)
			.dummyNode(2, "turning").i32(1).code("arot").vec3(0, 1, 0).i32(0)
			.dummyNode(3, "circling").i32(1).code("acir").vec3(0, 0, 0).vec3(0, 1, 0).f32(5).f32(0.001f).i32(0)
			.dummyNode(4, "flying").i32(1).code("astr").vec3(0, 0, 0).vec3(1000, 0, 0).i32(20000)
				.bool(false).bool(false).bool(false).hidingHandler(9).i32(0).i32(0)
			.node("fpth", 5, "path", 0, 0, 0).f32(0).bool(false).i32(2).vec3(0, 0, 0).vec3(0, 0, 1000).box(0, 0, 0, 0, 0, 1000).i32(0).i32(0)
			.dummyNode(6, "walker").i32(1).code("apth").i32(20000).bool(false).vec3(0, 0, 0).str("path").i32(0).i32(1)
				.str("").bool(true).i32(-1).i32(0)
			.node("fmsh", 7, "screen", 0, 0, 0).bool(false).bool(false).mesh("a", 1, 0)
				.i32(1).code("atex").i32(2).str("b").str("c").bool(false).i32(10).i32(0).i32(0).i32(0);
		// Eight records: the camera, nodes 2 to 7 and flag 9.
		start(document(8, flags(w, 9)));
		
		advance(500);
		assertTrue(node(2).Rot.Y >= 50);
		assertEquals(5, node(3).Pos.getLength(), 0.001f);
		float x = node(4).Pos.X;
		// 500 ms of the 20000 ms flight gives x = 1000 × 500 / 20000 = 25, hence the lower bound.
		assertTrue(x >= 25 && x < 1000);
		assertTrue(visible(9));
		float z = node(6).Pos.Z;
		assertTrue(z > 1 && z < 1000);
		
		advance(20000);
		assertEquals(1000, node(4).Pos.X, 0.0001f);
		assertFalse(visible(9));
		assertEquals(1000, node(6).Pos.Z, 0.0001f);
		// The texture animation does not loop, so it ends on its last texture, c.
		assertEquals("c", node(7).getMaterial(0).Tex1.Name);
	}

	@Test
	public void keyboardControlledNodeFallsOntoFloorWalksAndJumps() throws Exception
	{
		// The player starts at y 5 above a 50-unit floor quad at y 0. Its collision animator has a
		// radius of 1 on each axis.
		start(document(3, new CcbWriter().floorNode(1, "floor", "", 50, 0)
			.node("fdmy", 2, "player", 0, 5, 0).translation(0, 0, 0).box(-1, -1, -1, 1, 1, 1).i32(2)
			.code("akey").str("").str("").str("").str("").f32(1).f32(0.02f).f32(0.04f).f32(90).bool(false).f32(0)
				.bool(false).f32(0).f32(0).vec3(0, 0, 0).bool(false)
			.code("acol").vec3(1, 1, 1).vec3(0, 0, 0).bool(true).bool(false).bool(false).f32(0).i32(0)
			.camera(3, "cam", true, 0, 10, -30, 0, 0, 0)));
		SceneNode player = node(2);
		assertTrue(player.Pos.Y > 4);
		
		for (int i=0; i<20; ++i)
			advance(100);
		float ground = player.Pos.Y;
		// After two seconds it rests at y 1, one radius above the floor.
		assertEquals(1, ground, 0.1f);
		
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		for (int i=0; i<5; ++i)
			advance(100);
		engine.onKeyUp((char)38);
		advance(100);
		assertTrue(player.Pos.Z > 8);
		// Walking forward moves it along z and keeps it on the ground.
		assertEquals(ground, player.Pos.Y, 0.1f);
		
		// held shift (key code 16, as a mobile input button posts it) runs at twice the speed
		float z = player.Pos.Z;
		engine.onKeyDown((char)16);
		engine.onKeyDown((char)38);
		for (int i=0; i<3; ++i)
			advance(100);
		engine.onKeyUp((char)38);
		engine.onKeyUp((char)16);
		advance(100);
		assertTrue(player.Pos.Z > z + 9);
		
		// the view passes on no space key; a mobile input button posts it on a device
		engine.onKeyDown(' ');
		advance(30);
		engine.onKeyUp(' ');
		// 30 ms after the jump the player is more than one unit above the ground.
		assertTrue(player.Pos.Y > ground + 1);
	}

	@Test
	public void triggersRunTheirHandlers() throws Exception
	{
		// the camera's key press toggles flag 18: it gets the key once, from the engine, not also by registering
		CcbWriter w = new CcbWriter().cameraNode(1, "cam", true, 0, 0, -20, 0, 0, 0).i32(2)
			.code("afps").f32(88).f32(0.05f).f32(0).f32(200).bool(true).bool(false).bool(false).i32(0).bool(true)
			.code("akpr").i32(0).i32(38).bool(false).i32(1).code("cinv").i32(2).i32(18).bool(false).i32(0)
			.dummyNode(2, "clicked").i32(1).code("aclk").bool(true).bool(false).hidingHandler(12).i32(0)
			.dummyNode(3, "hovered").i32(1).code("amov").bool(true).bool(false).hidingHandler(13).i32(-1).i32(0)
			.dummyNode(4, "near").i32(1).code("acld").i32(0).i32(0).f32(10).i32(0).vec3(0, 0, 0).i32(-1).hidingHandler(14).i32(0)
			.dummyNode(5, "keys").i32(1).code("akpr").i32(0).i32(37).bool(false).hidingHandler(15).i32(0)
			.dummyNode(6, "timer").i32(1).code("atim").i32(1).hidingHandler(16).i32(0)
			.dummyNode(7, "first").i32(1).code("afst").bool(false).hidingHandler(17).i32(0);
		// Fourteen records: seven nodes and seven flags.
		start(document(14, flags(w, 12, 13, 14, 15, 16, 17, 18)));
		// The first-frame handler ran during start and hid flag 17.
		assertFalse(visible(17));
		assertTrue(visible(12) && visible(13) && visible(14) && visible(15));
		
		// on move looks at the cursor every 100 ms of real time: first in a corner, then over the node
		Thread.sleep(150);
		frames(1);
		touch(MotionEvent.ACTION_DOWN, 400, 240);
		Thread.sleep(150);
		frames(1);
		assertFalse(visible(13));
		assertTrue(visible(12));
		touch(MotionEvent.ACTION_UP, 400, 240);
		frames(1);
		// The click handler runs on release, not on press.
		assertFalse(visible(12));
		// The 1 ms timer has fired by now.
		assertFalse(visible(16));
		
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		engine.onKeyUp((char)37);
		// Key 37 (left) is handled at key-down, before the test's frames run.
		assertFalse(visible(15));
		
		assertTrue(visible(14));
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		advance(200);
		advance(200);
		// Holding up for 400 ms brings the FPS camera from z -20 to within 10 units of node 4 at
		// the origin, so its proximity handler hides flag 14.
		assertFalse(visible(14));
		assertFalse(visible(18));
		
		// a click animator cloned for another scene manager listens there
		SceneManager other = new SceneManager(new SceneNode());
		Animator clone = node(2).findAnimator(AnimatorOnClick.class).createClone(node(2), other, 0, 0);
		Field listening = SceneManager.class.getDeclaredField("RegisteredSceneNodeAnimatorsForEventsList");
		listening.setAccessible(true);
		assertTrue(((List<?>)listening.get(other)).contains(clone));
	}

	@Test
	public void mobileInputPadAndButtonPostKeys() throws Exception
	{
		// The pad covers x 600 to 800 and y 280 to 480. The button covers x 0 to 200 and posts key
		// 65. Key 39 hides flag 10 and key 65 hides flag 11.
		start(document(6, flags(new CcbWriter().camera(1, "cam", true, 0, 0, -20, 0, 0, 0)
			.node("f2dm", 2, "pad", 0, 0, 0).bytes(overlay(600, 280, 200, "pad")).i32(0).i32(0).str("").i32(0).i32(0)
			.node("f2dm", 3, "button", 0, 0, 0).bytes(overlay(0, 280, 200, "button")).i32(1).i32(65).str("").i32(0).i32(0)
			.dummyNode(4, "keys").i32(2).code("akpr").i32(0).i32(39).bool(false).hidingHandler(10)
				.code("akpr").i32(0).i32(65).bool(false).hidingHandler(11).i32(0), 10, 11)));
		
		// A touch at the pad's right edge posts key 39.
		touch(MotionEvent.ACTION_DOWN, 799, 380);
		frames(1);
		touch(MotionEvent.ACTION_MOVE, 799, 380);
		frames(1);
		assertFalse(visible(10));
		touch(MotionEvent.ACTION_UP, 799, 380);
		frames(1);
		
		assertTrue(visible(11));
		// A touch on the button posts key 65.
		touch(MotionEvent.ACTION_DOWN, 100, 380);
		frames(2);
		assertFalse(visible(11));
	}

	@Test
	public void scriptChunkDefinesExtensionScriptBehaviourAndAction() throws Exception
	{
		// The behaviour sets node x to its X parameter and copies Path into a variable. The action
		// hides the node given as Target.
		String js = "function behavior_Move() {}\n"
			+ "behavior_Move.prototype.onAnimate = function(node, t) { ccbSetSceneNodeProperty(node, 'Position', this.X, 0, 0);"
			+ " ccbSetCopperCubeVariable('path', this.Path); };\n"
			+ "function action_Hide() {}\n"
			+ "action_Hide.prototype.execute = function(node) { ccbSetSceneNodeProperty(this.Target, 'Visible', false); };";
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0)).chunk("SCRI", new CcbWriter().str("ext.js").str(js))
			.chunk("SCEN", flags(CcbWriter.scene("s").i32(4).camera(1, "cam", true, 0, 0, -20, 0, 0, 0)
				.dummyNode(2, "moved").i32(1).code("aext").str("behavior_Move").i32(2).i32(1).str("X").f32(7)
					.i32(2).str("Path").str("C:\\dir\\\"new\"\nline").i32(0)
				.dummyNode(3, "first").i32(1).code("afst").bool(false)
					.i32(1).code("cext").str("action_Hide").i32(1).i32(8).str("Target").i32(4).i32(0), 4))
			.toByteArray());
		
		assertEquals(7, node(2).Pos.X, 0.0001f);
		assertEquals("C:\\dir\\\"new\"\nline", FlaceVariable.getVariable("path").getValueAsString());
		assertFalse(visible(4));
	}
}
