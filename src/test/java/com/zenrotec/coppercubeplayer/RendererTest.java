/*
 * Installs a recording renderer in place of the engine's own and checks what reaches it when
 * documents are drawn. Spy overrides material, mesh, 2D image and font calls: it passes each one
 * to RendererOpenGLES2, then stores the program, buffer, light list, index count, licence position
 * or font colour it saw. useRenderer puts the spy into the engine during start, before
 * onSurfaceCreated and the first frames, so every frame of a test goes through it. sceneDocument
 * builds the scene shared by several tests. Other tests build their own documents, or swap in
 * another Spy to make beginScene fail.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RendererTest extends PlayerTestBase
{
	//! records which calls reached the renderer
	static class Spy extends RendererOpenGLES2
	{
		/**
		 * Maps each material type to the program that was current after setMaterial. A later
		 * material of the same type overwrites the earlier entry.
		 */
		HashMap<Integer, RendererMaterialProgram> ProgramOfType = new HashMap<Integer, RendererMaterialProgram>();
		/**
		 * A set, so a buffer drawn on many frames counts once and size gives the number of
		 * distinct buffers.
		 */
		HashSet<MeshBuffer> Drawn = new HashSet<MeshBuffer>();
		/**
		 * Holds the renderer's own Lights list at the last full mesh draw, so later changes to
		 * that list show here too.
		 */
		ArrayList<Light> LightsAtDraw;
		/**
		 * The index count of the last limited draw, which the particle system uses.
		 */
		int ParticleIndexCount;
		FlaceTexture FontTexture;
		/**
		 * The last colour each font texture was drawn with, keyed by texture.
		 */
		HashMap<FlaceTexture, Integer> FontColors = new HashMap<FlaceTexture, Integer>();
		/**
		 * One entry per draw of the licence overlay: x, y, w, h, followed by the base class's
		 * overlay position at that moment.
		 */
		ArrayList<float[]> LicenceDraws = new ArrayList<float[]>();

		Spy(DisplayEngine engine)
		{
			super(engine, 320, 200, engine.getTextureManager());
		}

		@Override
		public void setMaterial(Material mat, boolean bFirstPass)
		{
			super.setMaterial(mat, bFirstPass);
			ProgramOfType.put(mat.Type, getCurrentProgram());
		}

		@Override
		public void drawMeshBuffer(MeshBuffer mb, boolean bSetMaterial)
		{
			super.drawMeshBuffer(mb, bSetMaterial);
			Drawn.add(mb);
			LightsAtDraw = Lights;
		}

		@Override
		public void drawLimitedMeshBuffer(MeshBuffer mb, int count, boolean bBlend)
		{
			super.drawLimitedMeshBuffer(mb, count, bBlend);
			Drawn.add(mb);
			ParticleIndexCount = count;
		}

		@Override
		public void draw2DImage(float x, float y, float w, float h, FlaceTexture tex, boolean alpha, RendererMaterialProgram shader, float time, float param)
		{
			super.draw2DImage(x, y, w, h, tex, alpha, shader, time, param);
			// Only draws of the licence overlay texture itself are recorded, compared by identity.
			if (tex == LicOverlay)
				LicenceDraws.add(new float[] { x, y, w, h, LiceOverlayPosX, LiceOverlayPosY });
		}

		@Override
		public void draw2DFontImage(float x, float y, float w, float h, FlaceTexture tex, int color)
		{
			super.draw2DFontImage(x, y, w, h, tex, color);
			FontTexture = tex;
			FontColors.put(tex, color);
		}
	}

	private Spy spy;

	@Override
	protected RendererOpenGLES2 useRenderer(RendererOpenGLES2 created)
	{
		// start has already built the engine, so the spy replaces its renderer before any surface
		// callback or frame runs.
		spy = new Spy(engine);
		engine.setRenderer(spy);
		return spy;
	}

	/**
	 * The 20x10 texture "wall.png" on a transparent billboard and, when named, on a mesh; particles,
	 * a point light and an overlay with text, seen by a camera at (0,0,-20).
	 */
	static byte[] sceneDocument(String floorTexture)
	{
		// Six nodes follow the count: camera, floor, billboard, particles, light and overlay.
		CcbWriter s = CcbWriter.scene("s").i32(6).camera(1, "cam", true, 0, 0, -20, 0, 0, 0)
			.floorNode(2, "floor", floorTexture, 10, -2)
			.node("fbil", 3, "bill", 0, 1, 0).f32(2).f32(3).bool(false).material(Material.EMT_TRANSPARENT_ALPHA_CHANNEL, "wall.png")
				.box(-1, -1, -1, 1, 1, 1).i32(0).i32(0)
			.node("fpar", 4, "sparks", 0, 0, 0).vec3(1, 1, 1).vec3(0, 0.01f, 0).i32(10).i32(5000).i32(5000).i32(50)
				.i32(-1).i32(-1).f32(1).f32(1).f32(2).f32(2).i32(100).i32(100).bool(false).i32(0).i32(0)
				.bool(false).vec3(0, 0, 0).i32(0).bool(false).f32(1).f32(1).material(Material.EMT_TRANSPARENT_ADD_COLOR, "")
				.i32(0).i32(0)
			.node("flig", 5, "light", 0, 9, 0).i32(0xffff0000).f32(0.5f).f32(100).bool(false).vec3(0, -1, 0)
				.box(-1, -1, -1, 1, 1, 1).i32(0).i32(0)
			.node("f2do", 6, "overlay", 0, 0, 0).bool(true).i32(10).i32(20).i32(100).i32(50).f32(0).f32(0).f32(0).f32(0)
				.i32(0xff00ff00).bool(true).str("").str("").bool(false).bool(true).i32(0).str("Hello").str("12;0;Arial")
				.i32(0xffff0000).bool(false).bool(false).i32(0).bool(false).bool(false).i32(0).i32(0).i32(0);
		// The TEXT chunk comes before SCEN, so wall.png can be found by name as the nodes load.
		return CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0)).chunk("TEXT", CcbWriter.embedded("wall.png", CcbWriter.png(20, 10)))
			.chunk("SCEN", s).toByteArray();
	}

	@Test
	public void meshBillboardParticlesLightAndTextAreDrawn() throws Exception
	{
		// The floor gets wall.png too, so the mesh, the billboard and the 20x10 texture are all
		// checked.
		start(sceneDocument("wall.png"));
		for (int i=0; i<3; ++i)
			advance(100);

		MeshBuffer floor = ((FlaceMeshSceneNode)sceneManager().getSceneNodeFromId(2)).OwnedMesh.MeshBuffers.get(0);
		FlaceTexture wall = floor.Mat.Tex1;
		assertTrue(wall.Loaded);
		assertEquals(20, wall.OriginalWidth);
		assertEquals(10, wall.OriginalHeight);
		// The 20x10 image is cached at the next powers of two, 32x16.
		assertEquals(32, wall.CachedWidth);
		assertEquals(16, wall.CachedHeight);
		assertTrue(spy.Drawn.contains(floor));
		// The fourth float of the positions buffer equals the 10 passed to floorNode.
		assertEquals(10, floor.RendererBufferObject.positionsBuffer.get(3), 0.0001f);
		// Six indices draw the floor as two triangles.
		assertEquals(6, floor.RendererBufferObject.indexBuffer.capacity());

		// solid, billboard and particles: three buffers, three programs
		assertEquals(3, spy.Drawn.size());
		assertFalse(spy.ProgramOfType.get(Material.EMT_SOLID).blendenabled);
		assertEquals(GLES20.GL_SRC_ALPHA, spy.ProgramOfType.get(Material.EMT_TRANSPARENT_ALPHA_CHANNEL).blendsfactor);
		assertEquals(GLES20.GL_ONE_MINUS_SRC_COLOR, spy.ProgramOfType.get(Material.EMT_TRANSPARENT_ADD_COLOR).blenddfactor);
		FlaceParticleSystemSceneNode sparks = (FlaceParticleSystemSceneNode)sceneManager().getSceneNodeFromId(4);
		assertTrue(sparks.Particles.size() > 0);
		// Each particle is drawn with six indices, two triangles, so 10 particles give a count of
		// 60.
		assertEquals(sparks.Particles.size() * 6, spy.ParticleIndexCount);
		// The light node's data object is the first light present at the last mesh draw.
		assertSame(((FlaceLightSceneNode)sceneManager().getSceneNodeFromId(5)).LightData, spy.LightsAtDraw.get(0));

		assertTrue(spy.FontTexture.Loaded);
		assertTrue(spy.FontTexture.IsFor2DBitmapRendering);
		assertEquals(5, spy.FontTexture.OriginalWidth);
		// The font texture keeps its bitmap after upload.
		assertFalse(spy.FontTexture.Bmp.isRecycled());
	}

	//! records the style of each typeface made, then makes it as Robolectric does
	@Implements(Typeface.class)
	public static class StyleShadow extends ShadowLegacyTypeface
	{
		/**
		 * Static and shared by all tests under this shadow, so the test clears it before start.
		 */
		static ArrayList<Integer> Styles = new ArrayList<Integer>();

		@Implementation
		protected static Typeface create(String family, int style)
		{
			Styles.add(style);
			return ShadowLegacyTypeface.create(family, style);
		}
	}

	/**
	 * An overlay at (10, 20), 100x50, with red text in the font, which turns blue on hover if it
	 * sets the font colour.
	 */
	private static CcbWriter hoverOverlay(CcbWriter w, int id, String font, boolean setColour)
	{
		// Both overlays written by this helper cover the same rectangle, (10, 20) to (110, 70), so
		// one touch hovers over both.
		return w.node("f2do", id, "o", 0, 0, 0).bool(true).i32(10).i32(20).i32(100).i32(50).f32(0).f32(0).f32(0).f32(0)
			.i32(0).bool(false).str("").str("").bool(false).bool(true).i32(0).str("Hi").str(font)
			.i32(0xffff0000).bool(true).bool(setColour).i32(0xff0000ff).bool(false).bool(false).i32(0).i32(0).i32(0);
	}

	@Test
	public void hoveredTextTakesTheHoverColourOnlyWhenItsOverlaySetsIt() throws Exception
	{
		CcbWriter s = CcbWriter.scene("s").i32(3).camera(1, "cam", true, 0, 0, 0, 0, 0, 1);
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0)).chunk("SCEN", hoverOverlay(hoverOverlay(s, 2, "12;0;Arial", false), 3, "12;0;Arial", true))
			.toByteArray());
		long t = SystemClock.uptimeMillis();
		// (50, 40) lies inside that rectangle.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 40, 0));
		// A frame after the touch draws the text in its hover state.
		frames(1);

		// Without the colour flag, the hovered text keeps its red.
		assertEquals(0xffff0000, (int)spy.FontColors.get(((Flace2DOverlaySceneNode)sceneManager().getSceneNodeFromId(2)).TextTexture));
		assertEquals(0xff0000ff, (int)spy.FontColors.get(((Flace2DOverlaySceneNode)sceneManager().getSceneNodeFromId(3)).TextTexture));
	}

	@Test
	@org.robolectric.annotation.Config(shadows = StyleShadow.class)
	public void boldFontIsBoldAndItalicOnlyWhenAlsoAskedFor() throws Exception
	{
		CcbWriter s = CcbWriter.scene("s").i32(3).camera(1, "cam", true, 0, 0, 0, 0, 0, 1);
		// Clears the styles recorded by earlier tests sharing the static list.
		StyleShadow.Styles.clear();
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0))
			.chunk("SCEN", hoverOverlay(hoverOverlay(s, 2, "12;0;Arial;;bold", false), 3, "12;0;Arial;italic;bold", false))
			.toByteArray());

		// A font string naming only bold asks for BOLD.
		assertTrue(StyleShadow.Styles.contains(Typeface.BOLD));
		// A font string naming both italic and bold asks for BOLD_ITALIC.
		assertTrue(StyleShadow.Styles.contains(Typeface.BOLD_ITALIC));
	}

	@Test
	public void multilineTextBreaksAtAWindowsLineBreak() throws Exception
	{
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0)).chunk("SCEN", CcbWriter.scene("s").i32(2)
			.camera(1, "cam", true, 0, 0, 0, 0, 0, 1).node("f2do", 2, "o", 0, 0, 0).bool(true).i32(10).i32(20).i32(100).i32(50)
			.f32(0).f32(0).f32(0).f32(0).i32(0).bool(false).str("").str("").bool(false).bool(true).i32(2).str("ab\r\ncd")
			.str("12;0;Arial").i32(0xffff0000).bool(false).bool(false).i32(0).bool(false).bool(false).i32(0).i32(0).i32(0))
			.toByteArray());

		// Text with a CR LF pair still produces a text texture.
		assertNotNull(((Flace2DOverlaySceneNode)sceneManager().getSceneNodeFromId(2)).TextTexture);
	}

	@Test
	public void licenceOverlayIsDrawnEveryFrameWhereTheBaseClassPutsIt() throws Exception
	{
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0)).chunk("TEXT", CcbWriter.embedded("#metal_42", CcbWriter.png(64, 32)))
			.chunk("SCEN", CcbWriter.scene("s").i32(1).camera(1, "cam", true, 0, 0, 0, 0, 0, 1)).toByteArray());
		// Discards the licence draws from start's three frames, so only the twelve advances below
		// are counted.
		spy.LicenceDraws.clear();
		for (int i=0; i<12; ++i)
			advance(600);

		// One draw per frame: 12 frames of 600 ms give 12 records.
		assertEquals(12, spy.LicenceDraws.size());
		float[] last = spy.LicenceDraws.get(11);
		// The last draw is at the base class's overlay position.
		assertEquals(last[4], last[0], 0);
		assertEquals(last[5], last[1], 0);
		// The size is the 64x32 embedded image multiplied by Runtime_FontScaleFactor.
		assertEquals(64 * Config.Runtime_FontScaleFactor, last[2], 0.0001f);
		assertEquals(32 * Config.Runtime_FontScaleFactor, last[3], 0.0001f);
	}

	@Test
	public void waterRendersIntoATargetWithItsOwnMaterialType() throws Exception
	{
		// The camera sits 10 units above the water and 20 behind it.
		start(CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0))
			.chunk("SCEN", CcbWriter.scene("s").i32(2).camera(1, "cam", true, 0, 10, -20, 0, 0, 0)
				.node("fwat", 2, "water", 0, 0, 0).bool(false).mesh("", 20, 0).i32(0).vec2(1, 0).f32(0.5f)
				.f32(0.25f).i32(0x80102030).bool(true).i32(0xff000040).bool(false).i32(0).i32(0))
			.toByteArray());
		advance(100);
		advance(100);

		WaterSurfaceSceneNode water = (WaterSurfaceSceneNode)sceneManager().getSceneNodeFromId(2);
		assertTrue(water.RTTexture.Loaded);
		assertEquals(256, water.RTTexture.CachedWidth);
		// A type at or beyond EMT_COUNT is one the water registered besides the built-in types.
		assertTrue(water.Mat.Type >= Material.EMT_COUNT);
		// The water node is the shader callback of the program used for its own type.
		assertSame(water, spy.ProgramOfType.get(water.Mat.Type).ShaderCallback);
		// After the frame the render target is back to the screen, and the depth test is not left
		// inverted.
		assertNull(spy.getRenderTarget());
		assertFalse(spy.InvertedDepthTest);
	}

	@Test
	public void missingAndDeletedTexturesAndLackOfMemoryLeaveTheFramesRunning() throws Exception
	{
		// gone.png is not embedded, so the floor's texture fails to load.
		start(sceneDocument("gone.png"));
		FlaceTexture text = spy.FontTexture;
		((Flace2DOverlaySceneNode)sceneManager().getSceneNodeFromId(6)).setText("");
		frames(2);

		MeshBuffer floor = ((FlaceMeshSceneNode)sceneManager().getSceneNodeFromId(2)).OwnedMesh.MeshBuffers.get(0);
		assertTrue(floor.Mat.Tex1.ErrorLoading);
		assertEquals("gone.png", engine.getTextureManager().getNameOfFirstErrorTexture());
		// The floor is still drawn with the failed texture.
		assertTrue(spy.Drawn.contains(floor));
		assertFalse(text.Loaded);

		// This spy fails as a scene begins, standing for a device out of memory.
		spy = new Spy(engine)
		{
			@Override
			public void beginScene(int bgcolor)
			{
				throw new OutOfMemoryError();
			}
		};
		engine.setRenderer(spy);
		// frames() draws through this field, so it must point at the new spy as well.
		renderer = spy;
		frames(1);
		// The error is caught inside the frame, and the user sees a warning dialog instead.
		assertEquals("Warning: There is not enough memory available on this device for this app.",
			shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void texturesOfALostContextLoadAgainOnTheirNextUse() throws Exception
	{
		start(sceneDocument("wall.png"));
		FlaceTexture wall = sceneManager().getSceneNodeFromId(2).getMaterial(0).Tex1;
		FlaceTexture text = spy.FontTexture;
		int instance = wall.usedInstanceId;

		// A second onSurfaceCreated stands for a lost GL context.
		spy.onSurfaceCreated(null, null);
		// The text texture keeps its old instance id until it is next used.
		assertEquals(instance, text.usedInstanceId);
		frames(1);

		// The frame reloads the wall texture into the new context, under a new instance id.
		assertNotEquals(instance, wall.usedInstanceId);
		// The same text texture object is drawn again rather than a new one.
		assertSame(text, spy.FontTexture);
		assertEquals(wall.usedInstanceId, text.usedInstanceId);
		assertTrue(text.Loaded);
	}

	@Test
	public void fpsCounterMeasuresWhenTheDocumentAsksForIt() throws Exception
	{
		start(CcbWriter.document().chunk("CONF", new CcbWriter().bool(false).str("Test").str("").i32(0xff000000)
			.bool(true).bool(false).i32(0).i32(SceneManager.REDRAW_EVERY_FRAME).i32(60))
			.chunk("SCEN", CcbWriter.scene("s").i32(1).camera(1, "cam", true, 0, 0, 0, 0, 0, 1)).toByteArray());
		// lastFPS is static, so it is zeroed to show that a positive value comes from this frame.
		FpsCounter.lastFPS = 0;
		Field counter = RendererOpenGLES2.class.getDeclaredField("TheFpsCounter");
		counter.setAccessible(true);
		Field lastTime = FpsCounter.class.getDeclaredField("lasttime");
		lastTime.setAccessible(true);
		// Backdates the private lasttime of the renderer's counter by 5001 ms, so the next frame
		// sees that much time gone and sets lastFPS.
		lastTime.setInt(counter.get(spy), FlaceTimer.getCurrentTimeMs() - 5001);
		frames(1);
		
		assertTrue(FpsCounter.lastFPS > 0);
	}
}
