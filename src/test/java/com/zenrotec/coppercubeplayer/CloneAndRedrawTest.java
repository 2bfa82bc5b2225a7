package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;

/**
 * Clones keep their settings, a falling node is redrawn and keeps the sliding distance a variable
 * gives it, and the water reflection is rendered at its interval.
 */
public class CloneAndRedrawTest extends PlayerTestBase
{
	private int Draws;

	@Override
	protected RendererOpenGLES2 useRenderer(RendererOpenGLES2 created)
	{
		RendererOpenGLES2 r = new RendererOpenGLES2(engine, 320, 200, engine.getTextureManager())
		{
			@Override
			public void beginScene(int bgcolor)
			{
				super.beginScene(bgcolor);
				++Draws;
			}
		};
		engine.setRenderer(r);
		return r;
	}

	//! a document with the given redraw mode, gravity 1 and the camera (id 1) at (0, 0, -50) before the given nodes
	static byte[] document(int redrawMode, int nodeCount, CcbWriter nodes)
	{
		return CcbWriter.document().chunk("CONF", new CcbWriter().bool(false).str("Test").str("").i32(0xff000000)
				.bool(false).bool(false).i32(0).i32(redrawMode).i32(60))
			.chunk("SCEN", CcbWriter.scene("s", 1).i32(nodeCount + 1).camera(1, "cam", true, 0, 0, -50, 0, 0, 0)
				.bytes(nodes.toByteArray())).toByteArray();
	}

	//! a 2x2x2 dummy node at (x, y, 0), up to its count of animators
	static CcbWriter dummy(CcbWriter w, int id, String name, float x, float y)
	{
		return w.node("fdmy", id, name, x, y, 0).translation(x, y, 0).box(-1, -1, -1, 1, 1, 1);
	}

	//! a collision response animator of radius 1 with gravity and the given fixed sliding speed, if any
	static CcbWriter falling(CcbWriter w, boolean fixed, float slidingSpeed)
	{
		return w.code("acol").vec3(1, 1, 1).vec3(0, 0, 0).bool(true).bool(false).bool(fixed).f32(slidingSpeed);
	}

	SceneNode node(int id)
	{
		return sceneManager().getSceneNodeFromId(id);
	}

	//! the last node of the root with the given name: the clone when one was made
	SceneNode last(String name)
	{
		SceneNode found = null;
		for (SceneNode n : sceneManager().getRootSceneNode().Children)
			if (name.equals(n.Name))
				found = n;
		return found;
	}

