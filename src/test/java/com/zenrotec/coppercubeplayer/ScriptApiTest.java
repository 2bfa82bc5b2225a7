/*
 * Runs JavaScript through the player's scripting interface and checks both what the scripts report
 * and the scene state they leave behind. Each test puts functions in a SCRI chunk and builds a
 * scene whose camera runs run() on its first frame through an execute-JavaScript action, or whose
 * floor runs click() when tapped. Scripts pass results back by setting CopperCube variables, often
 * as one comma-joined string, which variable() reads. The renderer is swapped for RectangleSpy
 * before the scene starts, so 2D drawing from frame callbacks can be checked. HTTP requests go to
 * a local server, and an extension script's printed output is captured from System.out.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * The ccb* functions of ScriptingInterface, called from a SCRI chunk's functions that the scene
 * runs through execute-JavaScript actions, and from an extension script.
 */
public class ScriptApiTest extends PlayerTestBase
{
	//! records the 2D rectangles that reach the renderer
	static class RectangleSpy extends RendererOpenGLES2
	{
		/**
		 * One entry per call, as "left top width height color", with the color in hex.
		 */
		ArrayList<String> Rectangles = new ArrayList<String>();

		RectangleSpy(DisplayEngine engine)
		{
			super(engine, 320, 200, engine.getTextureManager());
		}

		@Override
		public void draw2DRectangle(float left, float top, float width, float height, int color, boolean configure)
		{
			// Drawing is passed on first, so the spy changes nothing the player sees.
			super.draw2DRectangle(left, top, width, height, color, configure);
			Rectangles.add(left + " " + top + " " + width + " " + height + " " + Integer.toHexString(color));
		}
	}

	private RectangleSpy spy;

	/**
	 * The base class calls this hook with its own renderer; returning the spy makes it the one
	 * used, and the field keeps it for assertions.
	 */
	@Override
	protected RendererOpenGLES2 useRenderer(RendererOpenGLES2 created)
	{
		spy = new RectangleSpy(engine);
		engine.setRenderer(spy);
		return spy;
	}

