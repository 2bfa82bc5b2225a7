/*
 * Builds small CopperCube documents with CcbWriter, starts them through PlayerTestBase and checks
 * the results of the player's actions: nodes moved, turned, scaled and hidden; textures,
 * animations and cameras changed; variables set and branched on; game AI fights; sounds; scene
 * switches; a web page and quit; and script actions and behaviours. The static helpers each append
 * one piece of a record and return the same writer, so calls nest and chain. Each helper stops
 * just before a count that the caller must write next, such as a count of actions, animators or
 * children. Tests drive time with advance and frames and input with press, then read nodes back by
 * id.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.SoundPool;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

public class ActionsTest extends PlayerTestBase
{
	//! a document of one scene "s" holding an active camera (id 1) and the given count of further node records
	static byte[] document(int nodeCount, CcbWriter nodes)
	{
		// The scene's node count is nodeCount + 1 because the camera record is written first. For
		// example, document(5, w) declares 6 nodes: the camera and the five records in w.
		return CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0))
			.chunk("SCEN", CcbWriter.scene("s").i32(nodeCount + 1).camera(1, "cam", true, 0, 0, -50, 0, 0, 0)
				.bytes(nodes.toByteArray())).toByteArray();
	}

	//! a colliding 2x2 quad node, up to its count of animators
	static CcbWriter mesh(CcbWriter w, int id, String name, float x, float y, float z)
	{
		// The caller still owes the animator count, the animators and then the child count, as
		// plain shows with its two zeros.
		return w.node("fmsh", id, name, x, y, z).bool(true).bool(false).mesh("", 1, 0);
	}

	//! a quad node without animators and children
	static CcbWriter plain(CcbWriter w, int id, float x, float y, float z)
	{
		// The node is named after its id, so id 3 gives "n3". The two zeros are the empty animator
		// count and the empty child count.
		return mesh(w, id, "n" + id, x, y, z).i32(0).i32(0);
	}

	//! the start of an on-first-frame animator, up to its count of actions
	static CcbWriter firstFrame(CcbWriter w)
	{
		return w.code("afst").bool(false);
	}

	//! the start of an animator running its actions when a key goes down (93 menu, 38 up), up to its count of actions
	static CcbWriter onKey(CcbWriter w, int code)
	{
		return w.code("akpr").i32(0).i32(code).bool(false);
	}

	static CcbWriter onMenuKey(CcbWriter w)
	{
		return onKey(w, 93);
	}

	//! a set-or-change-a-variable action
	static CcbWriter var(CcbWriter w, String name, int operation, int valueType, String value)
	{
		// Operation and value type go out as raw numbers. The variables test shows value type 1
		// taking the value as another variable's name: vb gets va's 7 as an int.
		return w.code("cvar").str(name).i32(operation).i32(valueType).str(value);
	}

	//! a game AI animator up to its four handlers
	static CcbWriter ai(CcbWriter w, int type, float radius, int health, String tags, String attacks)
	{
		// After this, each of the four handlers is written either as -1 for none or as a count
		// followed by that many actions, as the game AI tests do.
		return w.code("agai").i32(type).f32(50).f32(radius).bool(false).i32(health).i32(0).i32(100).vec3(0, 0, 0)
			.str(tags).str(attacks).str("").str("").str("").str("").i32(-1).i32(0);
	}

	static String value(String name)
	{
		// The variable store outlives one start: the variables test reads va again after a second
		// document is started.
		return FlaceVariable.getVariable(name).getValueAsString();
	}

	void press(int keyCode)
	{
		// One frame runs so that key-press animators have acted before the test asserts. No key-up
		// is sent.
		view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames(1);
	}

	void pressMenuKey()
	{
		press(KeyEvent.KEYCODE_MENU);
	}

	static void assertVect(float x, float y, float z, Vect3dF v)
	{
		// The failure message shows the actual coordinates.
		assertTrue(v.X + ", " + v.Y + ", " + v.Z, v.equalsByFloats(x, y, z));
	}

	SceneNode node(int id)
	{
		// This looks in the current scene manager, so after a scene switch or reload it finds the
		// new scene's nodes.
		return sceneManager().getSceneNodeFromId(id);
	}

	// node actions

	@Test
	public void firstFrameActionsMoveTurnScaleAndHideNodes() throws Exception
	{
		// Node 2 carries one first-frame animator with nine actions. The second position action is
		// relative and acts on node 2 itself, so (10, 0, 0) plus (1, 2, 3) gives (11, 2, 3). The
		// third moves node 4 to z 100 over 10000 ms. The last two hide actions both target node 3,
		// and the later one leaves it visible.
		CcbWriter w = firstFrame(mesh(new CcbWriter(), 2, "a", 10, 0, 0).i32(1)).i32(9)
			.code("cpos").i32(0).i32(3).bool(false).i32(-1).bool(false).vec3(5, 0, 0).vec3(0, 0, 0).bool(false).i32(0)
			.code("cpos").i32(1).i32(-1).bool(true).i32(-1).bool(false).vec3(1, 2, 3).vec3(0, 0, 0).bool(false).i32(0)
			.code("cpos").i32(0).i32(4).bool(false).i32(-1).bool(false).vec3(0, 0, 100).vec3(0, 0, 0).bool(true).i32(10000)
			.code("crot").i32(1).i32(3).bool(false).vec3(0, 90, 0).bool(false).i32(0)
			.code("cscl").i32(1).i32(3).bool(false).vec3(2, 3, 4)
			.code("cinv").i32(0).i32(5).bool(false)
			.code("cinv").i32(2).i32(6).bool(false)
			.code("cinv").i32(0).i32(3).bool(false)
			.code("cinv").i32(1).i32(3).bool(false)
			.i32(0);
		// These are nodes 3 to 6. Together with node 2 they make the five records that document(5,
		// w) counts.
		plain(plain(plain(plain(w, 3, 0, 0, 0), 4, 0, 0, 0), 5, 0, 0, 0), 6, 0, 0, 0);
		start(document(5, w));
		// 5000 ms is half of the 10000 ms move, so node 4's z lies between 40 and 60. After 6000
		// ms more the move is over and z is exactly 100.
		advance(5000);

		assertVect(11, 2, 3, node(2).Pos);
		SceneNode n3 = node(3);
		assertVect(5, 0, 0, n3.Pos);
		assertVect(0, 90, 0, n3.Rot);
		assertVect(2, 3, 4, n3.Scale);
		assertTrue(n3.Visible);
		assertFalse(node(5).Visible);
		assertFalse(node(6).Visible);
		assertTrue(node(4).Pos.Z > 40 && node(4).Pos.Z < 60);
		advance(6000);
		assertEquals(100, node(4).Pos.Z, 0.0001f);
	}

	@Test
	public void keyChangesTextureAndRestartsTextureAnimation() throws Exception
	{
		CcbWriter w = plain(new CcbWriter(), 3, 0, 0, 0);
		// Node 4 animates between t1 and t2 at 1000 ms per frame. Its menu-key animator puts t2 on
		// node 3 and then restarts the animation.
		onMenuKey(mesh(w, 4, "b", 0, 0, 0).i32(2).code("atex").i32(2).str("t1.png").str("t2.png").bool(false).i32(1000).i32(0).i32(0))
			.i32(2).code("ctex").i32(0).i32(3).bool(false).str("t2.png").i32(0).code("crst").i32(-1).bool(true).i32(0);
		// The scene declares 3 nodes: the camera and nodes 3 and 4. Both PNGs are embedded as TEXT
		// chunks so the texture manager can find them by name.
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0))
			.chunk("TEXT", CcbWriter.embedded("t1.png", CcbWriter.png(1, 1))).chunk("TEXT", CcbWriter.embedded("t2.png", CcbWriter.png(2, 2)))
			.chunk("SCEN", CcbWriter.scene("s").i32(3).camera(1, "cam", true, 0, 0, -50, 0, 0, 0).bytes(w.toByteArray())).toByteArray());
		TextureManager tm = engine.getTextureManager();
		advance(2500);
		assertSame(tm.getTextureFromName("t2.png"), node(4).getMaterial(0).Tex1);
		// Node 3's quad was written with an empty texture name, so it has none until the key
		// action sets one.
		assertNull(node(3).getMaterial(0).Tex1);

		pressMenuKey();
		frames(1);
		assertSame(tm.getTextureFromName("t2.png"), node(3).getMaterial(0).Tex1);
		// After the restart node 4 shows t1 again, although at 2500 ms it showed t2.
		assertSame(tm.getTextureFromName("t1.png"), node(4).getMaterial(0).Tex1);
	}

	@Test
	public void clonedNodeGetsNewIdAndOwnBehavioursAndDeletionWaits() throws Exception
	{
		// The clone action's count of 1 lets the following relative move act on the clone, which
		// is why the clone moves to (0, 10, 0) and the original stays put. The delete action
		// removes node 4 after 2000 ms.
		CcbWriter w = firstFrame(mesh(new CcbWriter(), 2, "a", 0, 0, 0).i32(1)).i32(2)
			.code("ccln").i32(3).bool(false).i32(1).code("cpos").i32(1).i32(-1).bool(true).i32(-1).bool(false).vec3(0, 10, 0).vec3(0, 0, 0).bool(false).i32(0)
			.code("cdel").i32(4).bool(false).i32(2000).i32(0);
		onMenuKey(mesh(w, 3, "c", 0, 0, 0).i32(2).code("arot").vec3(0, 1, 0)).i32(1).code("cinv").i32(2).i32(3).bool(false).i32(0);
		start(document(3, plain(w, 4, 0, 0, 0)));

		SceneNode original = node(3);
		// The root's children are the camera, nodes 2, 3 and 4, and then the clone, which is
		// appended at index 4.
		SceneNode clone = sceneManager().getRootSceneNode().Children.get(4);
		assertEquals("c", clone.Name);
		assertTrue(clone.Id >= 10 && clone.Id != 3);
		assertSame(clone, node(clone.Id));
		assertVect(0, 10, 0, clone.Pos);
		assertVect(0, 0, 0, original.Pos);
		// Each node has its own rotation animator object, so the clone keeps turning by itself, as
		// the check after 100 ms shows.
		assertNotSame(original.Animators.get(0), clone.Animators.get(0));
		float rot = clone.Rot.Y;
		advance(100);
		assertTrue(clone.Rot.Y > rot + 5);
		pressMenuKey();
		assertFalse(original.Visible);
		assertFalse(clone.Visible);

		assertNotNull(node(4));
		advance(2500);
		// Node 4 still exists right after start and is gone once 2500 ms have passed the 2000 ms
		// delay.
		assertNull(node(4));
	}

	@Test
	public void actionsSetAnimationCameraTargetAndActiveCamera() throws Exception
	{
		// The animation action picks the range "die" on node 3. The target action aims camera node
		// 4 at (7, 8, 9), and the camera action makes node 4 the active camera.
		CcbWriter w = firstFrame(mesh(new CcbWriter(), 2, "a", 0, 0, 0).i32(1)).i32(3)
			.code("cani").i32(3).bool(false).bool(false).str("die")
			.code("ctgt").i32(0).i32(4).bool(false).i32(-1).bool(false).vec3(7, 8, 9).bool(false).i32(0)
			.code("ccam").i32(4).i32(0)
			.node("fanm", 3, "anim", 0, 0, 0).str("m").i32(0).i32(10).bool(true).f32(0.01f).i32(0).bool(false)
				.i32(1).material(0, "").i32(0).i32(0).i32(0)
			.cameraNode(4, "cam2", false, 0, 0, 10, 0, 0, 0).i32(0).i32(0);
		// The MESH chunk "m" holds one joint and two named ranges: "walk" from frame 5 to 15 and
		// "die" from 20 to 30 at 0.02. The assertions check that the die range, its speed and a
		// non-looping setting reach the node.
		CcbWriter m = new CcbWriter().str("m").f32(0.01f).i32(1).quadBuffer("", 1, 0).i32(1).str("j").i32(-1)
			.translation(0, 0, 0).i32(0).i32(2).f32(0).vec3(0, 0, 0).f32(40).vec3(0, 1, 0).i32(0).i32(0).i32(-1).box(0, 0, 0, 0, 0, 0)
			.i32(2).str("walk").f32(5).f32(15).f32(0.01f).str("die").f32(20).f32(30).f32(0.02f);
		// Four nodes: camera 1 and the records for nodes 2, 3 and 4 in w.
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0)).chunk("MESH", m)
			.chunk("SCEN", CcbWriter.scene("s").i32(4).camera(1, "cam", true, 0, 0, -50, 0, 0, 0).bytes(w.toByteArray())).toByteArray());

		FlaceAnimatedMeshSceneNode anm = (FlaceAnimatedMeshSceneNode)node(3);
		assertEquals(20, anm.StartFrame);
		assertEquals(30, anm.EndFrame);
		assertEquals(0.02f, anm.FramesPerSecond, 0.0001f);
		assertFalse(anm.Looping);
		CameraSceneNode cam2 = (CameraSceneNode)node(4);
		assertVect(7, 8, 9, cam2.getTarget());
		assertSame(cam2, sceneManager().getActiveCamera());
	}

	// variables

	@Test
	public void variablesChangeBranchShowInTextAndSurviveASecondActivity() throws Exception
	{
		CcbWriter w = firstFrame(mesh(new CcbWriter(), 2, "a", 0, 0, 0).i32(1)).i32(13);
		// Seven changes to va in a row, starting from 5, leave it at 7, as the first assertion
		// checks.
		var(var(var(var(var(var(var(w, "va", 0, 0, "5"), "va", 1, 0, "5"), "va", 2, 0, "2"), "va", 5, 0, "2.5"), "va", 3, 0, "3"), "va", 4, 0, "2"), "va", 6, 0, "2.5");
		var(w, "vb", 0, 1, "va");
		// The condition compares va with "7" and runs one action on each branch, so vr becomes
		// "yes". The next condition, against "100", takes its other branch and sets vs to "small".
		var(var(w.code("cif_").str("va").i32(0).i32(0).str("7").i32(1), "vr", 0, 0, "yes").i32(1), "vr", 0, 0, "no");
		var(var(w.code("cif_").str("va").i32(2).i32(0).str("100").i32(1), "vs", 0, 0, "big").i32(1), "vs", 0, 0, "small");
		// "#enemy.health" addresses the game AI on the node named enemy: its health goes from 100
		// to 70.
		var(w, "#enemy.health", 2, 0, "30");
		// In the text, each $name$ is replaced by that variable's value, so $va$$vb$ becomes "77".
		// $nope$ names no variable and stays as it is. The last action stores va.
		w.code("ctxt").i32(4).bool(false).str("Score $va$$vb$ of $nope$").code("cstv").str("va").bool(false).i32(0);
		// The enemy's only handler is the third one, and it sets vhit. It has run by the time the
		// health change is checked.
		var(ai(mesh(w, 3, "enemy", 0, 0, 0).i32(1), 0, 0, 100, "", "").i32(-1).i32(-1).i32(1), "vhit", 0, 0, "1").i32(-1).i32(0)
			.node("f2do", 4, "text", 0, 0, 0).overlay().i32(0).i32(0);
		start(document(3, w));

		assertEquals("7", value("va"));
		assertTrue(FlaceVariable.getVariable("vb").isInt());
		assertEquals("7", value("vb"));
		assertEquals("yes", value("vr"));
		assertEquals("small", value("vs"));
		assertEquals(70, ((AnimatorGameAI)node(3).findAnimator(AnimatorGameAI.class)).Health);
		assertEquals("1", value("vhit"));
		assertEquals("Score 77 of $nope$", ((Flace2DOverlaySceneNode)node(4)).Text);

		// The second document sets va to 0 and then loads "VA". This brings back the stored 7,
		// even though the name is written in upper case here.
		w = var(firstFrame(mesh(new CcbWriter(), 2, "a", 0, 0, 0).i32(1)).i32(2), "va", 0, 0, "0").code("cstv").str("VA").bool(true).i32(0);
		start(document(1, w));
		assertEquals("7", value("va"));
	}

	// game AI and shooting

	//! a 2x2x2 dummy node at (x, 0, 0), up to its count of animators
	static CcbWriter dummy(CcbWriter w, int id, String name, float x)
	{
		// The translation matrix repeats the node's x, so the transform and the position agree.
		return w.node("fdmy", id, name, x, 0, 0).translation(x, 0, 0).box(-1, -1, -1, 1, 1, 1);
	}

	@Test
	public void enemyFindsAndShootsPlayerUntilItDies() throws Exception
	{
		// the player comes first, so its place is known when the enemy looks on the first frame
		CcbWriter w = var(ai(dummy(new CcbWriter(), 3, "player", 20).i32(1), 0, 0, 100, "player", "").i32(-1).i32(-1).i32(-1).i32(1), "vdead", 0, 0, "yes").i32(0);
		ai(dummy(w, 4, "friend", -10).i32(1), 0, 0, 100, "enemy", "").i32(-1).i32(-1).i32(-1).i32(-1).i32(0);
		ai(dummy(w, 2, "enemy", 0).i32(1), 1, 100, 100, "enemy", "player").i32(-1).i32(1)
			.code("csht").i32(0).i32(40).f32(1).i32(-1).f32(50).i32(-1).bool(false).vec3(0, 0, 0).i32(-1).vec3(0, 0, 0)
			.i32(-1).i32(-1).i32(0);
		start(document(3, w));
		AnimatorGameAI player = (AnimatorGameAI)node(3).findAnimator(AnimatorGameAI.class);

		// Five 100 ms steps bring the player's health from 100 down to 60.
		for (int i=0; i<5; ++i)
			advance(100);
		assertEquals(60, player.Health);
		// The loop is bounded at 100 steps so that the test cannot hang, and it stops as soon as
		// health reaches 0.
		for (int i=0; i<100 && player.Health > 0; ++i)
			advance(100);
		assertEquals(0, player.Health);
		assertEquals("yes", value("vdead"));
		// The friend, tagged "enemy" and standing 10 units from the shooter, keeps its full
		// health.
		assertEquals(100, ((AnimatorGameAI)node(4).findAnimator(AnimatorGameAI.class)).Health);
	}

	@Test
	public void collidingEnemySeesThePlayerPastItsOwnBox() throws Exception
	{
		// the player hovers above an enemy made of two colliding quads, whose attack sets vseen
		CcbWriter w = ai(CloneAndRedrawTest.dummy(new CcbWriter(), 3, "player", 0, 10).i32(1), 0, 0, 100, "player", "")
			.i32(-1).i32(-1).i32(-1).i32(-1).i32(0);
		// The enemy's two colliding quads lie at heights 1 and -1, between its centre and the
		// player above. vseen is set by its second handler, which shows they do not block its
		// view.
		var(ai(w.node("fmsh", 2, "enemy", 0, 0, 0).bool(true).bool(false).i32(2).quadBuffer("", 1, 1).quadBuffer("", 1, -1).i32(1),
			1, 100, 100, "enemy", "player").i32(-1).i32(1), "vseen", 0, 0, "yes").i32(-1).i32(-1).i32(0);
		start(document(2, w));
		for (int i=0; i<5; ++i)
			advance(100);
		assertEquals("yes", value("vseen"));
	}

	// sound actions

	static CcbWriter play(CcbWriter w, String sound, boolean looped, float volume)
	{
		return w.code("cpls").str(sound).bool(looped).f32(volume).i32(-1).bool(false).vec3(0, 0, 0).f32(1).f32(100).bool(true);
	}

	@Test
	public void soundsPlayLoopedOrOnceAndStopOneOrAll() throws Exception
	{
		// Node 2 has three animators. The first-frame animator plays a.wav looped at volume 0.5
		// and then b.wav once at volume 1.
		CcbWriter w = play(play(firstFrame(mesh(new CcbWriter(), 2, "a", 0, 0, 0).i32(3)).i32(2), "a.wav", true, 0.5f), "b.wav", false, 1);
		// The menu key stops only a.wav. Key 38 (up) runs a stop action with an empty name, which
		// stops everything.
		onKey(onMenuKey(w).i32(1).code("csts").str("a.wav"), 38).i32(1).code("csta").str("").i32(0).i32(0);
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0))
			.chunk("SOUN", CcbWriter.embedded("a.wav", CcbWriter.wav(100))).chunk("SOUN", CcbWriter.embedded("b.wav", CcbWriter.wav(200)))
			.chunk("SCEN", CcbWriter.scene("s").i32(2).camera(1, "cam", true, 0, 0, -50, 0, 0, 0).bytes(w.toByteArray())).toByteArray());
		SoundManager sm = SoundManager.getLastSoundManager();
		// The sound pool, its shadow's playback log and the manager's playing list are private, so
		// they are reached through reflection.
		Field f = SoundManager.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		ShadowSoundPool pool = Shadows.shadowOf((SoundPool)f.get(sm));
		f = ShadowSoundPool.class.getDeclaredField("playedSounds");
		f.setAccessible(true);
		List<?> played = (List<?>)f.get(pool);
		f = SoundManager.class.getDeclaredField("PlayingSounds");
		f.setAccessible(true);
		List<?> playing = (List<?>)f.get(sm);

		assertEquals(2, played.size());
		ShadowSoundPool.Playback a = (ShadowSoundPool.Playback)played.get(0);
		ShadowSoundPool.Playback b = (ShadowSoundPool.Playback)played.get(1);
		// A SoundPool loop value of -1 repeats forever, and 0 plays once.
		assertEquals(-1, a.loop);
		assertEquals(0.5f, a.leftVolume, 0.0001f);
		assertEquals(0, b.loop);
		assertEquals(0.99f, b.leftVolume, 0.0001f);
		assertEquals(2, playing.size());
		pressMenuKey();
		assertEquals(1, playing.size());
		assertSame(sm.getSoundFromName("b.wav"), ((PlayingSound)playing.get(0)).SoundSource);
		press(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, playing.size());
	}

	// scenes, web and quit

	@Test
	public void actionsSwitchToASceneAndReloadIt() throws Exception
	{
		CcbWriter first = onMenuKey(mesh(new CcbWriter(), 2, "a", 0, 0, 0).i32(1)).i32(1).code("cscn").str("second").i32(0);
		// In "second", key 40 (down) moves node 3 to (9, 9, 9) and key 38 (up) reloads "second".
		CcbWriter second = onKey(onKey(mesh(new CcbWriter(), 2, "a", 0, 0, 0).i32(2), 40).i32(1)
			.code("cpos").i32(0).i32(3).bool(false).i32(-1).bool(false).vec3(9, 9, 9).vec3(0, 0, 0).bool(false).i32(0), 38)
			.i32(1).code("crel").str("second").i32(0);
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0))
			.chunk("SCEN", CcbWriter.scene("first").i32(2).camera(1, "cam", true, 0, 0, -50, 0, 0, 0).bytes(first.toByteArray()))
			.chunk("SCEN", CcbWriter.scene("second").i32(3).camera(1, "cam", true, 0, 0, -50, 0, 0, 0).bytes(plain(second, 3, 3, 0, 0).toByteArray()))
			.toByteArray());
		// The CONF start scene is 0, so the first SCEN chunk, "first", is loaded at start.
		assertEquals("first", engine.getCurrentActiveScene().Name);

		pressMenuKey();
		FlaceScene scene = engine.getCurrentActiveScene();
		assertEquals("second", scene.Name);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertVect(9, 9, 9, node(3).Pos);
		press(KeyEvent.KEYCODE_DPAD_UP);
		// Reloading builds a new scene object, so node 3 is back at its stored (3, 0, 0).
		assertNotSame(scene, engine.getCurrentActiveScene());
		assertEquals("second", engine.getCurrentActiveScene().Name);
		assertVect(3, 0, 0, node(3).Pos);
	}

	@Test
	public void actionsOpenAWebpageAndQuit() throws Exception
	{
		start(document(1, onMenuKey(mesh(new CcbWriter(), 2, "a", 0, 0, 0).i32(1)).i32(2)
			.code("cweb").str("http://127.0.0.1/page").str("_blank").code("cqui").i32(0)));
		assertFalse(activity.isFinishing());

		pressMenuKey();
		// The web action starts a VIEW intent for the URL. The quit action after it finishes the
		// activity.
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/page", intent.getDataString());
		assertTrue(activity.isFinishing());
	}

	// scripts

	static final String SCRIPT = "ActBehavior = function() { this.c = 0; };\n"
		+ "ActBehavior.prototype.onAnimate = function(node, t) { this.c++; ccbSetCopperCubeVariable('bc', this.c);"
		+ " ccbSetCopperCubeVariable('bp', this.f + ':' + this.s + ':' + this.t + ':' + typeof this.a);"
		+ " ccbSetSceneNodeProperty(this.n, 'Position', this.v); };\n"
		+ "ActAction = function() {};\n"
		+ "ActAction.prototype.execute = function(node) { ccbSetSceneNodeProperty(node, 'Scale', this.v); ccbInvokeAction(this.a, node); };\n";

	/**
	 * The script behaviour keeps its own frame counter c and writes it to bc. It writes its float,
	 * string, texture and action parameters to bp, and moves node n to v. The script action scales
	 * its node and then runs its action parameter.
	 */
	@Test
	public void scriptsRunAsActionsAndExtensionBehaviours() throws Exception
	{
		// The behaviour's six parameters become f = 2.5, s = "hi", v = (1, 2, 3), t = "t1.png", n
		// = node 3, and a = an action list with no actions. bp later shows that t arrives as the
		// texture name and a as a number.
		CcbWriter w = firstFrame(mesh(new CcbWriter(), 2, "a", 0, 0, 0).i32(3)).i32(1)
			.code("cjsc").str("ccbSetSceneNodeProperty(ccbGetCurrentNode(), 'Rotation', 0, 45, 0);")
			.code("aext").str("ActBehavior").i32(6).i32(1).str("f").f32(2.5f).i32(2).str("s").str("hi").i32(6).str("v").vec3(1, 2, 3)
				.i32(7).str("t").str("t1.png").i32(8).str("n").i32(3).i32(9).str("a").i32(0);
		// The menu key runs ActAction with v = (4, 5, 6) and an action list holding one action,
		// which sets vaction.
		var(onMenuKey(w).i32(1).code("cext").str("ActAction").i32(2).i32(6).str("v").vec3(4, 5, 6).i32(9).str("a").i32(1), "vaction", 0, 0, "done").i32(0);
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0))
			.chunk("TEXT", CcbWriter.embedded("t1.png", CcbWriter.png(1, 1))).chunk("SCRI", new CcbWriter().str("act.js").str(SCRIPT))
			.chunk("SCEN", CcbWriter.scene("s").i32(3).camera(1, "cam", true, 0, 0, -50, 0, 0, 0).bytes(plain(w, 3, 0, 0, 0).toByteArray())).toByteArray());

		assertVect(0, 45, 0, node(2).Rot);
		assertEquals("2.5:hi:t1.png:number", value("bp"));
		assertVect(1, 2, 3, node(3).Pos);
		int count = FlaceVariable.getVariable("bc").getValueAsInt();
		frames(5);
		// onAnimate runs once per frame, so five frames add exactly 5 to bc.
		assertEquals(count + 5, FlaceVariable.getVariable("bc").getValueAsInt());

		pressMenuKey();
		assertVect(4, 5, 6, node(2).Scale);
		assertEquals("done", value("vaction"));
	}
}
