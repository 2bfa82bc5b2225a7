/*
 * Simulates and draws a billboard particle system. While the node is visible, each OnAnimate runs
 * doParticleSystem: emit spawns world-space particles at a rate drawn between the per-second
 * bounds, and affect adjusts color, velocity and size. Expired particles are then dropped, the
 * rest are moved, and the bounding box is rebuilt in local space. OnRegisterSceneNode picks the
 * transparent or solid pass from the material. render rebuilds one camera-facing quad per particle
 * in the shared Buffer and draws it with an identity world matrix.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/*
 * ISceneNode for a particle system. It emits a series of particles. 
 * Set to Visible = false to stop and pause the particle emitting.
 */ 

public class FlaceParticleSystemSceneNode extends SceneNode {
	
	
	/// area in which new particles are placed
	public Vect3dF EmittArea;
	/// direction and speed of particle emission
	public Vect3dF Direction;
	/**
	 * Half-range in degrees of the random rotation applied in each of three planes to a new
	 * particle's velocity; zero keeps the rotated Direction as is.
	 */
	public int MaxAngleDegrees;
	/**
	 * Lifetime bounds in the time units passed to OnAnimate; each particle ends at its spawn time
	 * plus a random value in this range.
	 */
	public int MinLifeTime;
	public int MaxLifeTime;
	/**
	 * Cap on live particles; emit trims each batch so it never adds beyond this count.
	 */
	public int MaxParticles;
	/**
	 * Packed colors; each new particle gets a random interpolation between the two.
	 */
	public int MinStartColor;
	public int MaxStartColor;
	/**
	 * Start size bounds; X and Y share one random weight and are then multiplied by the node's X
	 * scale.
	 */
	public float MinStartSizeX;
	public float MinStartSizeY;
	public float MaxStartSizeX;
	public float MaxStartSizeY;
	/// particle emitting rate
	public int MinParticlesPerSecond;
	/**
	 * Emission rate bounds; each emit call picks one rate uniformly between them.
	 */
	public int MaxParticlesPerSecond;
	/// whether particles change color or disappear in this time gradually before
	/// they disappear
	public boolean FadeOutAffector;
	/**
	 * Within this much time before endTime, a particle's color is blended between startColor and
	 * FadeTargetColor.
	 */
	public int FadeOutTime;
	public int FadeTargetColor;
	
	public boolean GravityAffector;
	public Vect3dF Gravity;
	/**
	 * Time over which a particle's velocity moves from its start velocity toward the scaled
	 * Gravity.
	 */
	public int GravityAffectingTime;
	
	public boolean ScaleAffector;
	/**
	 * Size added over a full lifetime, in proportion to the elapsed fraction and the node's X
	 * scale.
	 */
	public float ScaleToX;
	public float ScaleToY;
	 
	/**
	 * Time accumulated since the last spawned batch; reset to zero whenever a batch is spawned.
	 */
	private int TimeSinceLastEmitting;
	/**
	 * Time of the previous doParticleSystem call; zero means there has been no call yet.
	 */
	private int LastEmitTime = 0;

	
	/**
	 * Holds the quad geometry rebuilt by render, the particle material, and the bounding box kept
	 * up to date by doParticleSystem.
	 */
	private MeshBuffer Buffer;
	
	/**
	 * Live particles in world space, newest first, because emit inserts at index 0.
	 */
	public ArrayList<Particle> Particles;	
	
	public FlaceParticleSystemSceneNode()
	{
		Buffer = new MeshBuffer();
		// Created here so that getBoundingBox and doParticleSystem have a box before the first
		// frame.
		Buffer.Box = new Box3dF();
		
		Particles = new ArrayList<Particle>();
	}	
	
	public Box3dF getBoundingBox() 
	{
		return Buffer.Box;
	}
	
