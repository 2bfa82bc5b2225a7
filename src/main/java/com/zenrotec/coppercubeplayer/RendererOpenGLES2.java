package com.zenrotec.coppercubeplayer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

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
	private FpsCounter TheFpsCounter = new FpsCounter();

	/**
	 * Every GL context gets a new number. A texture whose usedInstanceId differs was uploaded into
	 * an earlier context, which is gone, and is uploaded again on its next use.
	 */
	private static int InstanceCounter = 0;
	private int InstanceId;

	//! programs by material type: the built-in ones, then those of createMaterialType
	private ArrayList<RendererMaterialProgram> Programs = new ArrayList<RendererMaterialProgram>();
	private RendererMaterialProgram Program2D = new RendererMaterialProgram();
	private int Loc2DColor;
	private int WhiteTexture;
	private FloatBuffer Quad2DPositions = createFloatBuffer(8);
	private FloatBuffer Quad2DTCoords = createFloatBuffer(8);

	private ArrayList<FlaceTexture> RenderTargets = new ArrayList<FlaceTexture>();
	private FlaceTexture CurrentRenderTarget;

	//! vertex attributes, bound to these locations in every program
	private static final String[] AttributeNames = { "vPosition", "vNormal", "vColor", "vTexCoord1", "vTexCoord2" };

	/**
	 * Per material type (EMT_ order): the fragment mode of FS, the vertex mode of VS (1 sphere map
	 * into the first texture coordinates, 2 into the second, 3 moving grass) and the blending (1
	 * add colour, 2 alpha). The normal and parallax map types draw like their plain kinds.
	 */
	private static final String TypeFragmentModes = "012345245602007020000000017";
	private static final String TypeVertexModes   = "000000000012000020000000003";
	private static final String TypeBlending      = "000000000000120221012122200";

	//! vertex colours are kept at a quarter (0xff404040 is white), so they are scaled by 4
	private static final String VS =
		"uniform mat4 worldviewproj;\nuniform mat4 worldview;\nuniform mat4 world;\n" +
		"uniform vec4 ambient;\nuniform vec4 lightPositions[8];\nuniform vec4 lightColors[8];\n" +
		"uniform vec3 dirLight;\nuniform vec4 dirLightColor;\nuniform float grassMovement;\nuniform float windStrength;\n" +
		"attribute vec4 vPosition;\nattribute vec3 vNormal;\nattribute vec4 vColor;\nattribute vec2 vTexCoord1;\nattribute vec2 vTexCoord2;\n" +
		"varying vec4 vertColor;\nvarying vec2 tc1;\nvarying vec2 tc2;\nvarying float fogDist;\n" +
		"void main()\n{\n" +
		"	vec4 pos = vPosition;\n" +
		"#if VS_MODE == 3\n" +
		"	pos.x += sin(grassMovement + pos.z) * windStrength * (1.0 - vTexCoord1.y);\n" +
		"#endif\n" +
		"	gl_Position = worldviewproj * pos;\n" +
		"	vec3 n = normalize((world * vec4(vNormal, 0.0)).xyz);\n" +
		"	vec3 wpos = (world * pos).xyz;\n" +
		"	vec3 light = ambient.rgb + dirLightColor.rgb * max(dot(n, -dirLight), 0.0);\n" +
		"	for (int i = 0; i < 8; ++i)\n	{\n" +
		"		vec3 l = lightPositions[i].xyz - wpos;\n" +
		"		float d = max(length(l), 0.001);\n" +
		"		light += lightColors[i].rgb * max(dot(n, l / d), 0.0) / (1.0 + lightPositions[i].w * d);\n	}\n" +
		"	vertColor = vec4(vColor.rgb * 4.0 * light, vColor.a);\n" +
		"	tc1 = vTexCoord1;\n	tc2 = vTexCoord2;\n" +
		"	fogDist = length((worldview * pos).xyz);\n" +
		"	vec2 sphere = normalize((worldview * vec4(vNormal, 0.0)).xyz).xy * 0.5 + 0.5;\n" +
		"#if VS_MODE == 1\n	tc1 = sphere;\n#elif VS_MODE == 2\n	tc2 = sphere;\n#endif\n" +
		"}\n";

	private static final String FS =
		"precision mediump float;\n" +
		"uniform sampler2D texture1;\nuniform sampler2D texture2;\nuniform vec4 fogColor;\nuniform float fogDensity;\n" +
		"varying vec4 vertColor;\nvarying vec2 tc1;\nvarying vec2 tc2;\nvarying float fogDist;\n" +
		"void main()\n{\n" +
		"	vec4 t1 = texture2D(texture1, tc1);\n" +
		"	vec4 t2 = texture2D(texture2, tc2);\n" +
		"	vec4 c = t1;\n" +
		"#if FS_MODE == 1\n	c = mix(t1, t2, vertColor.a);\n" +
		"#elif FS_MODE == 2\n	c = t1 * t2;\n" +
		"#elif FS_MODE == 3\n	c = t1 + t2;\n" +
		"#elif FS_MODE == 4\n	c = t1 * t2 * 2.0;\n" +
		"#elif FS_MODE == 5\n	c = t1 * t2 * 4.0;\n" +
		"#elif FS_MODE == 6\n	c = t1 + t2 - 0.5;\n" +
		"#elif FS_MODE == 7\n	if (t1.a < 0.5)\n		discard;\n" +
		"#endif\n" +
		"	c *= vertColor;\n" +
		"	gl_FragColor = vec4(mix(fogColor.rgb, c.rgb, clamp(exp(-fogDensity * fogDist), 0.0, 1.0)), c.a);\n" +
		"}\n";

	//! 2D: positions already in clip space, the texture times an ARGB colour
	private static final String VS2D =
		"attribute vec4 vPosition;\nattribute vec2 vTexCoord1;\nvarying vec2 tc1;\n" +
		"void main()\n{\n	gl_Position = vPosition;\n	tc1 = vTexCoord1;\n}\n";

	private static final String FS2D =
		"precision mediump float;\nuniform sampler2D texture1;\nuniform vec4 color;\nvarying vec2 tc1;\n" +
		"void main()\n{\n	gl_FragColor = color * texture2D(texture1, tc1);\n}\n";

	public RendererOpenGLES2(DisplayEngineBase engine, int width, int height, TextureManager tm)
	{
		super(width, height);
		TheEngine = engine;
		TheTextureManager = tm;
		Program2D.VertexShaderSource = VS2D;
		Program2D.FragmentShaderSource = FS2D;
		Quad2DTCoords.put(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 }).position(0);
	}

	public RendererMaterialProgram getCurrentProgram()
	{
		return CurrentProgram;
	}

	/**
	 * A new GL context: default state, all programs and render targets built (again). Textures of
	 * an earlier context load again on their next use.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
		InstanceId = ++InstanceCounter;
		CurrentRenderTarget = null;

		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		setInvertedDepthTest(false);
		// billboard, particle and mesh indices run clockwise on screen
		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glCullFace(GLES20.GL_BACK);

		if (Programs.size() == 0)
		{
			for (int i=0; i<Material.EMT_COUNT; ++i)
			{
				RendererMaterialProgram p = new RendererMaterialProgram();
				String defines = "#define FS_MODE " + TypeFragmentModes.charAt(i) + "\n#define VS_MODE " + TypeVertexModes.charAt(i) + "\n";
				p.VertexShaderSource = defines + VS;
				p.FragmentShaderSource = defines + FS;
				p.blendenabled = TypeBlending.charAt(i) != '0';
				p.blendsfactor = TypeBlending.charAt(i) == '1' ? GLES20.GL_ONE : GLES20.GL_SRC_ALPHA;
				p.blenddfactor = TypeBlending.charAt(i) == '1' ? GLES20.GL_ONE_MINUS_SRC_COLOR : GLES20.GL_ONE_MINUS_SRC_ALPHA;
				Programs.add(p);
			}
		}

		for (int i=0; i<Programs.size(); ++i)
			linkProgram(Programs.get(i));

		linkProgram(Program2D);
		Loc2DColor = GLES20.glGetUniformLocation(Program2D.programId, "color");

		int[] id = new int[1];
		GLES20.glGenTextures(1, id, 0);
		WhiteTexture = id[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, WhiteTexture);
		ByteBuffer white = ByteBuffer.allocateDirect(4);
		white.put(new byte[] { -1, -1, -1, -1 }).position(0);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, white);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

		for (int i=0; i<RenderTargets.size(); ++i)
			createRenderTarget(RenderTargets.get(i));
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
		try
		{
			TheEngine.onEnterFrame();
			if (Config.ShowFPSCounter)
				TheFpsCounter.onGraphicsFrame();
		}
		catch (OutOfMemoryError e)
		{
			if (CopperCubePlayerActivity.lastActitivy != null)
				CopperCubePlayerActivity.lastActitivy.showOutOfMemoryDialog();
		}
	}

	/**
	 * Compiles and links the program's sources, binding the attributes to their fixed locations.
	 * Returns false when a shader does not compile or the program does not link.
	 */
	private boolean linkProgram(RendererMaterialProgram p)
	{
		int vs = compileShader(GLES20.GL_VERTEX_SHADER, p.VertexShaderSource);
		int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, p.FragmentShaderSource);
		if (vs == -1 || fs == -1)
			return false;

		p.programId = GLES20.glCreateProgram();
		GLES20.glAttachShader(p.programId, vs);
		GLES20.glAttachShader(p.programId, fs);
		for (int i=0; i<AttributeNames.length; ++i)
			GLES20.glBindAttribLocation(p.programId, i, AttributeNames[i]);
		GLES20.glLinkProgram(p.programId);

		int[] status = new int[1];
		GLES20.glGetProgramiv(p.programId, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0)
		{
			Debug.print("Could not link shader program: " + GLES20.glGetProgramInfoLog(p.programId));
			return false;
		}

		p.locWorldViewProj = GLES20.glGetUniformLocation(p.programId, "worldviewproj");
		p.locModelViewMatrix = GLES20.glGetUniformLocation(p.programId, "worldview");
		p.locModelWorldMatrix = GLES20.glGetUniformLocation(p.programId, "world");
		p.locAmbientLight = GLES20.glGetUniformLocation(p.programId, "ambient");
		p.locLightPositions = GLES20.glGetUniformLocation(p.programId, "lightPositions");
		p.locLightColors = GLES20.glGetUniformLocation(p.programId, "lightColors");
		p.locDirectionalLight = GLES20.glGetUniformLocation(p.programId, "dirLight");
		p.locDirectionalLightColor = GLES20.glGetUniformLocation(p.programId, "dirLightColor");
		p.locFogColor = GLES20.glGetUniformLocation(p.programId, "fogColor");
		p.locFogDensity = GLES20.glGetUniformLocation(p.programId, "fogDensity");
		p.locGrassMovement = GLES20.glGetUniformLocation(p.programId, "grassMovement");
		p.locWindStrength = GLES20.glGetUniformLocation(p.programId, "windStrength");

		GLES20.glUseProgram(p.programId);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(p.programId, "texture1"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(p.programId, "texture2"), 1);
		return true;
	}

	//! returns the shader, or -1 when it does not compile
	private int compileShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
		{
			Debug.print("Could not compile shader: " + GLES20.glGetShaderInfoLog(shader));
			return -1;
		}
		return shader;
	}

	/**
	 * The program gets the next material type id, at or above Material.EMT_COUNT, or -1 when it
	 * does not compile. Its sources are kept to build it again in a new context.
	 */
	@Override
	public int createMaterialType(String vertexshader, String fragmentshader, IShaderConstanctCallback calback, boolean addfogmode, int srcBlendFactor, int dstBlendFactor)
	{
		RendererMaterialProgram p = new RendererMaterialProgram();
		p.VertexShaderSource = vertexshader;
		p.FragmentShaderSource = fragmentshader;
		p.ShaderCallback = calback;
		p.blendenabled = true;
		p.blendsfactor = srcBlendFactor;
		p.blenddfactor = dstBlendFactor;

		if (!linkProgram(p))
			return -1;

		Programs.add(p);
		return Programs.size() - 1;
	}

	@Override
	public void beginScene(int bgcolor)
	{
		LastBackgroundColor = bgcolor;
		clear(true, true, bgcolor);
	}

	//! draws the licence overlay on top of the frame
	@Override
	public void endScene()
	{
		if (LicOverlay != null && ensureTextureIsLoaded(LicOverlay))
			draw2DImage(LiceOverlayPosX, LiceOverlayPosY, LicOverlay.OriginalWidth * Config.Runtime_FontScaleFactor,
				LicOverlay.OriginalHeight * Config.Runtime_FontScaleFactor, LicOverlay, true, null, 0, 0);
	}

	private void clear(boolean clearColor, boolean clearDepth, int color)
	{
		GLES20.glDepthMask(true);
		ColorF c = ColorTool.getColorF(color);
		GLES20.glClearColor(c.r, c.g, c.b, c.a);
		GLES20.glClear((clearColor ? GLES20.GL_COLOR_BUFFER_BIT : 0) | (clearDepth ? GLES20.GL_DEPTH_BUFFER_BIT : 0));
	}

	@Override
	public void setInvertedDepthTest(Boolean val)
	{
		super.setInvertedDepthTest(val);
		GLES20.glDepthFunc(val ? GLES20.GL_GEQUAL : GLES20.GL_LEQUAL);
		GLES20.glClearDepthf(val ? 0.0f : 1.0f);
	}

	/**
	 * Chooses the program of the material type and sets blending, depth writes, culling, both
	 * textures, lights and fog, then lets the program's callback set its own constants.
	 */
	@Override
	public void setMaterial(Material mat, boolean bFirstPass)
	{
		CurrentProgram = mat.Type >= 0 && mat.Type < Programs.size() ? Programs.get(mat.Type) : null;
		RendererMaterialProgram p = CurrentProgram;
		if (p == null)
			return;

		GLES20.glUseProgram(p.programId);
		if (p.blendenabled)
		{
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(p.blendsfactor, p.blenddfactor);
		}
		else
			GLES20.glDisable(GLES20.GL_BLEND);

		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(mat.ZWriteEnabled && !mat.doesNotUseDepthMap());
		if (mat.Backfaceculling)
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		else
			GLES20.glDisable(GLES20.GL_CULL_FACE);

		bindTexture(1, mat.Tex2, false);
		bindTexture(0, mat.Tex1, mat.ClampTexture1);

		// without lighting, a white ambient light and no lights leave the vertex colours as they are
		float[] positions = new float[32];
		float[] colors = new float[32];
		if (mat.Lighting && Lights != null)
		{
			for (int i=0; i<Lights.size(); ++i)
			{
				Light l = Lights.get(i);
				positions[i*4] = l.position.X;
				positions[i*4+1] = l.position.Y;
				positions[i*4+2] = l.position.Z;
				positions[i*4+3] = l.attenuation;
				colors[i*4] = l.color.r;
				colors[i*4+1] = l.color.g;
				colors[i*4+2] = l.color.b;
				colors[i*4+3] = l.color.a;
			}
		}
		boolean directional = mat.Lighting && DirectionalLight != null && DirectionalLight.Direction != null;
		Vect3dF dir = directional ? DirectionalLight.Direction.clone() : new Vect3dF();
		dir.normalize();
		GLES20.glUniform4fv(p.locLightPositions, 8, positions, 0);
		GLES20.glUniform4fv(p.locLightColors, 8, colors, 0);
		GLES20.glUniform3f(p.locDirectionalLight, dir.X, dir.Y, dir.Z);
		if (directional)
			GLES20.glUniform4f(p.locDirectionalLightColor, DirectionalLight.color.r, DirectionalLight.color.g, DirectionalLight.color.b, 1);
		else
			GLES20.glUniform4f(p.locDirectionalLightColor, 0, 0, 0, 0);
		if (mat.Lighting)
			GLES20.glUniform4f(p.locAmbientLight, AmbientLight.r, AmbientLight.g, AmbientLight.b, 1);
		else
			GLES20.glUniform4f(p.locAmbientLight, 1, 1, 1, 1);

		// a density of 0 leaves the colour unfogged
		GLES20.glUniform1f(p.locFogDensity, FogEnabled ? FogDensity : 0);
		GLES20.glUniform4f(p.locFogColor, FogColor.r, FogColor.g, FogColor.b, 1);
		GLES20.glUniform1f(p.locGrassMovement, FlaceTimer.getTime() / 1000.0f * WindSpeed);
		GLES20.glUniform1f(p.locWindStrength, WindStrength);

		if (p.ShaderCallback != null)
			p.ShaderCallback.OnSetContants(this);
	}

	//! binds the texture to the unit, loading it first; a missing texture samples white
	private void bindTexture(int unit, FlaceTexture tex, boolean clamp)
	{
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		if (tex == null || !ensureTextureIsLoaded(tex))
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, WhiteTexture);
			return;
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.loadedOpenGLBitmapID);
		int wrap = clamp ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
	}

	//! draws with the material set before
	@Override
	public void drawMeshBuffer(MeshBuffer mb, boolean bSetMaterial)
	{
		if (mb.Indices != null)
			drawBuffer(mb, mb.Indices.length);
	}

	//! sets each buffer's material and draws it
	@Override
	public void drawMesh(Mesh mesh, boolean bSetMaterial)
	{
		for (int i=0; i<mesh.MeshBuffers.size(); ++i)
		{
			MeshBuffer mb = mesh.MeshBuffers.get(i);
			setMaterial(mb.Mat, true);
			drawMeshBuffer(mb, true);
		}
	}

	//! draws the first totalPrimitivesCount indices
	@Override
	public void drawLimitedMeshBuffer(MeshBuffer mb, int totalPrimitivesCount, boolean bBlend)
	{
		drawBuffer(mb, totalPrimitivesCount);
	}

	private void drawBuffer(MeshBuffer mb, int indexCount)
	{
		if (CurrentProgram == null || mb.Vertices == null || mb.Indices == null || indexCount <= 0)
			return;

		RendererNativeArray a = updateNativeArray(mb);

		Matrix4 worldView = View.multiply(World);
		GLES20.glUniformMatrix4fv(CurrentProgram.locWorldViewProj, 1, false, Projection.multiply(worldView).asArray(), 0);
		GLES20.glUniformMatrix4fv(CurrentProgram.locModelViewMatrix, 1, false, worldView.asArray(), 0);
		GLES20.glUniformMatrix4fv(CurrentProgram.locModelWorldMatrix, 1, false, World.asArray(), 0);

		for (int i=0; i<AttributeNames.length; ++i)
			GLES20.glEnableVertexAttribArray(i);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 0, a.positionsBuffer);
		GLES20.glVertexAttribPointer(1, 3, GLES20.GL_FLOAT, false, 0, a.normalsBuffer);
		GLES20.glVertexAttribPointer(2, 4, GLES20.GL_FLOAT, false, 0, a.colorBuffer);
		GLES20.glVertexAttribPointer(3, 2, GLES20.GL_FLOAT, false, 0, a.tcoordsBuffer);
		GLES20.glVertexAttribPointer(4, 2, GLES20.GL_FLOAT, false, 0, a.tcoordsBuffer2);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, Math.min(indexCount, mb.Indices.length), GLES20.GL_UNSIGNED_SHORT, a.indexBuffer);
	}

	/**
	 * Builds the buffer's arrays the first time and when its arrays grew; otherwise refreshes the
	 * positions when OnlyPositionsChanged, or everything when UpdateContentOnly is set.
	 */
	private RendererNativeArray updateNativeArray(MeshBuffer mb)
	{
		RendererNativeArray a = mb.RendererBufferObject;
		int n = mb.Vertices.length;
		boolean grew = a == null || a.positionsBuffer.capacity() < n*3 || a.indexBuffer.capacity() < mb.Indices.length;
		if (grew)
		{
			a = new RendererNativeArray();
			a.positionsBuffer = createFloatBuffer(n*3);
			a.normalsBuffer = createFloatBuffer(n*3);
			a.colorBuffer = createFloatBuffer(n*4);
			a.tcoordsBuffer = createFloatBuffer(n*2);
			a.tcoordsBuffer2 = createFloatBuffer(n*2);
			a.indexBuffer = ByteBuffer.allocateDirect(mb.Indices.length*2).order(ByteOrder.nativeOrder()).asShortBuffer();
			mb.RendererBufferObject = a;
		}
		else
		if (!mb.OnlyPositionsChanged && !mb.UpdateContentOnly)
			return a;

		boolean positionsOnly = !grew && !mb.UpdateContentOnly;
		mb.OnlyPositionsChanged = false;
		mb.UpdateContentOnly = false;

		for (int i=0; i<n; ++i)
		{
			S3DVertexUnified v = mb.Vertices[i];
			a.positionsBuffer.put(i*3, v.Pos.X).put(i*3+1, v.Pos.Y).put(i*3+2, v.Pos.Z);
			if (positionsOnly)
				continue;
			a.normalsBuffer.put(i*3, v.Normal.X).put(i*3+1, v.Normal.Y).put(i*3+2, v.Normal.Z);
			a.colorBuffer.put(i*4, ColorTool.getRed(v.Color) / 255.0f).put(i*4+1, ColorTool.getGreen(v.Color) / 255.0f)
				.put(i*4+2, ColorTool.getBlue(v.Color) / 255.0f).put(i*4+3, ColorTool.getAlpha(v.Color) / 255.0f);
			a.tcoordsBuffer.put(i*2, v.TCoords.X).put(i*2+1, v.TCoords.Y);
			a.tcoordsBuffer2.put(i*2, v.TCoords2.X).put(i*2+1, v.TCoords2.Y);
		}
		if (!positionsOnly)
			for (int i=0; i<mb.Indices.length; ++i)
				a.indexBuffer.put(i, (short)mb.Indices[i]);
		return a;
	}

	private static FloatBuffer createFloatBuffer(int count)
	{
		return ByteBuffer.allocateDirect(count*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	@Override
	public void draw2DRectangle(float left, float top, float width, float height, int color, boolean configure)
	{
		draw2D(left, top, width, height, null, color, true);
	}

	@Override
	public void draw2DImage(float x, float y, float width, float height, FlaceTexture texture, boolean useAlphaChannelOfTexture, RendererMaterialProgram shader, float shaderTime, float shaderParam)
	{
		draw2D(x, y, width, height, texture, 0xffffffff, useAlphaChannelOfTexture);
	}

	//! the text texture is white, so the ARGB font colour gives the text its colour
	@Override
	public void draw2DFontImage(float x, float y, float width, float height, FlaceTexture texture, int fontcolor)
	{
		draw2D(x, y, width, height, texture, fontcolor, true);
	}

	/**
	 * Draws a rectangle given in pixels from the top-left of the view, filled with the texture (white
	 * when null) times the colour; no depth test or culling.
	 */
	private void draw2D(float x, float y, float width, float height, FlaceTexture tex, int color, boolean blend)
	{
		if (tex != null && !ensureTextureIsLoaded(tex))
			return;

		CurrentProgram = null;
		GLES20.glUseProgram(Program2D.programId);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		if (blend)
		{
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		else
			GLES20.glDisable(GLES20.GL_BLEND);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex != null ? tex.loadedOpenGLBitmapID : WhiteTexture);
		ColorF c = ColorTool.getColorF(color);
		GLES20.glUniform4f(Loc2DColor, c.r, c.g, c.b, c.a);

		float x1 = x / Width * 2 - 1;
		float x2 = (x + width) / Width * 2 - 1;
		float y1 = 1 - y / Height * 2;
		float y2 = 1 - (y + height) / Height * 2;
		Quad2DPositions.put(0, x1).put(1, y1).put(2, x2).put(3, y1).put(4, x1).put(5, y2).put(6, x2).put(7, y2);

		GLES20.glDisableVertexAttribArray(1);
		GLES20.glDisableVertexAttribArray(2);
		GLES20.glDisableVertexAttribArray(4);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(3);
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, Quad2DPositions);
		GLES20.glVertexAttribPointer(3, 2, GLES20.GL_FLOAT, false, 0, Quad2DTCoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Uploads the texture if this context does not hold it yet, decoding DirectDataSource first
	 * when there is no bitmap. Returns false and sets ErrorLoading when there is no image.
	 */
	@Override
	public boolean ensureTextureIsLoaded(FlaceTexture texture)
	{
		if (texture.Loaded && texture.usedInstanceId == InstanceId)
			return true;

		if (texture.Bmp == null && texture.DirectDataSource != null)
			texture.startLoadingFromDirectDataSource();

		if (texture.Bmp == null)
		{
			texture.ErrorLoading = true;
			texture.ErrorString = "Could not load texture " + texture.Name;
			return false;
		}

		uploadTexture(texture);
		return true;
	}

	/**
	 * Textures for 2D keep their size and are clamped; all others are scaled to powers of two, as
	 * repeating and mipmaps need it in GL ES 2. The bitmap is kept for a new context.
	 */
	private void uploadTexture(FlaceTexture tex)
	{
		Bitmap bmp = tex.Bmp;
		tex.OriginalWidth = bmp.getWidth();
		tex.OriginalHeight = bmp.getHeight();
		boolean for2D = tex.IsFor2DBitmapRendering;
		tex.CachedWidth = for2D ? bmp.getWidth() : getNextHighestPowerOfTwo(bmp.getWidth());
		tex.CachedHeight = for2D ? bmp.getHeight() : getNextHighestPowerOfTwo(bmp.getHeight());
		if (tex.CachedWidth != bmp.getWidth() || tex.CachedHeight != bmp.getHeight())
			bmp = Bitmap.createScaledBitmap(bmp, tex.CachedWidth, tex.CachedHeight, true);

		int[] id = new int[1];
		GLES20.glGenTextures(1, id, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		if (bmp != tex.Bmp)
			bmp.recycle();

		int wrap = for2D ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, for2D ? GLES20.GL_LINEAR : GLES20.GL_LINEAR_MIPMAP_LINEAR);
		if (!for2D)
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

		tex.loadedOpenGLBitmapID = id[0];
		tex.usedInstanceId = InstanceId;
		tex.Loaded = true;
		tex.ErrorLoading = false;
	}

	/**
	 * Uploads at once, as the caller recycles the bitmap; a copy is kept for a new context.
	 */
	@Override
	public FlaceTexture createTextureFrom2DBitmap(Bitmap bitmap, boolean hasmipmaps)
	{
		FlaceTexture tex = new FlaceTexture();
		tex.IsFor2DBitmapRendering = true;
		tex.Bmp = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		uploadTexture(tex);
		return tex;
	}

	//! takes null, and the same texture again after it was deleted
	@Override
	public void deleteTexture(FlaceTexture tex)
	{
		if (tex == null || !tex.Loaded)
			return;

		if (tex.usedInstanceId == InstanceId)
			GLES20.glDeleteTextures(1, new int[] { tex.loadedOpenGLBitmapID }, 0);
		tex.Loaded = false;
	}

	//! a texture with a frame buffer and a depth buffer to render into
	@Override
	public FlaceTexture addRenderTargetTexture(int rtwidth, int rtheight)
	{
		FlaceTexture tex = new FlaceTexture();
		tex.OriginalWidth = tex.CachedWidth = rtwidth;
		tex.OriginalHeight = tex.CachedHeight = rtheight;
		createRenderTarget(tex);
		RenderTargets.add(tex);
		return tex;
	}

	private void createRenderTarget(FlaceTexture tex)
	{
		int[] ids = new int[3];
		GLES20.glGenTextures(1, ids, 0);
		GLES20.glGenFramebuffers(1, ids, 1);
		GLES20.glGenRenderbuffers(1, ids, 2);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, tex.CachedWidth, tex.CachedHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// the water shader samples at a negative y
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, ids[2]);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, tex.CachedWidth, tex.CachedHeight);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[1]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[0], 0);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, ids[2]);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		tex.loadedOpenGLBitmapID = ids[0];
		tex.RTTFBOId = ids[1];
		tex.usedInstanceId = InstanceId;
		tex.Loaded = true;
	}

	@Override
	public FlaceTexture getRenderTarget()
	{
		return CurrentRenderTarget;
	}

	//! null renders to the screen again
	@Override
	public Boolean setRenderTarget(FlaceTexture tex, Boolean clearBackBuffer, Boolean clearZBuffer, int clearColor)
	{
		CurrentRenderTarget = tex;
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tex != null ? tex.RTTFBOId : 0);
		if (tex != null)
			GLES20.glViewport(0, 0, tex.CachedWidth, tex.CachedHeight);
		else
			GLES20.glViewport(0, 0, Width, Height);
		clear(clearBackBuffer, clearZBuffer, clearColor);
		return true;
	}
}
