package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

public class BehaviourTest extends PlayerTestBase
{
	//! a document with one scene holding the given count of node records
	static byte[] document(int nodeCount, CcbWriter nodes)
	{
		return CcbWriter.document().chunk("CONF", CcbWriter.conf(false, 0))
			.chunk("SCEN", CcbWriter.scene("s").i32(nodeCount).bytes(nodes.toByteArray())).toByteArray();
	}

	void touch(int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	//! a drag from (x1, y1) to (x2, y2), animated over frames while the finger is down
	void drag(float x1, float y1, float x2, float y2)
	{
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
		start(document(1, new CcbWriter().cameraNode(1, "cam", true, 0, 0, 0, 0, 0, 10).i32(1)
			.code("afps").f32(88).f32(0.05f).f32(0).f32(200).bool(true).bool(false).bool(false).i32(0).bool(true).i32(0)));
		CameraSceneNode cam = sceneManager().getActiveCamera();
		
		drag(400, 240, 500, 240);
		assertTrue(cam.Target.X > 0.1f);
		assertEquals(0, cam.Pos.X, 0.0001f);
		
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		advance(100);
		engine.onKeyUp((char)38);
		advance(100);
		assertTrue(cam.Pos.getLength() > 4);
		assertTrue(cam.Pos.X > 1 && cam.Pos.Z > 3);
	}

	@Test
	public void modelViewerOrbitsOnDragAndZoomsOnPinch() throws Exception
	{
		start(document(1, new CcbWriter().cameraNode(1, "cam", true, 0, 0, -50, 0, 0, 0).i32(1)
			.code("amdv").f32(100).f32(50).bool(false).bool(false).f32(0).bool(true).f32(20).f32(100).f32(20).i32(0)));
		CameraSceneNode cam = sceneManager().getActiveCamera();
		
		drag(400, 240, 450, 240);
		assertTrue(Math.abs(cam.Pos.X) > 1);
		assertEquals(50, cam.Pos.getLength(), 0.01f);
		
		view.onScale(0.5f);
		view.onScale(0.5f);
		frames(10);
		assertTrue(Core.radToDeg(cam.getFov()) < 60);
	}
}
