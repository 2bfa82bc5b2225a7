/*
 * Base renderer that keeps shared view state: viewport size, ambient light, fog, wind, up to eight
 * dynamic lights plus a directional light, projection, view and world matrices, and a
 * once-per-second FPS figure. registerFrame should be called once per frame. Besides counting
 * frames, it repositions the LicOverlay texture. Drawing and texture operations do nothing in this
 * class and return null, false or 0. get2DPosFrom3DPos uses the stored Projection and View to map
 * world points to pixel coordinates.
 */
package com.zenrotec.coppercubeplayer;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Renderer
{
	protected int Width;
	protected int Height;
	protected int LastBackgroundColor;
	protected int fpsFrames;
	protected int fpsLastTime;
	protected int lastMeasuredFPS;
	protected boolean InvertedDepthTest = false;

	protected FlaceTexture LicOverlay; 
	protected int LiceOverlayPosX, LiceOverlayPosY;
	protected int LiceOverlaySecondCounter;


	protected ColorF AmbientLight;
	protected boolean FogEnabled;
	protected ColorF FogColor;
	protected float FogDensity;
	
	public float WindSpeed;
	public float WindStrength;
	
	protected ArrayList<Light> Lights;
	protected Light DirectionalLight;
	
	protected Matrix4 Projection;
	protected Matrix4 View;
	protected Matrix4 World;
	
	public Renderer(int width, int height)
	{
		AmbientLight = new ColorF();
		AmbientLight.a = 1.0f;
		AmbientLight.r = 0.0f;
		AmbientLight.g = 0.0f;
		AmbientLight.b = 0.0f;
		FogEnabled = false;
		FogColor = new ColorF();
		FogColor.a = 1.0f;
		FogColor.r = 0.0f;
		FogColor.g = 0.0f;
		FogColor.b = 0.0f;
		FogDensity = 0.01f;

		WindSpeed = 1;
		WindStrength = 1;
		
		Projection = new Matrix4();
		View = new Matrix4();
		World = new Matrix4();
		
		Width = width;
		Height = height;
		fpsFrames = 0;
		// Starting the clock here makes the first FPS sample cover the time since construction.
		fpsLastTime = FlaceTimer.getCurrentTimeMs();
	}
	 
	public void setLicOverlay(FlaceTexture licot)
	{
		LicOverlay = licot;
	}

	public int getFPS()
	{
		return lastMeasuredFPS;
	}
	
	public int getViewWidth()
	{
		return Width;
	}
	
	public int getViewHeight()
	{
		return Height;
	}
	
    public boolean updateSize(int width, int height)
    {
    	// Returns true only when the size actually changed.
    	if (Width == width && Height == height)
    		return false;
    	
    	Width = width;
    	Height = height;
    	return true;
    }

    public void clearDynamicLights()
    {
    	// Lights stays null until this is called, and addDynamicLight ignores lights until then.
    	Lights = new ArrayList<Light>();
    	DirectionalLight = null;
    }
    
    public void addDynamicLight(Light light)
    {
    	// Lights beyond getMaxLightAmount (8) are dropped without notice.
    	if (Lights != null && (Lights.size() < getMaxLightAmount()))
    		Lights.add(light);
    }
    
    public void setDirectionalLight(Light light)
    {
    	DirectionalLight = light;
    }
    
    public void setAmbientLight(ColorF color)
    {
    	AmbientLight = color;
    }

    public void setFog(boolean enabled, float density, int color)
    {
    	FogEnabled = enabled;
    	// Only RGB is taken from the packed color and scaled from 0–255 to 0–1; FogColor.a keeps
    	// its value.
    	FogColor.r = ColorTool.getRed(color) / 255.0f;
    	FogColor.g = ColorTool.getGreen(color) / 255.0f;
    	FogColor.b = ColorTool.getBlue(color) / 255.0f;
    	
    	FogDensity = density;
    }

    public int getMaxLightAmount()
    {
    	return 8;
    }
    
    public void setProjection(Matrix4 projection)
    {
    	// The Projection field keeps its instance, so the matrix that getProjection returns is the
    	// same object this call writes into.
    	projection.copyTo(Projection);
   }
    
    public Matrix4 getProjection()
    {
    	return Projection;
    }
    
    public void setView(Matrix4 view)
    {
    	view.copyTo(View);
    }

    public Matrix4 getView()
    {
    	return View;
    }
    
    public void setWorld(Matrix4 world)
    {
    	world.copyTo(World);
    }
    
	public void registerFrame()
	{
		fpsFrames++;
		int time = FlaceTimer.getCurrentTimeMs();
		int passedTime = time - fpsLastTime;
		// Once more than one second has passed, fps = frames * 1000 / elapsed ms; for example, 45
		// frames in 1500 ms gives 30.
		if (passedTime > 1000)
		{
			int fps = (fpsFrames * 1000) / passedTime;
			fpsLastTime = time;
			fpsFrames = 0;
			lastMeasuredFPS = fps;
			doLicOverlayPositioning();
		}
	}
	
	protected void doLicOverlayPositioning()
	{
		if (LicOverlay == null)
			return;
		
		// Runs once per FPS sample, so the counter roughly counts seconds, and the overlay moves
		// about every fifth of them.
		LiceOverlaySecondCounter++;
		if (LiceOverlaySecondCounter % 5 != 0)
			return;
		
		// The current time mod 3 chooses top-left, bottom-left or bottom-right. The overlay's size
		// is its original size scaled by Config.Runtime_FontScaleFactor.
		int tmp = FlaceTimer.getCurrentTimeMs() % 3;
		
		switch (tmp)
		{
		case 0:
			LiceOverlayPosX = 0;
			LiceOverlayPosY = 0;
			break;
		case 1:
			LiceOverlayPosX = 0;
			LiceOverlayPosY = Height - (int)(LicOverlay.OriginalHeight * Config.Runtime_FontScaleFactor);
			break;
		case 2:
			LiceOverlayPosX = Width - (int)(LicOverlay.OriginalWidth * Config.Runtime_FontScaleFactor);
			LiceOverlayPosY = Height - (int)(LicOverlay.OriginalHeight * Config.Runtime_FontScaleFactor);
			break;
		}
		
		// This is reached only on multiples of 5, so from count 45 onward Y is also replaced by
		// (time * 20) mod the free height.
		if (LiceOverlaySecondCounter > 40)
		{
			tmp = FlaceTimer.getCurrentTimeMs();
			LiceOverlayPosY = (tmp * 20) % (int)( Height - LicOverlay.OriginalHeight * Config.Runtime_FontScaleFactor );
		}
	}
	
	public Vect2dF get2DPosFrom3DPos(Vect3dF pos) 
	{
		// calculates 2D position of the 3D input pos when rendered using the current view and projection matrix.
		Matrix4 m = new Matrix4(false);
		Projection.copyTo(m);
		Matrix4 trans = m.multiply(View);
		
		// Halving is integer division before the float conversion, so a Width of 801 gives 400.
		final float width = Width / 2;
		final float height = Height / 2;		
		
		Vect4dF out = new Vect4dF(pos.X, pos.Y, pos.Z, 1.0f);
		trans.multiplyWith1x4Matrix(out);

		float transformedPos_w = out.W;
		// A w of zero is treated as 1 to avoid dividing by zero.
		float zDiv = (transformedPos_w == 0.0f ? 1.0f : (1.0f / transformedPos_w));
		
		
		// Returns null for points whose transformed Z is negative.
		if (out.Z < 0.0f) // z is negative, point is behind the eye
			return null;
		
		Vect2dF r = new Vect2dF();
		// Maps -1..1 to pixels, with Y flipped. For example, with Width 800, x 0.5 gives 400 + 0.5
		// * 400 = 600.
		r.X = width + (out.X * zDiv * width);
		r.Y = height - (out.Y * zDiv * height);
		
		return r;
	}

	/**
	 * In this class these rendering and texture hooks do nothing and return null, false or 0.
	 */
	public FlaceTexture getRenderTarget() { return null;}
	 
	public void deleteTexture(FlaceTexture flaceTexture) {}

	public void endScene() {}

	public void beginScene(int bgcolor) {}

	/**
	 * Smears the highest set bit of x - 1 into all lower bits and then adds 1: 5 becomes 8 and 8
	 * stays 8. An input of 0 becomes -1, which has all bits set, and returns 0.
	 */
	public int getNextHighestPowerOfTwo(int x) {
		x--;
		for (int i = 1; i < 32; i <<= 1) {
			x = x | x >> i;
		}
		return x + 1;
	}

	public FlaceTexture createTextureFrom2DBitmap(Bitmap bitmap, boolean hasmipmaps) { return null; }
	public void updateTextureFromBitmap(FlaceTexture tex) {}
	
	public FlaceTexture addRenderTargetTexture(int rtwidth, int rtheight) { return null;}
	
	public Boolean setRenderTarget(FlaceTexture tex, Boolean clearBackBuffer, Boolean clearZBuffer, int clearColor)
	{
		return false;
	}
	
	public void draw2DImage(float x, float y, float width, float height, FlaceTexture texture, boolean useAlphaChannelOfTexture, RendererMaterialProgram shader, float shaderTime, float shaderParam) {}
	public void draw2DFontImage(float x, float y, float width, float height, FlaceTexture texture, int fontcolor) {}
	
	public void surfaceDestroyed() {}
	
	public boolean ensureTextureIsLoaded(FlaceTexture texture) { return false;}

	public void draw3DLine(Vect3dF start, Vect3dF end, int color) {}
	public void setMaterial(Material material, boolean bFirstPass) {}

	public void drawMeshBuffer(MeshBuffer mb, boolean bSetMaterial) {}
	public void drawMesh(Mesh mesh, boolean bSetMaterial) {}
	public void drawLimitedMeshBuffer(MeshBuffer mb, int totalPrimitivesCount, boolean bBlend) {}

	public void draw2DRectangle(float left, float top, float width, float height, int color, boolean configure) {}
	public void cleanMemory(){}
	
	public void setMaterialPrecision(float precision){}
	public void setAllowPrecisionReduction(boolean allowReduction){}
	public void setAutoPrecisionChangeEnabled(boolean autoPrecisionEnabled){}
	public int createMaterialType(String vertexshader, String fragmentshader, IShaderConstanctCallback calback, boolean addfogmode, int srcBlendFactor, int dstBlendFactor){return 0;}

	public void drawIndexedTriangleList(Material mat, ArrayList<Integer> indexList, ArrayList<S3DVertexUnified> vertexList, boolean bFirstPass)
	{
	}

	public void setInvertedDepthTest(Boolean val)
	{
		// Unboxing makes a null argument throw a NullPointerException.
		InvertedDepthTest = val;
	}
	
	public int getLastBackgroundColor() { return LastBackgroundColor;}
}