	public SceneNode createClone(SceneNode parent, int oldNodeId, int newNodeId) 
	{
		FlaceParticleSystemSceneNode newSceneNode = new FlaceParticleSystemSceneNode();

		cloneMembers(newSceneNode, parent, oldNodeId, newNodeId);
		
		if (Buffer.Box != null) newSceneNode.Buffer.Box = Buffer.Box.clone();
		
		// Direction, EmittArea and Buffer.Mat are dereferenced, so they must be set on the source;
		// Gravity is shared by reference, and particles and timing state are not copied, so the
		// clone starts empty.
		newSceneNode.Direction = Direction.clone();
		newSceneNode.MaxAngleDegrees = MaxAngleDegrees;
		
		newSceneNode.EmittArea = EmittArea.clone();
		newSceneNode.MinLifeTime = MinLifeTime;
		newSceneNode.MaxLifeTime = MaxLifeTime;
		newSceneNode.MaxParticles = MaxParticles;
		newSceneNode.MinParticlesPerSecond = MinParticlesPerSecond;
		newSceneNode.MaxParticlesPerSecond = MaxParticlesPerSecond;
		newSceneNode.MinStartColor = MinStartColor;
		newSceneNode.MaxStartColor = MaxStartColor;
		newSceneNode.MinStartSizeX = MinStartSizeX;
		newSceneNode.MinStartSizeY = MinStartSizeY;
		newSceneNode.MaxStartSizeX = MaxStartSizeX;
		newSceneNode.MaxStartSizeY = MaxStartSizeY;
		
		newSceneNode.FadeOutAffector = FadeOutAffector;
		newSceneNode.FadeOutTime = FadeOutTime;
		newSceneNode.FadeTargetColor = FadeTargetColor;
		
		newSceneNode.GravityAffector = GravityAffector;
		newSceneNode.GravityAffectingTime = GravityAffectingTime;
		newSceneNode.Gravity = Gravity;
		
		newSceneNode.ScaleAffector = ScaleAffector;
		newSceneNode.ScaleToX = ScaleToX;
		newSceneNode.ScaleToY = ScaleToY;
		
		newSceneNode.Buffer.Mat = Buffer.Mat.clone();
		
		return newSceneNode;
	}
	
	/**
	 * super.OnAnimate is evaluated first in the return expression, so it runs even when the
	 * particles changed.
	 */
	public boolean OnAnimate(SceneManager manager, int timeMs) 
	{
		// animate particle system
		boolean particlesChanged = false;
		if (Visible)
			particlesChanged = doParticleSystem(timeMs);
		
		return super.OnAnimate(manager, timeMs) || particlesChanged;
	}	
	
	/**
	 * An empty particle list registers nothing for this node, yet a visible node still registers
	 * its children.
	 */
	public void OnRegisterSceneNode(SceneManager manager) 
	{
		if (Visible)
		{
			// register for the transparent or solid pass depending on the material
			if (Particles.size() != 0)
				manager.registerNodeForRendering(this, Buffer.Mat.isTransparent() ?
						SceneManager.REGISTER_MODE_TRANSPARENT : SceneManager.REGISTER_MODE_DEFAULT);
			
			super.OnRegisterSceneNode(manager);
		}
	}
	
	public void render(Renderer renderer) 
	{
		// make sure we have an active camera
		if (TheSceneManager.getActiveCamera() == null)
			return;
		
		// Grows the vertex and index arrays before four vertices per particle are written below.
		reallocateBuffers();
		
		//  billboard oriented and sized "current" view matrix
		Matrix4 viewMatrix = renderer.getView();
		// View direction taken from the view matrix, shared as the normal of every billboard
		// vertex.
		Vect3dF view = new Vect3dF(-viewMatrix.m02, -viewMatrix.m06, -viewMatrix.m10);
		
		Vect3dF horizontal;
		Vect3dF vertical;
		
		int idx = 0;
	
		// construct particle system transformation
		for (int i=0; i<Particles.size(); ++i)
		{
			Particle curr = Particles.get(i);
			
			// Keeps the particle alpha and divides each RGB channel by four, e.g. red 200 becomes
			// 50.
			int c = ColorTool.getClr(ColorTool.getAlpha(curr.color), (int)(ColorTool.getRed(curr.color)/4.0), (int)(ColorTool.getGreen(curr.color)/4.0), (int)(ColorTool.getBlue(curr.color)/4.0));
			
			// billboard axes scaled by the particle size
			float halfSizeX = curr.sizeX * 0.5f;
			// The camera's horizontal axis from the view matrix, scaled by half the particle width
			// so the quad spans sizeX.
			horizontal = new Vect3dF(viewMatrix.m00 * halfSizeX, viewMatrix.m04 * halfSizeX, viewMatrix.m08 * halfSizeX);
			
			float halfSizeY = curr.sizeY * -0.5f;
			// Vertical axis from the view matrix, scaled by minus half the particle height.
			vertical = new Vect3dF(viewMatrix.m01 * halfSizeY, viewMatrix.m05 * halfSizeY, viewMatrix.m09 * halfSizeY);
			
			// The corner order must match the texture coordinates set in reallocateBuffers: (0,0),
			// (0,1), (1,1), (1,0).
			Buffer.Vertices[idx].Pos = curr.pos.add(horizontal).add(vertical);
			Buffer.Vertices[idx].Color = c;
			Buffer.Vertices[idx++].Normal = view;
			
			Buffer.Vertices[idx].Pos = curr.pos.add(horizontal).substract(vertical);
			Buffer.Vertices[idx].Color = c;
			Buffer.Vertices[idx++].Normal = view;
			
			Buffer.Vertices[idx].Pos = curr.pos.substract(horizontal).substract(vertical);
			Buffer.Vertices[idx].Color = c;
			Buffer.Vertices[idx++].Normal = view;
			
			Buffer.Vertices[idx].Pos = curr.pos.substract(horizontal).add(vertical);
			Buffer.Vertices[idx].Color = c;
			Buffer.Vertices[idx++].Normal = view;
		}
		
		// Identity world matrix, because particle positions are already in world space.
		renderer.setWorld(new Matrix4(true));
		
		Buffer.update(false, true);

		renderer.setMaterial(Buffer.Mat, true);
		// Draws only the first Particles.size()*6 indices, because the arrays may still be larger
		// from an earlier frame with more particles.
		renderer.drawLimitedMeshBuffer(Buffer, Particles.size() * 6, true);
	}
	
