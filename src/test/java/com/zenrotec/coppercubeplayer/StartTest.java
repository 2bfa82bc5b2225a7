/*
 * Robolectric tests that build a player document in memory with CcbWriter, start the activity
 * through the base class's start(), and check the resulting orientation, active scene, camera and
 * dialog. One test covers a loaded document, the other a null one.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends PlayerTestBase
{
	//! CONF (portrait, start scene 1) and two scenes, the second with an active camera
	public static byte[] twoSceneDocument()
	{
		return CcbWriter.document()
			.chunk("CONF", CcbWriter.conf(true, 1))
			.chunk("SCEN", CcbWriter.scene("first").i32(1).camera(1, "cam1", true, 0, 0, 0, 0, 0, 1))
			.chunk("SCEN", CcbWriter.scene("second").i32(1).camera(2, "cam2", true, 5, 6, 7, 5, 6, 20))
			.toByteArray();
	}

	@Test
	public void startsOnTheDocumentsStartSceneAndCamera() throws Exception
	{
		start(twoSceneDocument());
		
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		FlaceScene scene = engine.getCurrentActiveScene();
		// Start scene 1 selects the second SCEN chunk, so the index counts from zero.
		assertEquals("second", scene.Name);
		CameraSceneNode cam = scene.TheSceneManager.getActiveCamera();
		assertEquals("cam2", cam.Name);
		// Y 6 and target Z 20 are the second and sixth position numbers passed to camera().
		assertEquals(6, cam.Pos.Y, 0.0001f);
		assertEquals(20, cam.Target.Z, 0.0001f);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog must exist here, but stays hidden when loading succeeds.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void missingDocumentIsReportedWithoutScene() throws Exception
	{
		start(null);
		frames(3);
		
		assertNull(engine.getCurrentActiveScene());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A missing document shows the dialog but does not finish the activity.
		assertFalse(activity.isFinishing());
	}
}
