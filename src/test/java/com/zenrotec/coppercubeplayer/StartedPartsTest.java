package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

/**
 * Jobs that parts of the existing code stopped until they were started or mended.
 */
public class StartedPartsTest extends PlayerTestBase
{
	//! an active camera at the origin looking along +Z with one animator, whose body the caller writes
	static CcbWriter cameraWith(String animator)
	{
		return new CcbWriter().cameraNode(1, "cam", true, 0, 0, 0, 0, 0, 1).i32(1).code(animator);
	}

	@Test
	public void flyStraightStartsAtItsStart() throws Exception
	{
		start(BehaviourTest.document(1, cameraWith("astr").vec3(0, 0, 0).vec3(0, 0, 1000).i32(10000)
			.bool(false).bool(false).bool(false).i32(-1).i32(0).i32(0)));
		CameraSceneNode cam = sceneManager().getActiveCamera();
		
		assertTrue(cam.Pos.Z < 50);
		advance(5000);
		assertEquals(500, cam.Pos.Z, 50);
	}

	@Test
	public void dpadKeyUpStopsAKeyboardControlledNode() throws Exception
	{
		start(BehaviourTest.document(1, cameraWith("akey").str("").str("").str("").str("").f32(0).f32(0.01f).f32(0.02f).f32(0)
			.bool(false).f32(0).bool(false).f32(0).f32(0).vec3(0, 0, 0).bool(false).i32(0)));
		CameraSceneNode cam = sceneManager().getActiveCamera();
		
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		advance(100);
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
		float z = cam.Pos.Z;
		advance(100);
		assertTrue(z > 0.5f);
		assertEquals(z, cam.Pos.Z, 0.0001f);
	}
}