	/**
	 * Every index returns the single buffer material.
	 */
	public Material getMaterial(int i)
	{
		return Buffer.Mat;
	}
	
	public String getTypeAsString()
	{
		return "particlesystem";
	}
	
    public int getMaterialCount()
    {
    	return 1;
    }
  
	
	private boolean doParticleSystem(int now) 
	{
		// the first call only stores the time
		if (LastEmitTime == 0) 
		{ 			
			// If now is itself zero, the next call is again treated as the first.
			LastEmitTime = now;
			return false; 
		}		
		
		// Elapsed time since the previous call, e.g. calls at 1000 and 1016 give 16.
		int timeDiff = now - LastEmitTime;
		LastEmitTime = now;
		
		// if visible, emit and affect particles
		if (Visible)
		{
			boolean is_emitted = emit(now, timeDiff);
			boolean is_any_particle_affected = affect(now, timeDiff);
	
			// while there are particles the system always counts as changed
			boolean changed = true;
			// With no particles left, the system counts as changed only if emit or affect did
			// work.
			if (Particles.size() == 0)
				changed = is_any_particle_affected || is_emitted;

			// The box restarts at the node's world position and then grows to cover every
			// surviving particle.
			Buffer.Box.resetByVector(AbsoluteTransformation.getTranslation());
			
			// move particles
			int currIdx = 0;
			Particle curr;
			while(currIdx < Particles.size())
			{
				curr = Particles.get(currIdx);
				
				// Expired particles are removed in place, and the index advances only for kept
				// ones, so no element is skipped.
				if (now > curr.endTime)
					Particles.remove(currIdx);
				else {
					// Moves the particle by velocity times elapsed time, e.g. vector (0, 0.01, 0)
					// over 100 units of time moves it 1 up.
					curr.pos.addToThis(curr.vector.multiplyWithScal(timeDiff));
												
					Buffer.Box.addInternalPointByVector(curr.pos);					
					currIdx++;
					}
			}
			
			// enlarge the bounding box by half the maximum start size
			double extend = MaxStartSizeX*0.5;
	
			// Pads all six faces by half the largest start width, e.g. MaxStartSizeX 4 adds 2.
			Buffer.Box.MaxEdge.X += extend;
			Buffer.Box.MaxEdge.Y += extend;
			Buffer.Box.MaxEdge.Z += extend;
			Buffer.Box.MinEdge.X -= extend;
			Buffer.Box.MinEdge.Y -= extend;
			Buffer.Box.MinEdge.Z -= extend;
			
			// Converts the world-space box back into the node's local space through the inverse
			// absolute transformation.
			Matrix4 invAbs = new Matrix4(false);
			AbsoluteTransformation.getInverse(invAbs);
			invAbs.transformBoxEx(Buffer.Box);
		
			return changed;
		}
		else
		{
			return false;
		}
	}
	
