package com.zenrotec.coppercubeplayer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer on OpenGL ES 2. GLSurfaceView's GL thread calls it: each frame it runs one frame of
 * the display engine, whose drawing ends in the methods below.
 */
public class RendererOpenGLES2 extends Renderer implements GLSurfaceView.Renderer
{
	private DisplayEngineBase TheEngine;
	private TextureManager TheTextureManager;
	private RendererMaterialProgram CurrentProgram;

	public RendererOpenGLES2(DisplayEngineBase engine, int width, int height, TextureManager tm)
	{
		super(width, height);
		TheEngine = engine;
		TheTextureManager = tm;
	}

	public RendererMaterialProgram getCurrentProgram()
	{
		return CurrentProgram;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);
		TheEngine.updateSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused)
	{
		TheEngine.onEnterFrame();
	}
}
