/*
 * Renders a reflective water plane. Each frame the node registers for transparent drawing and, at
 * a distance-dependent interval, for render-to-texture. In the render-to-texture pass it mirrors
 * the active camera at the water height, builds a projection clipped at the plane, and draws the
 * scene into RTTexture. The transparent pass then draws the owned mesh with a shader that samples
 * that texture, shifted by a wave texture, while OnSetContants supplies time, wave and color
 * uniforms. The shader and texture are created lazily in the first render-to-texture pass, so the
 * transparent pass draws nothing before that.
 */
package com.zenrotec.coppercubeplayer;

import android.opengl.GLES20;

public class WaterSurfaceSceneNode extends FlaceMeshSceneNode
										implements ISceneDrawAllCallback, IShaderConstanctCallback

{

	/**
	 * Mat.Type starts at -1, which render treats as unprepared, skipping the transparent pass
	 * until prepareForRendering assigns a real material type.
	 */
	public WaterSurfaceSceneNode()
	{
		Mat.Lighting = false;
		Mat.Type = -1;
		Mat.Backfaceculling = false;
	}

	/**
	 * Chooses the render target size in initRTT: 0, 1 and 2 divide the view size by 2, 3 and 4;
	 * any other value starts from 512.
	 */
	public int Details = 0;
	public Vect2dF WaterFlowDirection = new Vect2dF(1.0f, 1.0f);
	/**
	 * Multiplied by 100 before it becomes the shader divisor for vertex XZ, so 0.5 advances the
	 * wave coordinates by 1 every 50 units.
	 */
	public double WaveLength = 0.5;
	/**
	 * Scales the wave texture's (xy - 0.5) offset that is added to the projected reflection
	 * coordinates.
	 */
	public double WaveHeight = 0.5;
	/**
	 * Packed color whose channels are scaled to 0..1 and multiplied into the reflection; its alpha
	 * becomes the output alpha.
	 */
	public int WaterColor;
	
	public boolean ColorWhenUnderwater = true;
	public int UnderWaterColor;

	public Material Mat = new Material();
	
	public FlaceTexture RTTexture = null;
	public boolean DrawDebugTexture;
	
	/**
	 * Zero means no reflection has been rendered yet, which makes OnRegisterSceneNode register for
	 * render-to-texture at once.
	 */
	public int LastRTTUpdateTime = 0;
	/**
	 * Compared with the camera's view matrix on the next registration to detect a moved camera.
	 */
	public Matrix4 LastRTTUpdateViewMatrix = new Matrix4();
	
	//! this is the projection matrix to use for frustrum culling objects.
	//! we need this because we modify the projection and viewing matrices while drawing the water plane and otherwise
	//! the wrong things would get culled.
	public Matrix4 FrustumCullingProjection = null; 

	//! to check if we are just rendering into our water texture, prevent endless recursions.
	public boolean CurrentlyRenderingIntoRTT = false;

	/**
	 * Set on the first prepareForRendering call, so a failed texture creation is not retried.
	 */
	private boolean PreparedForRendering = false;

	/**
	 * Projects each vertex. Wave coordinates come from vertex XZ divided by the length plus the
	 * movement. The projective coordinates are stored as 0.5*(w+x), 0.5*(w+y) and w, so dividing
	 * by w in the fragment stage maps clip space to 0..1.
	 */
	protected final String vs_water = "#ifdef GL_ES\t\t\t\t\t\t\t\t\t\t\t\t\nprecision highp float;\t\t\t\t\t\t\t\t\t\t\n#endif\t\t\t\t\t\t\t\t\t\t\t\t\t\t\nuniform mat4 worldviewproj;\t\t\t\t\t\t\t\t\nuniform float mWaveLength;\t\t\t\t\t\t\t\t\t\nuniform vec2 mWaveMovement;\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\nattribute vec4 vPosition;\t\t\t\t\t\t\t\t\t\nattribute vec4 vNormal;\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\nvarying vec2 WavesTexCoord;\t\t\t\t\t\t\t\t\nvarying vec3 TexCoord;\t\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\nvoid main()\t\t\t\t\t\t\t\t\t\t\t\t\n{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\tvec4 pos = worldviewproj * vPosition;\t\t\t\t\t\n    gl_Position = pos;\t\t\t\t\t\t\t\t\t\t\n\tWavesTexCoord = (vPosition.xz / mWaveLength) + mWaveMovement;\t\n\tTexCoord.x = 0.5 * (pos.w + pos.x);\t\t\t\t\t\t\n\tTexCoord.y = 0.5 * (pos.w + pos.y);\t\t\t\t\t\t\n\tTexCoord.z = pos.w;\t\t\t\t\t\t\t\t\t\t\n}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

	/**
	 * Offsets the projected coordinate by the wave sample, clamps it to 0..1, samples texture1
	 * with y negated, tints by the water color and takes alpha from that color.
	 */
	protected final String fs_water = "#ifdef GL_ES\t\t\t\t\t\t\t\t\t\t\t\t\nprecision highp float;\t\t\t\t\t\t\t\t\t\t\n#endif\t\t\t\t\t\t\t\t\t\t\t\t\t\t\nuniform sampler2D texture1;\t\t\t\t\t\t\t\t\nuniform sampler2D texture2;\t\t\t\t\t\t\t\t\nuniform float\t\tmWaveHeight;\t\t\t\t\t\t\t\nuniform vec4\t\tmWaterColor;\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\nvarying vec2 WavesTexCoord;\t\t\t\t\t\t\t\t\nvarying vec3 TexCoord;\t\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\nvoid main()\t\t\t\t\t\t\t\t\t\t\t\t\n{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\tvec4 normalClr = texture2D(texture2, WavesTexCoord.xy);\t\n\tvec2 waveMovement = mWaveHeight * (normalClr.xy - 0.5);\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\tvec2 projTexCoord = clamp((TexCoord.xy / TexCoord.z) + waveMovement, 0.0, 1.0);\t\t\n\tvec4 reflectiveColor = texture2D(texture1, vec2(projTexCoord.x, -projTexCoord.y) );\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\tgl_FragColor = mWaterColor * reflectiveColor;\t\t\t\n\tgl_FragColor.a = mWaterColor.a;\t\t\t\t\t\t\t\n}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
	
	@Override
	public void OnRegisterSceneNode(SceneManager scene) {
		
		if (Visible)
		{
			scene.registerNodeForRendering(this, SceneManager.REGISTER_MODE_TRANSPARENT);

			CameraSceneNode cameranode = scene.getActiveCamera();

			int now = FlaceTimer.getTime();
			
			// The interval grows with the ratio of camera distance to the bounding box extent
			// length. With an extent of 10 and a camera 50 away, 100 becomes 500 ms; at 200 away
			// it would be 2000, so it is capped at 1000. A changed view matrix forces 10 ms.
			if (LastRTTUpdateTime != 0) // already rendered into texture
			{
				// RTT render interval between 100 and 1000 ms, depending on how far away the camera is
				
				int MIN_RTT_RENDER_INTERVAL_Ms = 100;

				if (cameranode != null)
				{
					Vect3dF campos = cameranode.getAbsolutePosition();
					double distance = getBoundingBox().getExtent().getLength();

					double camdistance = getAbsolutePosition().getDistanceTo(campos);

					// the farther away the camera, the longer the interval
					if (camdistance > distance)
						MIN_RTT_RENDER_INTERVAL_Ms *= (camdistance / distance);

					if (MIN_RTT_RENDER_INTERVAL_Ms > 1000)
						MIN_RTT_RENDER_INTERVAL_Ms = 1000;

					// if the view matrix has been modified, rerender sooner
					if (!cameranode.ViewMatrix.equals(LastRTTUpdateViewMatrix))
						MIN_RTT_RENDER_INTERVAL_Ms = 10;

					LastRTTUpdateViewMatrix = cameranode.ViewMatrix.clone();
				}

				// The comparison is strict, so a refresh needs more than the interval to have
				// elapsed.
				if (LastRTTUpdateTime + MIN_RTT_RENDER_INTERVAL_Ms < now)
				{
					LastRTTUpdateTime = now;
					scene.registerNodeForRendering(this, SceneManager.REGISTER_MODE_RTT);
				}
			}
			else
			{
				LastRTTUpdateTime = now;
				scene.registerNodeForRendering(this, SceneManager.REGISTER_MODE_RTT);
			}

			// With the debug texture on, the overlay is always registered and the underwater test
			// is skipped.
			if (DrawDebugTexture)
				scene.registerNodeForRendering(this, SceneManager.REGISTER_MODE_2DOVERLAY);
			else
			if (cameranode != null)
			{
				Vect3dF campos = cameranode.getAbsolutePosition();
				Vect3dF waterpos = getAbsolutePosition();

				// Underwater means below the node's origin height and inside the transformed box
				// in X and Z only; the camera's Y is not checked against the box.
				if (campos.Y < waterpos.Y)
				{
					Box3dF boundingBox = getTransformedBoundingBox();
					if (campos.X >= boundingBox.MinEdge.X && campos.X <= boundingBox.MaxEdge.X
							&& campos.Z >= boundingBox.MinEdge.Z && campos.Z <= boundingBox.MaxEdge.Z)
					{
						// we are under water
						
						scene.registerNodeForRendering(this, SceneManager.REGISTER_MODE_2DOVERLAY);
					}
				}
			}
		}
	}
		
	@Override
	public boolean OnAnimate(SceneManager sceneManager, int timeMs) {
	
		super.OnAnimate(sceneManager, timeMs);
	  	
	  	return true;
	}
		
	/**
	 * Dispatches on the scene manager's current render mode: transparent draws the water,
	 * render-to-texture draws the reflection, and 2D overlay draws the tint or the debug image.
	 */
	@Override
	public void render(Renderer renderer) {
		
		CameraSceneNode cameranode = TheSceneManager.getActiveCamera();
		if (cameranode == null || OwnedMesh == null)
			return;
		
		ViewFrustrum frustrum = TheSceneManager.getCurrentCameraFrustrum();
		if (frustrum != null)
		{
			// Frustum culling is skipped in overlay mode, so the tint or debug image still appears
			// when the water box is off screen.
			if (TheSceneManager.getCurrentRenderMode() != SceneManager.RENDER_MODE_2DOVERLAY && // draw debug tex for transparent rendering
				!frustrum.isBoxInside(getTransformedBoundingBox()))
					return;
		}

		if( TheSceneManager.getCurrentRenderMode() == SceneManager.RENDER_MODE_TRANSPARENT )
		{
			if (Mat.Type == -1)
				return;

			if (RTTexture == null)
				return;
			
			if (CurrentlyRenderingIntoRTT)
				return;

			renderer.setWorld(AbsoluteTransformation);

			Mesh mesh = OwnedMesh;
			if (mesh == null)
				return;

			Box = mesh.Box;

			// give reflection material the two reflection texture
			Mat.Tex1 = RTTexture;

			// The first mesh buffer's first texture becomes the material's second texture, paired
			// with the shader's wave sampler.
			if (mesh.MeshBuffers != null && mesh.MeshBuffers.size() > 0)
				Mat.Tex2 = mesh.MeshBuffers.get(0).Mat.Tex1;

			for (int i = 0; i < mesh.MeshBuffers.size(); ++i)
			{
				MeshBuffer mb = mesh.MeshBuffers.get(i);
				if (mb != null)
				{
					// The shared water material is applied for every buffer, so the buffers' own
					// materials are not used here.
					renderer.setMaterial(Mat, true);
					renderer.drawMeshBuffer(mb, true);
				}
			}
		}
		else
		if (TheSceneManager.getCurrentRenderMode() == SceneManager.RENDER_MODE_RTT)
		{
			// The first pass in this mode creates the texture and shader; on failure it returns
			// false on every later frame.
			if (!prepareForRendering(renderer))
				return;

			// render reflection into texture.

			FlaceTexture oldRenderTarget = renderer.getRenderTarget();

			// Every exit after this point turns the inverted depth test back off, including the
			// failed render target case just below.
			renderer.setInvertedDepthTest(true);
			
			if (!renderer.setRenderTarget(RTTexture, true, true, renderer.getLastBackgroundColor()))
			{
				renderer.setInvertedDepthTest(false);
				return; // could not set RTT
			}
			
			// drawRegistered3DNodes can reach this node again; while the flag is set, the
			// transparent and overlay branches return, and this pass is not registered again.
			CurrentlyRenderingIntoRTT = true;

			// store original camera settings
			
			Matrix4 mViewMatrix;
			Matrix4 mProjectionMatrix;
			Vect3dF cameratarget;
			Vect3dF camerapos;
			Vect3dF cameraupvector;
			boolean camerabound = false;
			boolean cameraviewisbound = false;

			// The camera's original references are kept here and put back after the scene is
			// drawn, so the mirrored settings last only for this pass.
			mProjectionMatrix = cameranode.Projection;
			mViewMatrix = cameranode.ViewMatrix;
			cameratarget = cameranode.Target;
			camerapos = cameranode.Pos;
			cameraupvector = cameranode.UpVector;
			camerabound = cameranode.TargetAndRotationAreBound;

			// set new modelview
			cameraviewisbound = cameranode.ViewMatrixIsSetByUser;
			// Both camera flags are overridden for the reflection pass and restored from the saved
			// values afterwards.
			cameranode.ViewMatrixIsSetByUser = true;
			cameranode.TargetAndRotationAreBound = false;

			// Reflecting Y about the water height: with water at 2 and the camera at 5, the
			// mirrored Y is -5 + 4 = -1, which is 3 below instead of 3 above.
			final float waterHeight = getAbsolutePosition().Y;
			Vect3dF target = cameratarget.clone();
			Vect3dF pos = camerapos.clone();

			// mirror the camera at the water plane
			pos.Y = -pos.Y + waterHeight * 2.0f;
			cameranode.Pos = pos;
			target.Y = -target.Y + waterHeight * 2.0f;
			cameranode.Target = target;

			Vect3dF up = new Vect3dF(0.0f, 1.0f, 0.0f);
			Matrix4 newModelview = new Matrix4();
			newModelview.buildCameraLookAtMatrixLH(pos, target, up);
			cameranode.ViewMatrix = newModelview;

			// set up clip plane
			Plane3DF waterplane = new Plane3DF();
			// The horizontal plane through the water height is moved into the mirrored camera's
			// view space before the projection is modified.
			waterplane.setPlane(new Vect3dF(0.0f, waterHeight, 0.0f), new Vect3dF(0.0f, 1.0f, 0.0f));
			newModelview.transformPlane(waterplane);

			Vect3dF vClipPlane = waterplane.Normal;

			Matrix4 mOriginalProjection = mProjectionMatrix;
			Matrix4 clipProjection = mProjectionMatrix.clone();

			// Calculate the clip-space corner point opposite the clipping plane
			// and transform it into camera space
			float vX = (Core.sgn(vClipPlane.X) + clipProjection.m08) / clipProjection.m00;
			// Using the sign of each normal component picks the clip-space corner on the side away
			// from the plane; the z term enters the dot product below as -1.
			float vY = (Core.sgn(vClipPlane.Y) + clipProjection.m09) / clipProjection.m05;
			float vW = (clipProjection.m10 + 1.0f) / clipProjection.m14;

			// Calculate the scaled plane vector
			float scale = -2.0f / (vX * vClipPlane.X + vY * vClipPlane.Y + vClipPlane.Z * -1.0f + vW * waterplane.D);

			// Replace the third row of the projection matrix
			clipProjection.m02 = vClipPlane.X * scale;
			// Writing the scaled plane into m02, m06, m10 and m14 turns the near clipping plane
			// into the water plane.
			clipProjection.m06 = vClipPlane.Y * scale;
			clipProjection.m10 = vClipPlane.Z * scale + 1.0f;
			clipProjection.m14 = waterplane.D * scale;

			// The clipped matrix is not assigned to the camera; it reaches the renderer only
			// through OnAfterDrawSkyboxes during the scene draw.
			FrustumCullingProjection = clipProjection;

			// render whole scene into texture
			TheSceneManager.drawRegistered3DNodes(renderer, this);

			// reset original settings

			cameranode.ViewMatrixIsSetByUser = cameraviewisbound;

			cameranode.Projection = mOriginalProjection;
			cameranode.ViewMatrix = mViewMatrix;
			cameranode.Target = cameratarget;
			cameranode.Pos = camerapos;
			cameranode.UpVector = cameraupvector;
			cameranode.TargetAndRotationAreBound = camerabound;

			renderer.setInvertedDepthTest(false);
			// The previous render target is restored after the inverted depth test is switched
			// off.
			renderer.setRenderTarget(oldRenderTarget, false, true, renderer.getLastBackgroundColor());
			CurrentlyRenderingIntoRTT = false;

			renderer.setInvertedDepthTest(false);
		}
		else
		if( TheSceneManager.getCurrentRenderMode() == SceneManager.RENDER_MODE_2DOVERLAY )
		{
			// Inside a reflection pass no overlay is drawn, so it does not end up in the texture.
			if (CurrentlyRenderingIntoRTT)	return;

			// draw an overlay if the camera is under the water
			if (ColorWhenUnderwater && !DrawDebugTexture)
				renderer.draw2DRectangle(0, 0, renderer.getViewWidth(), renderer.getViewHeight(), UnderWaterColor, true);

			// debug rtt
			if (DrawDebugTexture)
				renderer.draw2DImage(10.0f, 10.0f, 250.0f, 200.0f, RTTexture, false, null, 0.0f, 0.0f);
		}
	}
	
	/**
	 * Material, texture and timing state are not copied, so the clone builds its own shader and
	 * render target in its first reflection pass; the mesh is shared by reference.
	 */
	@Override
	public SceneNode createClone(SceneNode newParent, int oldNodeId, int newNodeId)
	{
		WaterSurfaceSceneNode n = new WaterSurfaceSceneNode();

		cloneMembers(n, newParent, oldNodeId, newNodeId);

		n.OwnedMesh = OwnedMesh;
		n.ReadonlyMaterials = ReadonlyMaterials;
		n.DoesCollision = DoesCollision;
		n.Details = Details;
		n.WaterFlowDirection = new Vect2dF(WaterFlowDirection.X, WaterFlowDirection.Y);
		n.WaveLength = WaveLength;
		n.WaveHeight = WaveHeight;
		n.WaterColor = WaterColor;
		n.ColorWhenUnderwater = ColorWhenUnderwater;
		n.UnderWaterColor = UnderWaterColor;
		n.DrawDebugTexture = DrawDebugTexture;

		if (Box != null)
			n.Box = Box.clone();

		return n;
	}
	
	/**
	 * Returns whether the render target exists; only the first call does the work.
	 */
	public boolean prepareForRendering(Renderer renderer)
	{
		if ( PreparedForRendering )
			return RTTexture != null; // Already prepared?

		PreparedForRendering = true;

		// create the render target texture
		initRTT(renderer);

		if (RTTexture == null)
			return false;

		// Reflective water shader

		Mat.Type = 0;
		// Registers this node as the constant callback and enables alpha blending with source
		// alpha and one minus source alpha.
		Mat.Type = renderer.createMaterialType(
			vs_water, fs_water,
			this, true, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		return true;
	}
	
	/**
	 * For example, a 1280x720 view with Details 2 gives 320x180 before rounding. The smaller
	 * rounded side is used for both dimensions, so the texture is square, at least 64.
	 */
	public  void initRTT(Renderer renderer)
	{
		if (renderer == null)
			return;

		int x = renderer.getViewWidth();
		int y = renderer.getViewHeight();

		switch (Details)
		{
		case 2:
			x /= 4;
			y /= 4;
			break;
		case 1:
			x /= 3;
			y /= 3;
			break;
		case 0:
			x /= 2;
			y /= 2;
			break;
		default:
			x = 512;
			y = 512;
		}

		x = renderer.getNextHighestPowerOfTwo(x);
		y = renderer.getNextHighestPowerOfTwo(y);
		x = Math.min(x, y);
		x = Math.min(y, x);

		if( x < 64)
			x = 64;

		RTTexture = renderer.addRenderTargetTexture(x, x);
	}
	
	/**
	 * Uniform locations are looked up by name on every call.
	 */
	@Override
	public void OnSetContants(Renderer renderer)
	{
		RendererOpenGLES2 rend = (RendererOpenGLES2)renderer;
		if (rend == null)
			return;

		RendererMaterialProgram prog = rend.getCurrentProgram();

		int waveMovementLocation = GLES20.glGetUniformLocation(prog.programId, "mWaveMovement");
		// The timer value divided by 1000 scales the flow direction, so direction (1,1) at t = 2.5
		// gives a movement of (2.5,2.5).
		float t = (FlaceTimer.getTime() / 1000.0f);

		GLES20.glUniform2f(waveMovementLocation, WaterFlowDirection.X*t, WaterFlowDirection.Y*t);

		int waveHeightLocation = GLES20.glGetUniformLocation(prog.programId, "mWaveHeight");
		GLES20.glUniform1f(waveHeightLocation, (float)WaveHeight);

		int waveLengthLocation = GLES20.glGetUniformLocation(prog.programId, "mWaveLength");
		GLES20.glUniform1f(waveLengthLocation, (float)WaveLength*100.0f);

		int waterColorLocation = GLES20.glGetUniformLocation(prog.programId, "mWaterColor");
		GLES20.glUniform4f(waterColorLocation, ColorTool.getRed(WaterColor)*(1.0f/255.0f), ColorTool.getGreen(WaterColor)*(1.0f/255.0f),
						ColorTool.getBlue(WaterColor)*(1.0f/255.0f), ColorTool.getAlpha(WaterColor)*(1.0f/255.0f));
	}
	
	@Override
	public String getTypeAsString()
	{
		return "water";
	}
	
	/**
	 * Reapplies the clipped projection stored in the reflection pass, so later nodes are culled
	 * with that matrix rather than the camera's own.
	 */
	@Override
	public void OnAfterDrawSkyboxes(Renderer renderer) {
		
		// restore special projection frustrum for culling
		// as we manipulated the projection matrix given by the camera
		renderer.setProjection(FrustumCullingProjection);
		
	}
}
