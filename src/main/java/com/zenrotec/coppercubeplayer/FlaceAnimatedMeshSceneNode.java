/*
 * Plays a keyframed mesh as a scene node. OnAnimate turns the scene time into a frame number
 * through buildFrameNr, and render skins a SkinnedMesh for that frame and draws each buffer with
 * the node's matching material. After each animation step, attached dummy nodes are moved onto
 * joint matrices. Changing the frame through setCurrentFrame, or wrapping a loop, snapshots the
 * current joint pose; for BlendTimeMs afterwards, animateJointsWithCurrentBlendingSettings
 * restores that snapshot before animating, with a weight rising from 0 to 1. Blending only starts
 * once render has run, since WasAnimatedBefore is set there.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class FlaceAnimatedMeshSceneNode extends SceneNode
{
	public Box3dF Box;
	public int StartFrame;
	public int EndFrame;
	/**
	 * buildFrameNr multiplies this by elapsed milliseconds, so it acts as frames per millisecond:
	 * the default 0.25 advances one frame every 4 ms, and a negative value plays from EndFrame
	 * backwards.
	 */
	public float FramesPerSecond;
	public float CurrentFrameNr;
	public boolean Looping;
	/**
	 * Timer value at which StartFrame (or EndFrame when playing backwards) was shown; buildFrameNr
	 * measures elapsed time from it.
	 */
	public int BeginFrameTime;
	/**
	 * The constructor sets 250 ms, and a value of 0 stops setCurrentFrame from starting a blend.
	 */
	public int BlendTimeMs = 0;
	public AnimatedMesh Mesh;
	public boolean AnimationBlendingEnabled = true;

	public ArrayList<Material> Materials;
	
	/**
	 * Set by the first render and checked by startAnimationBlending, so no blend is captured
	 * before the mesh has been drawn once.
	 */
	private boolean WasAnimatedBefore = false;
	/**
	 * Each entry ties a dummy node to a joint by JointIdx; NodeIDToLink is resolved into Node
	 * after deserialization.
	 */
	public ArrayList<SAnimatedDummySceneNodeChild> AnimatedDummySceneNodes;
	
	/**
	 * Time of the last frame rebuild, 0 until the first one; used to limit rebuilds to every 100
	 * ms in low precision mode.
	 */
	private int LastLODSkinnedAnimationTime = 0;
	
	private boolean CurrentlyBlendingAnimation;
	/**
	 * Joint pose captured when the current blend began, indexed like the skinned mesh's AllJoints.
	 */
	private ArrayList<SStoredJointData> JointStatesBeforeBlendingBegin;
	private int BeginBlendTime;
	
	public FlaceAnimatedMeshSceneNode()
	{
		Materials = new ArrayList<Material>();
		FramesPerSecond = 0.25f;
		BeginFrameTime = FlaceTimer.getTime();
		
		BlendTimeMs = 250;
		AnimationBlendingEnabled = true;
		
		CurrentlyBlendingAnimation = false;
		JointStatesBeforeBlendingBegin = new ArrayList<SStoredJointData>();
		BeginBlendTime = 0;
		
		AnimatedDummySceneNodes = new ArrayList<SAnimatedDummySceneNodeChild>();
	}
	
	@Override
	public Box3dF getBoundingBox() 
	{
		return Box;
	}
	
	@Override
	public void OnRegisterSceneNode(SceneManager sceneManager) 
	{
		if (Visible) 
		{
			// With both opaque and transparent materials the node registers for both passes, and
			// render then draws only the buffers matching the current pass; with no materials it
			// is not registered for drawing, though super still registers its children.
			boolean hasTransparent = false;
			boolean hasOpaque = false;
			if (Materials != null)
			{
				for (int i=0; i<Materials.size(); ++i)
				{
					if (Materials.get(i).isTransparent())
						hasTransparent = true;
					else
						hasOpaque = true;
				}
			}
			
			if (hasTransparent)
				sceneManager.registerNodeForRendering(this, SceneManager.REGISTER_MODE_TRANSPARENT);
			if (hasOpaque)
				sceneManager.registerNodeForRendering(this, SceneManager.REGISTER_MODE_DEFAULT);

			super.OnRegisterSceneNode(sceneManager);
		}
	}
	
	@Override
	public int getMaterialCount() 
	{
		if (Materials!=null)
			return Materials.size();
		return 0;
	}

	@Override
	public Material getMaterial(int index) 
	{
		if (Materials!=null)
		{
			// An index one past the end grows the list with a new default Material, but only when
			// the mesh has AnimatedMeshesToLink and the index is below 256; with 3 materials,
			// index 3 adds a fourth and index 4 returns null.
			if (index>=0 && index<Materials.size())
				return Materials.get(index);
			else if (Mesh != null)
				if (Mesh.AnimatedMeshesToLink != null)
					if (index >= 0 && (Materials.size() == index) && index<256)
					{
						Material m = new Material();
						Materials.add(m);
						return m;
					}
		}
		
		return null;
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	public SceneNode createClone(SceneNode parent, int oldNodeId, int newNodeId) 
	{
		FlaceAnimatedMeshSceneNode clone = new FlaceAnimatedMeshSceneNode();

		cloneMembers (clone, parent, oldNodeId, newNodeId);
		
		// The mesh is shared with the clone, while materials and the box are cloned.
		clone.Mesh = Mesh;
		
		for (int i=0; i<Materials.size(); ++i)
			clone.Materials.add(Materials.get(i).clone());
		
		if (Box != null)
			clone.Box = Box.clone();
		
		clone.Selector = this.Selector;
		
		clone.LastLODSkinnedAnimationTime = this.LastLODSkinnedAnimationTime;
		
		clone.FramesPerSecond = this.FramesPerSecond;
		clone.BeginFrameTime = this.BeginFrameTime;
		
		clone.StartFrame = StartFrame;
		clone.EndFrame = EndFrame;
		clone.Looping = Looping;
		clone.CurrentFrameNr = CurrentFrameNr;
		
		clone.BlendTimeMs = BlendTimeMs;
		clone.AnimationBlendingEnabled = AnimationBlendingEnabled;
		
		
		// Blending state is reset, so the clone starts without a pending blend.
		clone.CurrentlyBlendingAnimation = false;
		clone.JointStatesBeforeBlendingBegin = new ArrayList<SStoredJointData>();
		clone.BeginBlendTime = 0;
		
		// Attachment entries are new objects, but each still refers to the same dummy node until
		// replaceAllReferencedNodes reassigns it.
		for (int i=0; i<AnimatedDummySceneNodes.size(); ++i)
		{
			SAnimatedDummySceneNodeChild c = new SAnimatedDummySceneNodeChild();
			
			c.Node = AnimatedDummySceneNodes.get(i).Node;
			c.JointIdx = AnimatedDummySceneNodes.get(i).JointIdx;
			c.NodeIDToLink = AnimatedDummySceneNodes.get(i).NodeIDToLink;
			
			clone.AnimatedDummySceneNodes.add(c);
		}
		
		return clone;
	}
	
	public void setAnimationSpeed (float _FramesPerSecond)
	{
		FramesPerSecond = _FramesPerSecond;
	}
	
	public void setLoopMode (boolean playAnimationLooped)
	{
		Looping = playAnimationLooped;
	}
	
	public boolean setFrameLoop (int start, int end)
	{
		if (Mesh == null)
			return false;
		
		final int MaxFrameNr = Mesh.getFrameCount() - 1;
		final int oldStart = StartFrame;
		final int oldEnd = EndFrame;

		// Reversed arguments are swapped, then both are clamped into 0..frameCount-1 with EndFrame
		// never below StartFrame; with 10 frames, (12, 3) gives 3..9.
		if (end < start)
		{
			StartFrame = Core.clamp(end, 0, MaxFrameNr);
			EndFrame = Core.clamp(start, StartFrame, MaxFrameNr);
		}
		else
		{
			StartFrame = Core.clamp(start, 0, MaxFrameNr);
			EndFrame = Core.clamp(end, StartFrame, MaxFrameNr);
		}
		
		// Jumping to StartFrame only when the range changed keeps a repeated call with the same
		// range from restarting playback.
		if (oldStart != StartFrame || oldEnd != EndFrame)
			setCurrentFrame(StartFrame);

		return true;
	}

	public void setCurrentFrame (float frame)
	{
		final float oldFrame = CurrentFrameNr;
		
		// if you pass an out of range value, we just clamp it
		CurrentFrameNr = Core.clamp ( frame, StartFrame, EndFrame );
		
		// Back-dates BeginFrameTime so buildFrameNr yields the chosen frame right now: with
		// StartFrame 0, frame 10 and speed 0.25 the offset is 40 ms, and 40 * 0.25 gives 10 again.
		BeginFrameTime = FlaceTimer.getTime() - (int)Math.floor((CurrentFrameNr - StartFrame) / FramesPerSecond);
		
		// oldFrame is the pose that the blend starts from.
		if (AnimationBlendingEnabled && BlendTimeMs != 0)
			startAnimationBlending (oldFrame);
	}
	
	public void setMesh (AnimatedMesh mesh)
	{
		if (mesh == null)
			return;

		Mesh = mesh;
		Box = Mesh.getBoundingBox();
		
		// Passing the frame count as the end relies on clamping, so a 10-frame mesh plays 0..9.
		setFrameLoop ( 0, Mesh.getFrameCount() );
	}
	
	public float buildFrameNr (int timeMs)
	{
		float frame=0.f;

		// A one-frame range or zero speed returns StartFrame, which also keeps the loop branch
		// from dividing by a zero speed.
		if (StartFrame==EndFrame)
		{
			return StartFrame; //Support for non animated meshes
		}
		else
		{
			if (FramesPerSecond==0.f)
				return StartFrame;
		}

		if ( Looping)
		{
			// play animation looped
			// (important note: abs(framesPerSecond) can be less than 1, but because our time is always a bit longer than
			// the last time, the animation will stop if there's no notable change)

			int n = (int)Math.abs( ( EndFrame - StartFrame ) / FramesPerSecond );
			// n is the cycle length in ms, and elapsed time is wrapped modulo n: range 0..20 at
			// 0.25 gives n = 80, so 100 ms elapsed maps to 20 ms and frame 5. A frame that moved
			// against the play direction means the cycle wrapped, which starts a blend from the
			// last frame.
			if ( FramesPerSecond > 0.f )
			{
				frame = StartFrame + ( timeMs - BeginFrameTime ) % n * FramesPerSecond;
				
				// check if we started a new cycle (untested atm. could be that we have to adjust the before value)
				if(frame < CurrentFrameNr)
					if( AnimationBlendingEnabled)
						startAnimationBlending (CurrentFrameNr); // we used the old frame as the new "before" frame (this is the most logical start for that; might not always be the best fit)
			}
			else
			{
				frame = EndFrame - (timeMs - BeginFrameTime) % n * -FramesPerSecond;
				
				// check if we started a new cycle (untested atm. could be that we have to adjust the before value)
				if(frame > CurrentFrameNr)
					if(AnimationBlendingEnabled)
						startAnimationBlending (CurrentFrameNr); // we used the old frame as the new "before" frame (this is the most logical start for that; might not always be the best fit)
			}
		}
		else
		{
			// play animation non looped

			if ( FramesPerSecond > 0.f ) // forwards...
			{
				// Without looping, playback holds the end frame (or the start frame going
				// backwards) once it is passed.
				frame = StartFrame + ( timeMs - BeginFrameTime ) * FramesPerSecond;

				if ( frame > EndFrame)
					frame = EndFrame;
			}
			else // backwards...
			{
				frame = EndFrame - ( timeMs - BeginFrameTime ) * -FramesPerSecond;

				if ( frame < StartFrame)
					frame = StartFrame;
			}
		}

		return frame;
	}

	public float getFrameNr() 
	{
		return CurrentFrameNr;
	}
	
	private boolean hasDynamicLightedMaterials()
	{
		for (int i=0; i<Materials.size(); ++i)
			if (Materials.get(i).Lighting)
				return true;
		
		return false;
	}
	
	public void calculateMeshForCurrentFrame()
	{
		SkinnedMesh m = (Mesh instanceof SkinnedMesh ? (SkinnedMesh) Mesh : null);
		if (m == null)
			return;
		
		boolean jointsAnimated = animateJointsWithCurrentBlendingSettings (getFrameNr());

		if (jointsAnimated || m.skinDoesNotMatchJointPositions)
		{
			m.skinMesh(hasDynamicLightedMaterials());
			m.updateBoundingBox();
		}
		
		Box = m.getBoundingBox().clone();
	}

	@Override
	public boolean OnAnimate(SceneManager sceneManager, int timeMs) 
	{	
		// The 100 ms throttle uses this clock, while the frame itself is built from the timeMs
		// argument.
		int newAnimationTime = FlaceTimer.getCurrentTimeMs();
		boolean timeHasChanged;

		// with low precision animation, the frame is only updated every 100 ms
		if (Config.Runtime_LowPrecisionSkinnedAnimation && 
				LastLODSkinnedAnimationTime != 0 && 
				newAnimationTime - LastLODSkinnedAnimationTime <= 100)
		{
			timeHasChanged = false;
		}
		else
		{
			float newFrame = buildFrameNr (timeMs);
			
			// Combined with the children's result below, this tells the caller whether anything
			// moved.
			timeHasChanged = (CurrentFrameNr != newFrame);
			CurrentFrameNr = newFrame;
			
			LastLODSkinnedAnimationTime = newAnimationTime;
		}
		
		boolean r = super.OnAnimate(sceneManager, timeMs) || timeHasChanged;
		
		// Attached dummy nodes are repositioned after the children have animated.
		if (AnimatedDummySceneNodes.size()!=0)
			updatePositionsOfAttachedNodes();

		return r;
	}

	// render
	@Override
	public void render(com.zenrotec.coppercubeplayer.Renderer renderer) 
	{
		if (TheSceneManager != null)
		{
			// Nodes whose transformed box lies outside the current camera frustum return before
			// skinning or drawing.
			ViewFrustrum frustrum = TheSceneManager.getCurrentCameraFrustrum();
			if (frustrum != null && !frustrum.isBoxInside(getTransformedBoundingBox()))
				return;
		}
		
		Matrix4 mat = AbsoluteTransformation;
		renderer.setWorld(mat);
		
		SkinnedMesh m = (Mesh instanceof SkinnedMesh ? (SkinnedMesh) Mesh : null);
		if (m == null)
			return;
		
		// Static meshes skip re-skinning on every frame.
		boolean isStatic = m.isStatic();
		if (!isStatic)
			calculateMeshForCurrentFrame();
		
		if (m.LocalBuffers != null)
			for (int buf = 0; buf < m.LocalBuffers.length; ++buf)
			{
				MeshBuffer mb = m.LocalBuffers[buf];
				// Each buffer takes the node's material with the same index; buffers past the end
				// of the list keep their own material.
				if (buf < Materials.size())
					mb.Mat = Materials.get(buf);
				
				if (TheSceneManager != null)
					if ((mb.Mat.isTransparent()) == (TheSceneManager.getCurrentRenderMode() == SceneManager.RENDER_MODE_TRANSPARENT))
					{
						// if the meshBuffer is transformed individually set its transformation properly. This is already done in the skinning.
						if (mb.Transformation != null)
							renderer.setWorld(AbsoluteTransformation.multiply(mb.Transformation));
						
						if (!WasAnimatedBefore || !isStatic || !WasAnimatedBefore) // prevents update with static meshes which were already updated before this frame.
							mb.update(true, false);
						renderer.setMaterial(mb.Mat, true);
						renderer.drawMeshBuffer(mb, true);
						
						// reset transformation
						if (mb.Transformation != null)
							renderer.setWorld(AbsoluteTransformation);
					}
			}
		
		// From the first draw on, startAnimationBlending is allowed to capture poses.
		WasAnimatedBefore = true;
	}

	
	/**
	 * Only grows the snapshot list, filling new entries with a neutral pose (zero position, unit
	 * scale, default rotation); it never shrinks, so entries beyond a smaller mesh's joint count
	 * stay unused.
	 */
	private void ensureJointCopyArrayHasCorrectSize(ArrayList<SkinnedMeshJoint> allJoints)
	{
		int size = allJoints.size();
		
		if (size > JointStatesBeforeBlendingBegin.size())
		{
			while (JointStatesBeforeBlendingBegin.size() < size)
			{
				SStoredJointData data = new SStoredJointData();
				
				data.Animatedposition = new Vect3dF(0,0,0);
				data.Animatedscale = new Vect3dF(1,1,1);
				data.Animatedrotation = new Quaternion();
				
				JointStatesBeforeBlendingBegin.add(data);
			}
		}
	}

	private void startAnimationBlending (float frameBeforeSetCurrentFrame)
	{
		if (!WasAnimatedBefore)
			return;
		
		SkinnedMesh m = (Mesh instanceof SkinnedMesh ? (SkinnedMesh) Mesh : null);
		if (m == null)
			return;

		// Poses the joints at the old frame, including any blend still running, so the snapshot
		// below holds that pose.
		animateJointsWithCurrentBlendingSettings (frameBeforeSetCurrentFrame);

		BeginBlendTime = FlaceTimer.getTime();
		CurrentlyBlendingAnimation = true;

		ensureJointCopyArrayHasCorrectSize(m.AllJoints);
		
		// store the joint states at the beginning of the blend
		for (int j=0; j<m.AllJoints.size(); ++j)
		{
			SStoredJointData data = JointStatesBeforeBlendingBegin.get(j);
			SkinnedMeshJoint joint = m.AllJoints.get(j);
			
			data.Animatedposition = joint.Animatedposition.clone();
			data.Animatedscale = joint.Animatedscale.clone();
			data.Animatedrotation = joint.Animatedrotation.clone();
		}
		
	}
	
	public boolean animateJointsWithCurrentBlendingSettings(float frame) 
	{
		SkinnedMesh m = (Mesh instanceof SkinnedMesh ? (SkinnedMesh) Mesh : null);
		if (m == null)
			return false;

		float blend = 1;
		
		if (CurrentlyBlendingAnimation)
		{
			int blendTime = FlaceTimer.getTime() - BeginBlendTime;
			
			if (blendTime <= BlendTimeMs)
			{
				// The weight is the elapsed fraction of the blend, so 100 ms into a 250 ms blend
				// gives 0.4. Joints are first reset to the snapshot so that m.animateMesh starts
				// from the pose before the change. Once the time passes BlendTimeMs, the flag is
				// cleared and the weight stays 1.
				blend = (float)blendTime / BlendTimeMs;
				
				ensureJointCopyArrayHasCorrectSize(m.AllJoints);
				
				for (int i=0; i<m.AllJoints.size(); ++i)
				{
					SStoredJointData data = JointStatesBeforeBlendingBegin.get(i);
					SkinnedMeshJoint joint = m.AllJoints.get(i);

					joint.Animatedposition = data.Animatedposition.clone();
					joint.Animatedscale = data.Animatedscale.clone();
					joint.Animatedrotation = data.Animatedrotation.clone();
				}
			}
			else
			{
				CurrentlyBlendingAnimation = false;
			}
		}
		
		return m.animateMesh(frame, blend);
	}
	
	@Override
	public String getTypeAsString() 
	{
		return "animatedmesh";
	}
	
	@Override
	public void onDeserializedWithChildren()
	{
		if (TheSceneManager == null)
			return;
		
		for (int i=0; i<AnimatedDummySceneNodes.size(); ++i)
		{
			int nodeId = AnimatedDummySceneNodes.get(i).NodeIDToLink;
			
			// An id of -1 means the entry links to no node.
			SceneNode node = nodeId != -1 ? TheSceneManager.getSceneNodeFromIdImpl(this, nodeId) : null;
			
			if (node == null || !(node instanceof FlaceDummyTransformationSceneNode))
			{
				// Entries that resolve to nothing, or to a node that is not a dummy transformation
				// node, are dropped; i is stepped back because remove shifts the later entries
				// down.
				AnimatedDummySceneNodes.remove(i);
				--i;
				
				continue;
			}
			
			AnimatedDummySceneNodes.get(i).Node = (FlaceDummyTransformationSceneNode)node;
		}
	}
	
	public void updatePositionsOfAttachedNodes()
	{
		SkinnedMesh m = (Mesh instanceof SkinnedMesh ? (SkinnedMesh) Mesh : null);
		if (m == null || m.isStatic())
			return;
		
		// Joints are animated and their global matrices rebuilt here, so attached nodes follow the
		// current frame even when render returned early for a culled node.
		animateJointsWithCurrentBlendingSettings (getFrameNr());

		m.buildAll_GlobalAnimatedMatrices(null, null);

		ArrayList<SkinnedMeshJoint> AllJoints = m.AllJoints;
		
		for (int i=0; i<AnimatedDummySceneNodes.size(); ++i)
		{
			SAnimatedDummySceneNodeChild node = AnimatedDummySceneNodes.get(i);
			
			// Entries with an out-of-range joint index or no linked node are skipped.
			if (node.JointIdx < 0 || node.JointIdx>=AllJoints.size() || node.Node == null)
				continue;
			
			SkinnedMeshJoint joint = AllJoints.get(node.JointIdx);
			if (joint != null)
				node.Node.RelativeTransformationMatrix = joint.GlobalAnimatedMatrix.clone();
		}
	}
	
	@Override
	public void replaceAllReferencedNodes(SceneNode oldNode, SceneNode newNode)
	{
		// References to oldNode move to newNode only when it is a dummy transformation node;
		// otherwise they become null, which updatePositionsOfAttachedNodes then skips.
		for (int i=0; i<AnimatedDummySceneNodes.size(); ++i)
			if (AnimatedDummySceneNodes.get(i).Node == oldNode)
				if (newNode != null && newNode instanceof FlaceDummyTransformationSceneNode)
					AnimatedDummySceneNodes.get(i).Node = (FlaceDummyTransformationSceneNode)newNode;
				else
					AnimatedDummySceneNodes.get(i).Node = null;
		
	}
}