	private boolean emit(int now, int timeDiff) 
	{
		// calculate number of new particles to spawn
		
		int minPart = MinParticlesPerSecond;
		int maxPart = MaxParticlesPerSecond;
	
		// rare case of having the same amount of particles spawning each second

		float everyWhatMillisecond;
		// Turns a rate between min and max into an interval, e.g. 20 per second gives 50; with
		// both rates zero the interval is infinite and nothing spawns.
		float offset = maxPart - minPart;	
		
		if ( offset == 0.0f )
		{
			everyWhatMillisecond = 1000.0f / minPart;
		}
		else
		{
			everyWhatMillisecond = minPart + (float)(Math.random() * offset);
			everyWhatMillisecond = 1000.0f / everyWhatMillisecond;
		}

		int istart = Particles.size();

		TimeSinceLastEmitting += timeDiff;
		
		// if time since last emitting is big enough, we need to emitt new particles
		
		if ( ! (TimeSinceLastEmitting > everyWhatMillisecond ) )
			return false;

		// divide time since last update by every what millisecond particle should be emitted
		// to get number of particles to spawn 
		int toEmitt = (int)((TimeSinceLastEmitting / everyWhatMillisecond) + 0.5f);
		// toEmitt rounds to nearest, e.g. 130 at a 50 interval gives 2.6 + 0.5, so 3; the leftover
		// time is dropped by this reset.
		TimeSinceLastEmitting = 0;

		//do not add to much particles, clamp down at the maximum
		int newSize = istart + toEmitt;

		// Trims the batch at the cap, e.g. 98 live, a cap of 100 and 3 requested gives 2.
		if ( newSize > MaxParticles) 
		{
			toEmitt -= ( newSize - MaxParticles );
		}
		
		// A list already at or above the cap yields zero or less, so nothing spawns.
		if (toEmitt <= 0)
			return false;
			

		// get particle speed with original particle system direction and speed copied
		// from it and transform it corectly and with minimal affection of scaling and rotation
		Vect3dF speed = Direction.clone();
		
		// Direction is turned by the node's world transformation, so emission follows the node's
		// orientation.
		AbsoluteTransformation.rotateVect(speed);
		
		// Only the X scale sizes particles.
		float scale = AbsoluteTransformation.getScale().X;

		// construct new particles specified number of times
		
		// check if emitting area is all zero
		boolean allZero = EmittArea.equalsZero();
		
		Particle particle;
		
		int iend = istart + toEmitt;
				
		for (int i=istart; i<iend; ++i)
		{
			particle = new Particle();
			
			// choose position
			particle.pos = new Vect3dF(0,0,0);

			// Each nonzero extent places the particle uniformly within plus or minus half that
			// extent around the node origin, e.g. X extent 4 gives -2 to 2.
			if (!allZero) {					
				if (EmittArea.X!=0.0f)
					particle.pos.X = (float) Math.random() * EmittArea.X - EmittArea.X * 0.5f;	
				if (EmittArea.Y!=0.0f)
					particle.pos.Y = (float) Math.random() * EmittArea.Y - EmittArea.Y * 0.5f;
				if (EmittArea.Z!=0.0f)
					particle.pos.Z = (float) Math.random() * EmittArea.Z - EmittArea.Z * 0.5f;
			}

			particle.startTime = now;
			particle.vector = speed.clone();

			// Each of the three plane rotations uses its own random angle in [-MaxAngleDegrees,
			// MaxAngleDegrees].
			if (MaxAngleDegrees != 0.0f)
			{
				Vect3dF tgt = speed.clone();

				tgt.rotateXYBy((float)(Math.random() * MaxAngleDegrees * 2.0) - MaxAngleDegrees);
				tgt.rotateYZBy((float)(Math.random() * MaxAngleDegrees * 2.0) - MaxAngleDegrees);
				tgt.rotateXZBy((float)(Math.random() * MaxAngleDegrees * 2.0) - MaxAngleDegrees);
	 
				particle.vector = tgt;
			}

			// choose lifetime	
			if ((MaxLifeTime - MinLifeTime) == 0)
				particle.endTime = now + MinLifeTime;
			else
				particle.endTime = (int)(now + MinLifeTime + Math.random() * (MaxLifeTime - MinLifeTime));

			particle.color = ColorTool.getInterpolatedWithAlpha(MinStartColor, MaxStartColor, (float)(Math.random()*100) / 100.0f);
			particle.startColor = particle.color;
			// The unrotated start velocity is kept for the gravity blend in affect.
			particle.startVector = particle.vector.clone();

			if (MinStartSizeX == MaxStartSizeX && MinStartSizeY == MaxStartSizeY)
			{
				particle.startSizeX = MinStartSizeX;
				particle.startSizeY = MinStartSizeY;
			}
			else {
				// genCoord weights the minimum and its complement weights the maximum; both axes
				// use the same weight.
				float genCoord = (float)(Math.random()*100)/100;
				float genCoordInv = 1.0f - genCoord;

				particle.startSizeX = MinStartSizeX * genCoord + MaxStartSizeX * genCoordInv;
				particle.startSizeY = MinStartSizeY * genCoord + MaxStartSizeY * genCoordInv;
			}

			particle.startSizeX *= scale;
			particle.startSizeY *= scale;

			particle.sizeX = particle.startSizeX;
			particle.sizeY = particle.startSizeY;

			// Moves the local emission point into world space, matching render's identity world
			// matrix.
			AbsoluteTransformation.transformVect(particle.pos);
			
			// insert new particle
			Particles.add(0,particle);
		}

		return true;
	}
	