	@Test
	public void clonesKeepTheirSettings() throws Exception
	{
		CcbWriter w = dummy(new CcbWriter(), 2, "starter", 0, 0).i32(1).code("afst").bool(false).i32(5)
			.code("ccln").i32(3).bool(false).i32(-1).code("ccln").i32(4).bool(false).i32(-1)
			.code("ccln").i32(5).bool(false).i32(1)
				.code("cpos").i32(0).i32(-1).bool(true).i32(-1).bool(false).vec3(0, 0, -45).vec3(0, 0, 0).bool(false).i32(0)
			.code("ccln").i32(6).bool(false).i32(-1).code("ccln").i32(7).bool(false).i32(-1).i32(0);
		// particles without fading, lasting 1 to 2 s
		w.node("fpar", 3, "sparks", 0, 0, 0).vec3(1, 1, 1).vec3(0, 0.01f, 0).i32(10).i32(1000).i32(2000).i32(50)
			.i32(-1).i32(-1).f32(1).f32(1).f32(2).f32(2).i32(100).i32(100).bool(false).i32(100000).i32(0)
			.bool(false).vec3(0, 0, 0).i32(0).bool(false).f32(1).f32(1).material(0, "").i32(0).i32(0);
		// the player above the floor, first so that its place is known, and an enemy below it whose attack hides flag 10
		ActionsTest.ai(dummy(w, 8, "player", 3, 10).i32(1), 0, 0, 100, "player", "").i32(-1).i32(-1).i32(-1).i32(-1).i32(0);
		ActionsTest.ai(dummy(w, 4, "enemy", 3, -10).i32(1), 1, 100, 100, "enemy", "player").i32(-1).hidingHandler(10).i32(-1).i32(-1).i32(0);
		// a box 4 x 4 x 20 that the camera enters when the box is at (0, 0, -45), hiding flag 9
		w.node("fmsh", 5, "zone", 100, 0, 0).bool(false).bool(false).mesh("", 1, 0).i32(1)
			.code("acld").i32(0).i32(0).f32(0).i32(1).vec3(4, 4, 20).i32(-1).hidingHandler(9).i32(0);
		dummy(w, 6, "flying", 0, 0).i32(1).code("astr").vec3(0, 0, 0).vec3(5, 0, 0).i32(100)
			.bool(false).bool(true).bool(false).i32(-1).i32(0).i32(0);
		falling(dummy(w, 7, "faller", 20, 5).i32(1), true, 0.5f).i32(0);
		start(document(SceneManager.REDRAW_EVERY_FRAME, 10, BehaviourTest.flags(w.floorNode(11, "floor", "", 50, 0), 9, 10)));
		for (int i=0; i<30; ++i)
			advance(100);

		FlaceParticleSystemSceneNode sparks = (FlaceParticleSystemSceneNode)last("sparks");
		assertNotSame(node(3), sparks);
		assertTrue(sparks.Particles.size() > 0);
		for (Particle p : sparks.Particles)
			assertEquals(p.startColor, p.color);
		assertTrue(node(10).Visible);
		assertFalse(node(9).Visible);
		assertNull(last("flying").findAnimator(AnimatorFlyStraight.class));
		assertEquals(0.5f, ((AnimatorCollisionResponse)last("faller").findAnimator(AnimatorCollisionResponse.class)).SlidingSpeed, 0);
	}