	//! CONF, then a SCRI chunk holding the script
	private static CcbWriter document(String script)
	{
		return CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0)).chunk("SCRI", new CcbWriter().str("test.js").str(script));
	}

	//! an execute-JavaScript action
	private static CcbWriter js(String code)
	{
		return new CcbWriter().code("cjsc").str(code);
	}

	/**
	 * A SCEN payload "s": the active camera (id 1) at (0, 5, -10) looking at the origin, which runs
	 * the given actions on its first frame, then nodeCount nodes that the caller writes.
	 */
	private static CcbWriter scene(int nodeCount, int actionCount, CcbWriter actions)
	{
		// The node count includes the camera. The camera holds one "afst" animator with
		// actionCount actions, and the caller must write that many in actions.
		return CcbWriter.scene("s").i32(nodeCount + 1).cameraNode(1, "cam", true, 0, 5, -10, 0, 0, 0).i32(1)
			.code("afst").bool(false).i32(actionCount).bytes(actions.toByteArray()).i32(0);
	}

	//! a floor (fmsh) at height 0 whose on-click animator runs click()
	private static CcbWriter clickableFloor(CcbWriter w, int id)
	{
		// One "aclk" animator holding a single action that calls click().
		return w.node("fmsh", id, "floor", 0, 0, 0).bool(true).bool(false).mesh("", 10, 0).i32(1)
			.code("aclk").bool(true).bool(false).i32(1).bytes(js("click();").toByteArray()).i32(0);
	}

	//! a tap at (400, 300), which lies on the floor
	private void tap()
	{
		// Both events share one down time; the advances between and after them let the player
		// handle each event on a tick.
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		advance(20);
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 400, 300, 0));
		advance(20);
	}

	private static String variable(String name)
	{
		FlaceVariable v = FlaceVariable.getVariable(name);
		// Null when the script never set the variable.
		return v != null ? v.getValueAsString() : null;
	}

	private SceneNode node(int id)
	{
		return sceneManager().getSceneNodeFromId(id);
	}

	@Test
	public void sceneGraphIsReadAndChanged() throws Exception
	{
		start(document("function run() { var root = ccbGetRootSceneNode(); var floor = ccbGetSceneNodeFromName('floor');"
			+ " var copy = ccbCloneSceneNode(floor); ccbSetSceneNodeParent(ccbGetSceneNodeFromId(4), floor);"
			+ " ccbRemoveSceneNode(ccbGetChildSceneNode(root, 3)); var r = [ccbGetSceneNodeChildCount(root),"
			+ " ccbGetChildSceneNode(floor, 0), ccbGetCurrentNode(), ccbGetActiveCamera(), copy];"
			+ " ccbSetActiveCamera(ccbGetSceneNodeFromName('cam2')); ccbSetCopperCubeVariable('graph', r.join()); }")
			.chunk("SCEN", scene(4, 1, js("run();")).camera(2, "cam2", false, 0, 0, 0, 0, 0, 1).floorNode(3, "floor", "", 10, 0)
				.dummyNode(4, "box").i32(0).i32(0).dummyNode(5, "gone").i32(0).i32(0))
			.toByteArray());
		advance(20);
		
		String[] r = variable("graph").split(",");
		// The first values are the root's child count, the id of floor's first child (box, which
		// the script moved there), then node 1 twice, as the camera both runs the action and is
		// the active camera.
		assertEquals("5,4,1,1", r[0] + "," + r[1] + "," + r[2] + "," + r[3]);
		// The fifth value is the id the clone received.
		SceneNode copy = node(Integer.parseInt(r[4]));
		assertNotSame(node(3), copy);
		assertEquals("floor", copy.Name);
		assertSame(sceneManager().getRootSceneNode(), copy.Parent);
		assertSame(node(3), node(4).Parent);
		// Node 5 was root's child at index 3 when the script removed it.
		assertNull(node(5));
		assertEquals("cam2", sceneManager().getActiveCamera().Name);
	}

	@Test
	public void scriptsReachJavaStringsButNoRuntimeClasses() throws Exception
	{
		start(document("function run() { var r; try { r = java.lang.System.currentTimeMillis() > 0; } catch (e) { r = 'hidden'; }"
			+ " ccbSetCopperCubeVariable('java', r + ' ' + new java.lang.String('ab').length()); }")
			.chunk("SCEN", scene(0, 1, js("run();"))).toByteArray());

		// The System call throws and is caught, giving "hidden", while a java.lang.String is
		// created and reports a length of 2.
		assertEquals("hidden 2", variable("java"));
	}

	@Test
	public void nodePropertiesAreSetAndRead() throws Exception
	{
		start(document("function run() { var light = 2, anim = 3, ov = 4, cam = ccbGetActiveCamera();"
			+ " ccbSetSceneNodeProperty(light, 'Visible', 0); ccbSetSceneNodeProperty(light, 'Position', new vector3d(1, 2, 3));"
			+ " ccbSetSceneNodeProperty(light, 'Rotation', 0, 90, 0); ccbSetSceneNodeProperty(light, 'Scale', new vector3d(2, 2, 2));"
			+ " ccbSetSceneNodeProperty(anim, 'Scale', 3, 4, 5); ccbSetSceneNodeProperty(light, 'Color', 0xff00ff00);"
			+ " ccbSetSceneNodeProperty(ccbGetRootSceneNode(), 'BackgroundColor', 0xff112233);"
			+ " ccbSetSceneNodeProperty(cam, 'Target', new vector3d(0, 5, 0)); ccbSetSceneNodeProperty(cam, 'FieldOfView_Degrees', 45);"
			+ " ccbSetSceneNodeProperty(anim, 'Animation', 'walk'); ccbSetSceneNodeProperty(anim, 'Looping', 1);"
			+ " ccbSetSceneNodeProperty(anim, 'FramesPerSecond', 30); ccbSetSceneNodeProperty(anim, 'BlendTimeMs', 250);"
			+ " ccbSetSceneNodeProperty(ov, 'Background Color', 0xff0000ff); ccbSetSceneNodeProperty(ov, 'Text', 'bye');"
			+ " var p = ccbGetSceneNodeProperty(light, 'Position');"
			+ " ccbSetCopperCubeVariable('props', [p.x, p.y, p.z, ccbGetSceneNodeProperty(light, 'Visible'),"
			+ " Math.round(ccbGetSceneNodeProperty(cam, 'FieldOfView_Degrees')), ccbGetSceneNodeProperty(cam, 'Target').y,"
			+ " ccbGetSceneNodeProperty(anim, 'Looping'), Math.round(ccbGetSceneNodeProperty(anim, 'FramesPerSecond')),"
			+ " ccbGetSceneNodeProperty(ov, 'Text')].join()); }")
			.chunk("MESH", SceneContentTest.walker())
			.chunk("SCEN", scene(3, 1, js("run();"))
				.node("flig", 2, "light", 0, 9, 0).i32(0xffff0000).f32(0.5f).f32(100).bool(true).vec3(0, -1, 0)
					.box(-1, -1, -1, 1, 1, 1).i32(0).i32(0)
				.node("fanm", 3, "anim", 0, 0, 0).str("walker").i32(0).i32(20).bool(false).f32(0.001f).i32(0)
					.bool(false).i32(1).material(0, "").i32(0).i32(0).i32(0)
				.node("f2do", 4, "overlay", 0, 0, 0).bool(true).i32(10).i32(20).i32(100).i32(50).f32(0).f32(0).f32(0)
					.f32(0).i32(0xff00ff00).bool(true).str("").str("").bool(false).bool(true).i32(1).str("Hello").str("Arial")
					.i32(-1).bool(false).bool(false).i32(0).bool(false).bool(false).i32(0).i32(0).i32(0))
			.toByteArray());
		
		// Position 1,2,3, Visible 0, 45 degrees, target y 5, looping 1, 30 frames a second and the
		// overlay's new text.
		assertEquals("1,2,3,0,45,5,1,30,bye", variable("props"));
		FlaceLightSceneNode light = (FlaceLightSceneNode)node(2);
		assertFalse(light.Visible);
		assertEquals(90, light.Rot.Y, 0.0001f);
		assertEquals(2, light.Scale.Z, 0.0001f);
		assertEquals(1, light.LightData.color.g, 0.0001f);
		assertEquals(0, light.LightData.color.r, 0.0001f);
		assertEquals(0xff112233, engine.getCurrentActiveScene().BackgroundColor);
		FlaceAnimatedMeshSceneNode anim = (FlaceAnimatedMeshSceneNode)node(3);
		assertEquals(4, anim.Scale.Y, 0.0001f);
		// Setting Animation to 'walk' takes its frames 5 to 15 from the mesh's named range.
		assertEquals(5, anim.StartFrame);
		assertEquals(15, anim.EndFrame);
		// 30 frames a second is stored as 0.03 frames per millisecond.
		assertEquals(0.03f, anim.FramesPerSecond, 0.0001f);
		assertEquals(250, anim.BlendTimeMs);
		Flace2DOverlaySceneNode overlay = (Flace2DOverlaySceneNode)node(4);
		assertEquals(0xff0000ff, overlay.BackGroundColor);
	}

	@Test
	public void materialsAreReadAndChanged() throws Exception
	{
		start(document("function run() { var f = ccbGetSceneNodeFromName('floor');"
			+ " var r = [ccbGetSceneNodeMaterialCount(f), ccbGetSceneNodeMaterialProperty(f, 0, 'Type'), ccbGetSceneNodeMaterialProperty(f, 0, 'Texture1')];"
			+ " if (!ccbGetSceneNodeMaterialProperty(f, 0, 'Lighting')) ccbSetSceneNodeMaterialProperty(f, 0, 'Lighting', true);"
			+ " ccbSetSceneNodeMaterialProperty(f, 0, 'Type', 'trans_add'); ccbSetCopperCubeVariable('material', r.join()); }")
			.chunk("TEXT", CcbWriter.embedded("a.png", CcbWriter.png(2, 2)))
			.chunk("SCEN", scene(1, 1, js("run();")).floorNode(2, "floor", "a.png", 10, 0))
			.toByteArray());
		
		// One material, of type "solid", showing its texture by name.
		assertEquals("1,solid,a.png", variable("material"));
		Material m = node(2).getMaterial(0);
		// The script switches lighting on only if it read it as off, so this holds either way it
		// was loaded.
		assertTrue(m.Lighting);
		assertEquals(Material.EMT_TRANSPARENT_ADD_COLOR, m.Type);
	}

	@Test
	public void frameCallbackDrawsUntilItUnregisters() throws Exception
	{
		start(document("var drawn = 0; function run() { ccbRegisterOnFrameEvent(onFrame); }"
			+ " function onFrame() { ccbDrawColoredRectangle(0xff00ff00, 10, 20, 110, 70); if (++drawn == 3) ccbUnregisterOnFrameEvent(onFrame); }")
			.chunk("SCEN", scene(0, 1, js("run();")))
			.toByteArray());
		frames(5);
		
		assertEquals(3, spy.Rectangles.size());
		// The script gives corners (10,20) and (110,70); the renderer receives the top-left corner
		// with width 100 and height 50.
		assertEquals("10.0 20.0 100.0 50.0 ff00ff00", spy.Rectangles.get(2));
		// With no frame callback left, the scripting interface no longer asks for a redraw.
		assertFalse(ScriptingInterface.getScriptingInterface().needsRedraw());
	}

	@Test
	public void tapIsProjectedOntoTheFloorAndMovesANodeThroughIt() throws Exception
	{
		// Projects the tap through the camera, hits the floor, projects the hit back to the
		// screen, tests two lines against the floor's box, then moves the ball.
		start(document("function click() { var x = ccbGetMousePosX(), y = ccbGetMousePosY(), far = ccbGet3DPosFrom2DPos(x, y);"
			+ " var cam = ccbGetSceneNodeProperty(ccbGetActiveCamera(), 'Position');"
			+ " var hit = ccbGetCollisionPointOfWorldWithLine(cam.x, cam.y, cam.z, far.x, far.y, far.z);"
			+ " var back = ccbGet2DPosFrom3DPos(hit.x, hit.y, hit.z); ccbSetCopperCubeVariable('tap', [x, y, ccbGetScreenWidth(),"
			+ " ccbGetScreenHeight(), Math.round(back.x), Math.round(back.y), Math.round(hit.y * 1000),"
			+ " ccbDoesLineCollideWithBoundingBoxOfSceneNode(ccbGetCurrentNode(), cam.x, cam.y, cam.z, far.x, far.y, far.z),"
			+ " ccbDoesLineCollideWithBoundingBoxOfSceneNode(ccbGetCurrentNode(), 20, 5, 0, 20, -5, 0)].join());"
			+ " ccbSetSceneNodePositionWithoutCollision(ccbGetSceneNodeFromName('ball'), 0, -3, 0); }")
			.chunk("SCEN", clickableFloor(scene(2, 0, new CcbWriter()), 2)
				.node("fmsh", 3, "ball", 0, 3, 0).bool(false).bool(false).mesh("", 0.5f, 0).i32(1)
					.code("acol").vec3(1, 1, 1).vec3(0, 0, 0).bool(false).bool(false).bool(false).f32(0).i32(0))
			.toByteArray());
		tap();
		advance(50);
		
		// Screen 800 by 480, the hit maps back to the tap's pixel, its height times 1000 rounds to
		// 0, the camera ray crosses the floor's box and the vertical line at x=20 lies outside the
		// 10-unit floor.
		assertEquals("400,300,800,480,400,300,0,true,false", variable("tap"));
		// The ball's collision animator does not stop a move made without collision.
		assertEquals(-3, node(3).Pos.Y, 0.0001f);
	}

	@Test
	public void variablesAreSharedWithActions() throws Exception
	{
		start(document("function run() { var s = ccbGetCopperCubeVariable('score'); ccbSetCopperCubeVariable('bonus', s * 2);"
			+ " ccbSetCopperCubeVariable('seen', [s, ccbGetCopperCubeVariable('missing')].join()); }")
			.chunk("SCEN", scene(0, 3, new CcbWriter().code("cvar").str("score").i32(0).i32(0).str("5").bytes(js("run();").toByteArray())
				.code("cvar").str("total").i32(1).i32(1).str("bonus")))
			.toByteArray());
		
		assertEquals("10", variable("total"));
		// A variable never set joins as an empty string.
		assertEquals("5,", variable("seen"));
	}

	@Test
	public void soundPlaysAndStopsWhenTheSceneIsSwitched() throws Exception
	{
		start(document("function run() { ccbPlaySound('beep.wav'); }"
			+ " function click() { ccbSetCopperCubeVariable('switched', [ccbSwitchToScene('nowhere'), ccbSwitchToScene('other')].join());"
			+ " ccbStopSound('beep.wav'); }")
			.chunk("SOUN", CcbWriter.embedded("beep.wav", CcbWriter.wav(800)))
			.chunk("SCEN", clickableFloor(scene(1, 1, js("run();")), 2))
			.chunk("SCEN", CcbWriter.scene("other").i32(1).camera(3, "cam3", true, 0, 0, 0, 0, 0, 1))
			.toByteArray());
		Field playing = SoundManager.class.getDeclaredField("PlayingSounds");
		playing.setAccessible(true);
		ArrayList<?> sounds = (ArrayList<?>)playing.get(SoundManager.getLastSoundManager());
		// run() started the sound on the scene's first frame.
		assertEquals("beep.wav", ((PlayingSound)sounds.get(0)).SoundSource.Name);
		tap();
		frames(2);
		
		// Switching to an unknown scene returns false; the switch to 'other' returns true.
		assertEquals("false,true", variable("switched"));
		assertEquals("other", engine.getCurrentActiveScene().Name);
		// The list read before the tap is the manager's live list, so its being empty shows that
		// every playing sound was stopped.
		assertEquals(0, sounds.size());
	}

	@Test
	public void httpRequestCallsBackWithTheResponseOrEmptyWhenCancelled() throws Exception
	{
		// Port 0 makes the system choose a free port, read back below for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] b = "hello\r\nworld\r\n".getBytes();
				exchange.sendResponseHeaders(200, b.length);
				exchange.getResponseBody().write(b);
				exchange.close();
			}
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			start(document("function run() { ccbDoHTTPRequest('" + url + "a', function(data) { ccbSetCopperCubeVariable('page', data); });"
				+ " var id = ccbDoHTTPRequest('" + url + "b', function(data) { ccbSetCopperCubeVariable('cancelled', '[' + data + ']'); });"
				+ " ccbCancelHTTPRequest(id); }")
				.chunk("SCEN", scene(0, 1, js("run();")))
				.toByteArray());
			// Polls for up to five seconds, idling the main looper so that callbacks posted to it
			// can run.
			for (int i=0; i<500 && variable("page") == null; ++i)
			{
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		finally
		{
			// Stopping in finally keeps the port from staying bound when start or the wait throws.
			server.stop(0);
		}
		
		// The carriage returns and the trailing line break are gone from the data the callback
		// receives.
		assertEquals("hello\nworld", variable("page"));
		// The cancelled request still calls back, with empty data.
		assertEquals("[]", variable("cancelled"));
	}

	@Test
	public void aiNodeMovesStopsAndAttacksOnCommand() throws Exception
	{
		start(document("var clicks = 0; function run() { ccbAICommand(ccbGetSceneNodeFromName('enemy'), 'moveto', new vector3d(100, 0, 0)); }"
			+ " function click() { var ai = ccbGetSceneNodeFromName('enemy');"
			+ " if (++clicks == 1) ccbAICommand(ai, 'cancel'); else ccbAICommand(ai, 'attack', ccbGetSceneNodeFromName('target')); }")
			.chunk("SCEN", clickableFloor(scene(3, 1, js("run();")), 2)
				.node("fmsh", 3, "enemy", 0, 0, 0).bool(false).bool(false).mesh("", 1, 0).i32(1).code("agai").i32(0).f32(10).f32(0)
					.bool(false).i32(100).i32(0).i32(200).vec3(0, 0, 0).str("").str("").str("").str("").str("").str("").i32(-1).i32(0)
					.i32(-1).i32(1).code("cvar").str("attacked").i32(0).i32(0).str("yes").i32(-1).i32(-1).i32(0)
				.node("fdmy", 4, "target", 0, 0, 20).translation(0, 0, 20).box(0, 0, 0, 1, 1, 1).i32(0).i32(0))
			.toByteArray());
		SceneNode enemy = node(3);
		advance(100);
		advance(100);
		// After 200 ms of the moveto command the enemy has left the origin toward x=100.
		assertTrue(enemy.Pos.X > 1);
		
		tap();
		float x = enemy.Pos.X;
		advance(100);
		// The first tap sends cancel, so the enemy stays put.
		assertEquals(x, enemy.Pos.X, 0.0001f);
		assertNull(variable("attacked"));
		tap();
		advance(150);
		advance(150);
		// The second tap's attack command runs the animator's cvar action, which sets attacked to
		// yes.
		assertEquals("yes", variable("attacked"));
		// The enemy attacks from where it stopped, without moving.
		assertEquals(x, enemy.Pos.X, 0.0001f);
	}

	@Test
	public void extensionScriptInvokesItsActionPropertyAndPrints() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// print output goes to System.out, so it is redirected into a buffer and restored in
		// finally.
		System.setOut(new PrintStream(printed, true));
		try
		{
			start(document("function Thrower() { } Thrower.prototype.onAnimate = function(node, time) {"
				+ " print('throwing ' + ccbGetSceneNodeProperty(node, 'Name')); ccbInvokeAction(this.onHit, node); };")
				.chunk("SCEN", scene(1, 0, new CcbWriter())
					.dummyNode(2, "thrower").i32(1).code("aext").str("Thrower")
						.i32(1).i32(9).str("onHit").i32(1).bytes(js("ccbSetCopperCubeVariable('hit', ccbGetCurrentNode());").toByteArray())
						.i32(0))
				.toByteArray());
			frames(2);
		}
		finally
		{
			System.setOut(out);
		}
		
		// The action invoked with the node reports node 2 as the current node.
		assertEquals("2", variable("hit"));
		assertTrue(printed.toString().contains("throwing thrower"));
	}
}
