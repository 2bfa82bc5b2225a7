package com.zenrotec.coppercubeplayer;

import android.content.res.AssetManager;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the player on a document the way the device does: the activity is built, and the tests
 * stand in for GLSurfaceView's GL thread by calling the renderer themselves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase
{
	private static int DocumentCounter = 0;
	private String SavedAssetName = Config.DefaultAssetName;

	protected CopperCubePlayerActivity activity;
	protected CopperCubeGLSurfaceView view;
	protected DisplayEngine engine;
	protected RendererOpenGLES2 renderer;

	@After
	public void restoreAssetName()
	{
		Config.DefaultAssetName = SavedAssetName;
	}

	//! makes the document readable as an asset under a name of its own
	public static void installDocument(byte[] data) throws Exception
	{
		String name = "doc" + (++DocumentCounter) + ".ccb";
		File zip = File.createTempFile("ccbdoc", ".zip");
		zip.deleteOnExit();
		
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		ZipEntry entry = new ZipEntry("assets/" + name);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		entry.setCrc(crc.getValue());
		out.putNextEntry(entry);
		out.write(data);
		out.closeEntry();
		out.close();
		
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		Method add = AssetManager.class.getMethod("addAssetPath", String.class);
		add.invoke(assets, zip.getAbsolutePath());
		Config.DefaultAssetName = name;
	}

	//! builds the activity, sizes the view to 800x480 and runs frames until the document is loaded
	protected void start(byte[] document) throws Exception
	{
		if (document != null)
			installDocument(document);
		else
			Config.DefaultAssetName = "missing" + (++DocumentCounter) + ".ccb";
		
		activity = Robolectric.buildActivity(CopperCubePlayerActivity.class).setup().get();
		view = (CopperCubeGLSurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		engine = (DisplayEngine)view.displayEngine;
		renderer = useRenderer((RendererOpenGLES2)engine.getRenderer());
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		frames(3);
	}

	//! the renderer the tests drive as the GL thread would; a test may put its own into the engine here
	protected RendererOpenGLES2 useRenderer(RendererOpenGLES2 created)
	{
		return created;
	}

	protected void frames(int count)
	{
		for (int i=0; i<count; ++i)
			renderer.onDrawFrame(null);
	}

	//! lets the given virtual time pass, then draws a frame
	protected void advance(int ms)
	{
		// the virtual time of the next tick is that of the last one plus ms, however long the
		// test took in between
		int last = FlaceTimer.getTime();
		FlaceTimer.StartRealTime = FlaceTimer.getCurrentTimeMs() + FlaceTimer.LastVirtualTime - last - ms;
		frames(1);
	}

	protected SceneManager sceneManager()
	{
		return engine.getCurrentActiveScene().TheSceneManager;
	}
}