	@Test
	public void clonedPadBoxWaterSoundAndBulletKeepTheirOwnSettings() throws Exception
	{
		CcbWriter w = dummy(new CcbWriter(), 2, "starter", 0, 0).i32(1).code("afst").bool(false).i32(4)
			.code("ccln").i32(3).bool(false).i32(-1).code("ccln").i32(4).bool(false).i32(-1)
			.code("ccln").i32(5).bool(false).i32(-1).code("ccln").i32(6).bool(false).i32(-1).i32(0);
		w.node("f2dm", 3, "pad", 0, 0, 0).bytes(BehaviourTest.overlay(600, 280, 200, "")).i32(0).i32(0).str("").i32(0).i32(0);
		dummy(w, 4, "box", 1, 2).i32(0).i32(0);
		w.node("fwat", 5, "water", 0, -1, 0).bool(false).mesh("", 20, 0).i32(1).vec2(1, 0).f32(0.5f).f32(0.25f)
			.i32(0x80102030).bool(true).i32(0xff000040).bool(false).i32(0).i32(0);
		w.node("fsnd", 6, "snd", 0, 0, 0).str("beep.wav").f32(1).i32(2).bool(true).f32(1).f32(100)
			.i32(0).i32(0).bool(false).box(0, 0, 0, 0, 0, 0).i32(0).i32(0);
		ActionsTest.ai(dummy(w, 7, "target", 30, 0).i32(1), 0, 0, 100, "target", "").i32(-1).i32(-1).i32(-1).i32(-1).i32(0);
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0)).chunk("SOUN", CcbWriter.embedded("beep.wav", CcbWriter.wav(800)))
			.chunk("SCEN", CcbWriter.scene("s").i32(7).camera(1, "cam", true, 0, 0, -50, 0, 0, 0).bytes(w.toByteArray())).toByteArray());
		advance(100);

		assertNotSame(node(3), last("pad"));
		((FlaceDummyTransformationSceneNode)last("box")).RelativeTransformationMatrix.setByIndex(12, 7);
		assertEquals(1, ((FlaceDummyTransformationSceneNode)node(4)).RelativeTransformationMatrix.m12, 0);
		WaterSurfaceSceneNode water = (WaterSurfaceSceneNode)last("water");
		assertNotSame(node(5), water);
		assertEquals(0x80102030, water.WaterColor);
		assertEquals(0.25, water.WaveHeight, 0.0001);
		Field playing = Flace3DSoundSceneNode.class.getDeclaredField("ThePlayingSound");
		playing.setAccessible(true);
		assertNotSame(node(6), last("snd"));
		assertNotNull(playing.get(last("snd")));

		// a bullet's flight cloned onto the water still hits the target it passes
		AnimatorFlyStraight bullet = new AnimatorFlyStraight();
		bullet.Start = new Vect3dF(30, 0, 0);
		bullet.End = new Vect3dF(40, 0, 0);
		bullet.TimeForWay = 1000;
		bullet.recalculateImidiateValues();
		bullet.TestShootCollisionWithBullet = true;
		bullet.ShootCollisionDamage = 40;
		water.addAnimator(bullet.createClone(water, sceneManager(), 0, 0));
		advance(100);
		assertEquals(60, ((AnimatorGameAI)node(7).findAnimator(AnimatorGameAI.class)).Health);
	}

	@Test
	public void rotatedPlanesEmptyMeshesAndScenesWithoutCameraAreHandled() throws Exception
	{
		// a rotation turns a plane's normal as it turns any direction
		Matrix4 m = new Matrix4();
		m.setRotationDegrees(new Vect3dF(0, 0, 45));
		Plane3DF plane = new Plane3DF();
		plane.setPlane(new Vect3dF(0, 0, 0), new Vect3dF(0.6f, 0, 0.8f));
		m.transformPlane(plane);
		Vect3dF normal = new Vect3dF(0.6f, 0, 0.8f);
		m.rotateVect(normal);
		assertEquals(0, plane.Normal.substract(normal).getLength(), 0.0001f);

		// a mesh whose only buffer is left out by its material type gives an empty tree
		Mesh mesh = new Mesh();
		mesh.AddMeshBuffer(new MeshBuffer());
		mesh.MeshBuffers.get(0).Mat.Type = 14;
		new OctTreeTriangleSelector(mesh, null, 64, 14, 0);

		// transparent nodes are drawn by a scene manager that has no camera yet
		start(RendererTest.sceneDocument(""));
		new SceneManager(sceneManager().getRootSceneNode()).drawAll(renderer);
	}

	@Test
	public void fallingNodeIsRedrawnAndTakesTheSlidingDistanceAVariableSets() throws Exception
	{
		CcbWriter w = falling(dummy(new CcbWriter(), 2, "faller", 0, 20).i32(1), false, 0).i32(0);
		ActionsTest.var(dummy(w, 3, "starter", 0, 0).i32(1).code("afst").bool(false).i32(1), "#faller.colsmalldistance", 0, 0, "0.5").i32(0);
		start(document(SceneManager.REDRAW_WHEN_SCENE_CHANGED, 3, w.floorNode(4, "floor", "", 50, 0)));

		int draws = Draws;
		for (int i=0; i<5; ++i)
			advance(50);
		assertEquals(draws + 5, Draws);
		assertEquals(0.5f, ((AnimatorCollisionResponse)node(2).findAnimator(AnimatorCollisionResponse.class)).SlidingSpeed, 0);
	}

	@Test
	public void waterReflectionIsRenderedAtItsInterval() throws Exception
	{
		start(document(SceneManager.REDRAW_EVERY_FRAME, 1, new CcbWriter().node("fwat", 2, "water", 0, -1, 0).bool(false)
			.mesh("", 20, 0).i32(1).vec2(1, 0).f32(0.5f).f32(0.25f).i32(0x80102030).bool(true).i32(0xff000040).bool(false)
			.i32(0).i32(0)));
		WaterSurfaceSceneNode water = (WaterSurfaceSceneNode)node(2);
		advance(20);
		int rendered = water.LastRTTUpdateTime;
		assertTrue(rendered > 0);
		advance(20);
		advance(20);
		assertEquals(rendered, water.LastRTTUpdateTime);
		advance(1000);
		assertTrue(water.LastRTTUpdateTime > rendered);
	}
}