	private boolean affect(int now, int timeDiff) 
	{		
		// With at least one affector on, the result is true even when there are no particles.
		if(!FadeOutAffector && !GravityAffector && !ScaleAffector)
			return false;
		
		int i;
		float f;
		
		if(FadeOutAffector)
		{
			for (i=0; i<Particles.size(); ++i)
			{
				Particle curr = Particles.get(i);
				
				// Only particles inside the fade window are recolored, with weight equal to
				// remaining time over FadeOutTime, e.g. 200 left of 500 gives 0.4.
				if (curr.endTime - now < FadeOutTime)
				{
					f = (float)(curr.endTime - now) / FadeOutTime;
					curr.color = ColorTool.getInterpolatedWithAlpha(curr.startColor, FadeTargetColor, f);
				}
			}
		}
		
		if (GravityAffector)
		{
			Vect3dF gravity = Gravity.multiplyWithVect(AbsoluteTransformation.getScale());
			
			for (i=0; i<Particles.size(); ++i)
			{
				Particle curr = Particles.get(i);

				// Clamped weight that falls from 1 to 0 over GravityAffectingTime since spawn,
				// e.g. 250 of 1000 gives 0.75.
				f = 1.0f - Core.clamp((float)(now - curr.startTime) / GravityAffectingTime, 0.0f, 1.0f);
				curr.vector = curr.startVector.getInterpolated(gravity, f);
				
			}
		}

		if (ScaleAffector)
		{
			float scale;
			float lifeTime;
				
			float scaleX = AbsoluteTransformation.getScale().X;

			for (i=0; i<Particles.size(); ++i)
			{
				Particle curr = Particles.get(i);
				
				lifeTime = curr.endTime-curr.startTime;
				// Elapsed fraction of the lifetime, e.g. 300 into a lifetime of 1000 gives 0.3 of
				// ScaleTo added.
				scale = (now-curr.startTime)/lifeTime;

				curr.sizeX = curr.startSizeX + ScaleToX * scale * scaleX;
				curr.sizeY = curr.startSizeY + ScaleToY * scale * scaleX;
			}
		}
				
		return true;
	}
	
	private void reallocateBuffers()
	{	
		int pSize = Particles.size()*4;
		
		// The vertex array only grows; each group of four gets fixed texture coordinates, while
		// render overwrites positions and colors every frame.
		if (pSize > Buffer.getVertexCount())
		{
			Buffer.Vertices = new S3DVertexUnified[pSize];
			
			for (int i=0; i<pSize; i+=4)
			{
				S3DVertexUnified vertex = S3DVertexUnified.createInitialized();
				vertex.TCoords.set(0,0);

				Buffer.Vertices[i] = vertex;
				
				vertex = S3DVertexUnified.createInitialized();
				vertex.TCoords.set(0,1);
				Buffer.Vertices[i+1] = vertex;
				
				vertex = S3DVertexUnified.createInitialized();
				vertex.TCoords.set(1,1);
				Buffer.Vertices[i+2] = vertex;
				
				vertex = S3DVertexUnified.createInitialized();
				vertex.TCoords.set(1,0);
				Buffer.Vertices[i+3] = vertex;
				
			}
		}
		int iSize = Particles.size()*6;
		// The index array only grows; quad k uses triangles (0,2,1) and (0,3,2) offset by 4k, e.g.
		// the second quad gives 4,6,5,4,7,6.
		if (Buffer.Indices == null || iSize > Buffer.Indices.length)
		{
			Buffer.Indices = new int[iSize];
			
			int level = 0;
			
			for (int i=0; i<iSize; i+=6)
			{
				Buffer.Indices[i+0] = level + 0;
				Buffer.Indices[i+1] = level + 2;
				Buffer.Indices[i+2] = level + 1;
			
				Buffer.Indices[i+3] = level + 0;
				Buffer.Indices[i+4] = level + 3;
				Buffer.Indices[i+5] = level + 2;
				
				level += 4;
			}		
		
		}
		
	}
}
