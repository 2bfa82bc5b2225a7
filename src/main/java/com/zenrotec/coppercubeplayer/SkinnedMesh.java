/*
 * Holds a skeletal mesh: mesh buffers in LocalBuffers, plus a joint tree whose keyframes pose the
 * vertices. After the loader fills the buffers, joints and keys, finalize finds the root joints
 * and records each weighted vertex's static position and normal. It also computes the bind-pose
 * and inverse matrices and the bounding box. Each frame, a caller runs animateMesh to sample the
 * keys into every joint's animated position, scale and rotation and rebuild the local matrices. It
 * then runs skinMesh to chain global matrices down from the roots and rewrite vertex positions as
 * strength-weighted sums.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class SkinnedMesh extends AnimatedMesh {
    /**
     * Mesh buffers in the order they were added; a buffer's index here is what joint
     * AttachedMeshes entries and weight buffer_id refer to.
     */
    public MeshBuffer[] LocalBuffers;
    /**
     * HasAnimation is set by checkForAnimation; PreparedForSkinning makes the static-position
     * capture happen only once.
     */
    private boolean HasAnimation, PreparedForSkinning;
    /**
     * One flag per vertex per buffer, cleared at the start of each skinMesh; a set flag means the
     * vertex already got its first weighted contribution this pass, so later ones add instead of
     * overwrite.
     */
    private boolean[][] Vertices_Moved;
    /**
     * Highest key frame over all joints and channels, found in checkForAnimation; it stays 0
     * without animation.
     */
    private float AnimationFrames = 0;
    /**
     * Modes for getFrameData: constant copies the key at or after the frame, linear blends the two
     * keys around it.
     */
    private static final int EIM_CONSTANT = 0,
            EIM_LINEAR = 1,
            EIM_COUNT = 2;

    public ArrayList<SkinnedMeshJoint> AllJoints = new ArrayList<SkinnedMeshJoint>();
    public ArrayList<SkinnedMeshJoint> RootJoints = new ArrayList<SkinnedMeshJoint>();
    public float DefaultFPS = 0;
    private Box3dF BoundingBox = new Box3dF();
    public Box3dF StaticCollisionBoundingBox = new Box3dF();
    private boolean BoneControlUsed;

    /**
     * This field is assigned only here, so getFrameData interpolates linearly.
     */
    private int InterpolationMode = EIM_LINEAR;
    /**
     * LastAnimatedFrame lets animateMesh skip a repeated frame at full blend; finalize sets both
     * to -1, so a first call with a non-negative frame is not skipped.
     */
    private float LastAnimatedFrame, LastSkinnedFrame;
    public ArrayList<NamedAnimationRange> NamedAnimationRanges = new ArrayList<NamedAnimationRange>();

    /**
     * Set true when animateMesh changes the pose and false by skinMesh, so it tells callers that
     * the vertices lag behind the joints.
     */
    public boolean skinDoesNotMatchJointPositions = true;

    /**
     * Grows the array by one slot per call, copying the old entries, so adding n buffers costs
     * O(n²) copies; the new buffer's index is the old length.
     */
    public void AddMeshBuffer(MeshBuffer buffer) {
        if (LocalBuffers==null)
        {
            LocalBuffers = new MeshBuffer[1];
            LocalBuffers[0] = buffer;
        }
        else
        {
            MeshBuffer[] newBuffers = new MeshBuffer[LocalBuffers.length+1];
            for (int i = 0; i < LocalBuffers.length; i++)
                newBuffers[i] = LocalBuffers[i];
            newBuffers[LocalBuffers.length] = buffer;
            LocalBuffers = newBuffers;
        }
    }

    @Override
    public int getFrameCount() {
        // Rounds down, so a last key at frame 55.7 gives 55.
        return (int) Math.floor(AnimationFrames);
    }

    @Override
    public Box3dF getBoundingBox() {
        return BoundingBox;
    }

    @Override
    public Box3dF getStaticCollisionBoundingBox() {
        return StaticCollisionBoundingBox;
    }

    /**
     * Must run after buffers, joints, keys and weights are loaded and before animateMesh or
     * skinMesh, since those rely on RootJoints, Vertices_Moved and the captured static positions.
     */
    @Override
    public void finalize()
    {
        // -1 marks that no frame has been animated or skinned yet.
        LastAnimatedFrame=-1f;
        LastSkinnedFrame=-1f;

        // Calculate RootJoints (only roots of the skeleton).
        for (int n=0; n<AllJoints.size(); ++n)
        {
            // A joint is a root when no joint lists it among its Children; the search is quadratic
            // in the joint count.
            boolean found=false;
            for (int j=0; j<AllJoints.size(); ++j)
                for (int i=0; i<AllJoints.get(j).Children.size(); ++i)
                    if (AllJoints.get(j).Children.get(i)==AllJoints.get(n))
                    {
                        found=true;
                        // Setting j to the size ends the outer loop too, once the break leaves the
                        // inner one.
                        j=AllJoints.size();
                        break;
                    }

            if (!found)
                RootJoints.add(AllJoints.get(n));
        }

        // Create ArraysMovedList
        {
            // LocalBuffers.length is read without a null test, so at least one AddMeshBuffer call
            // must come before finalize.
            Vertices_Moved= new boolean[LocalBuffers.length][];
            for (int i=0; i<LocalBuffers.length; ++i)
            {
                int vcount=LocalBuffers[i].getVertexCount();
                boolean[] r = new boolean[vcount];
                Vertices_Moved[i]=r;
                for (int j=0; j<vcount; ++j)
                {
                    r[j]=false;
                }
            }
        }

        // Check for animation.
        checkForAnimation();

        // With both arguments null this walks every root, so it must follow the root search above,
        // which fills RootJoints.
        CalculateGlobalMatrices(null,null);

        for (int i=0; i<AllJoints.size(); ++i)
        {
            SkinnedMeshJoint joint=AllJoints.get(i);
            for (int j=0; j<joint.AttachedMeshes.size(); ++j)
            {
                // Each buffer attached to a joint takes that joint's bind-pose global matrix as
                // its Transformation, which the box loop below applies.
                LocalBuffers[joint.AttachedMeshes.get(j)].Transformation=joint.GlobalAnimatedMatrix.clone();
            }
        }

        // Create BoundingBox
        if (LocalBuffers!=null && LocalBuffers.length!=0)
        {
            // The first buffer's box seeds the bounds as it is, without its Transformation; each
            // later box is transformed first when it has one.
            MeshBuffer buf = LocalBuffers[0];
            BoundingBox.MinEdge = buf.Box.MinEdge.clone();
            BoundingBox.MaxEdge = buf.Box.MaxEdge.clone();
            for (int i=1; i<LocalBuffers.length; ++i)
            {
                buf = LocalBuffers[i];
                if (buf.Transformation ==null)
                {
                    BoundingBox.addInternalBox(buf.Box);
                }
                else
                {
                    Box3dF tmpBox = buf.Box.clone();
                    buf.Transformation.transformBoxEx(tmpBox);
                    BoundingBox.addInternalBox(tmpBox);
                }
            }
        }
        else
        {
            // With no buffers the box collapses to a point at the origin.
            BoundingBox.reset(0.0f,0.0f,0.0f);
        }

        Debug.print("HasAnimation:"+HasAnimation+ " Roots:"+RootJoints.size()+" Frames:"+AnimationFrames);

    }

    /**
     * Decides whether the mesh animates, finds its length and, on the first animated call,
     * snapshots the undeformed vertices that skinning starts from.
     */
    private void checkForAnimation()
    {
        int i;

        HasAnimation=false;

        for (i=0; i<AllJoints.size(); ++i)
        {
            SkinnedMeshJoint joint = AllJoints.get(i);

            // Weights alone count as animation, so a skeleton with weights but no keys still gets
            // skinned.
            if (joint.PositionKeys.size()>0 || joint.ScaleKeys.size()>0 || joint.RotationKeys.size()>0 || joint.Weights!=null) // check for animated weights
            {
                HasAnimation=true;
                break;
            }
        }

        if (HasAnimation)
        {
            // Set frames.
            AnimationFrames=0.f;
            for (i=0; i<AllJoints.size(); ++i)
            {
                SkinnedMeshJoint joint = AllJoints.get(i);
                SkinnedMeshPositionKey posKey;
                if (joint.PositionKeys.size()>0)
                {
                    // Only each list's last key is read, so this finds the highest frame only if
                    // keys are sorted by frame; for example, position keys ending at 40 and
                    // rotation keys ending at 55 give 55.
                    posKey = joint.PositionKeys.get(joint.PositionKeys.size()-1);
                    if (posKey.frame > AnimationFrames) AnimationFrames=posKey.frame;
                }
                SkinnedMeshScaleKey scaleKey;
                if (joint.ScaleKeys.size()>0)
                {
                    scaleKey = joint.ScaleKeys.get(joint.ScaleKeys.size()-1);
                    if (scaleKey.frame > AnimationFrames) AnimationFrames=scaleKey.frame;
                }
                SkinnedMeshRotationKey rotKey;
                if (joint.RotationKeys.size()>0)
                {
                    rotKey = joint.RotationKeys.get(joint.RotationKeys.size()-1);
                    if (rotKey.frame > AnimationFrames) AnimationFrames=rotKey.frame;
                }
            }
        }

        if (HasAnimation && !PreparedForSkinning)
        {
            PreparedForSkinning=true;

            for (i=0; i<AllJoints.size(); ++i)
            {
                SkinnedMeshJoint joint = AllJoints.get(i);
                if (joint.Weights==null)
                    continue;

                for (int j=0; j<joint.Weights.length; ++j)
                {
                    SkinnedMeshWeight weight = joint.Weights[j];

                    // Save the unmodified vertex positions in the weight.
                    S3DVertexUnified v = LocalBuffers[weight.buffer_id].Vertices[weight.vertex_id];
                    // skinJoint always starts from these copies, not from the live vertex, so
                    // repeated skinning does not compound; the copies must be taken while the
                    // vertices are still undeformed.
                    weight.StaticPos = v.Pos.clone();

                    weight.StaticNormal = v.Normal.clone();

                }

            }
        }
    }

    /**
     * Recursively builds bind-pose global matrices: a root copies its local matrix, and a child
     * gets its parent's global matrix times its own local one. Call with (null, null) to start
     * from every root.
     */
    private void CalculateGlobalMatrices(SkinnedMeshJoint joint, SkinnedMeshJoint parentJoint) {
        // A null joint that has a parent ends the recursion.
        if (joint==null && parentJoint!=null)
        {
            return;
        }

        int i;

        if (joint==null)
        {
            // Process all children.
            for (i=0; i<RootJoints.size(); ++i)
                CalculateGlobalMatrices(RootJoints.get(i),null);
            return;
        }
        else if (parentJoint==null)
        {
            // Bone is already in global space.
            joint.GlobalMatrix=joint.LocalMatrix.clone();
        }
        else
        {
            // Concatenate global joint matrix.
            joint.GlobalMatrix=parentJoint.GlobalMatrix.multiply(joint.LocalMatrix);
        }
        // Animated matrices start at the bind pose, so the mesh has valid matrices before any
        // animateMesh call.
        joint.LocalAnimatedMatrix =joint.LocalMatrix.clone();
        joint.GlobalAnimatedMatrix =joint.GlobalMatrix.clone();

        // The inverse is computed only while it is still identity, so an inverse set by the loader
        // is kept.
        if (joint.GlobalInversedMatrix.isIdentity()) // might be pre-calculated
        {
            // Create joint inverse global matrices.
            joint.GlobalInversedMatrix = joint.GlobalMatrix.clone();
            joint.GlobalInversedMatrix.makeInverse();	// slow
        }

        // Build global matrices of all children.
        for (i=0; i<joint.Children.size(); ++i)
            CalculateGlobalMatrices(joint.Children.get(i),joint);
    }

    @Override
    public Boolean isStatic() {
        return !HasAnimation;
    }

    /**
     * Samples every joint's keys at frame; with blend 1 the sample replaces the pose, otherwise it
     * is mixed with the current pose by blend. Returns false when nothing animates, when the same
     * frame is asked for at full blend, or for a negative blend, and true after rebuilding the
     * local matrices.
     */
    public boolean animateMesh(float frame, float blend)
    {
        if (!HasAnimation || (Core.equals(LastAnimatedFrame,frame) && blend==1f))
            return false;

        // This is recorded before the blend check, so a call with a negative blend still counts as
        // the last animated frame.
        LastAnimatedFrame=frame;

        if (blend<0f) return false;

        int i;
        if (Core.equals(blend, 1f))
        {
            for (i=0; i<AllJoints.size(); ++i)
            {
                SkinnedMeshJoint joint = AllJoints.get(i);
                // getFrameData fills these copies; a channel with no keys, or a frame past its
                // last key, leaves the copy at the joint's current value.
                Vect3dF position = joint.Animatedposition.clone();
                Vect3dF scale = joint.Animatedscale.clone();
                Quaternion rotation = joint.Animatedrotation.clone();

                getFrameData(frame, joint,
                        position, joint.positionHint,
                        scale, joint.scaleHint,
                        rotation, joint.rotationHint);
                joint.Animatedposition = position.clone();
                joint.Animatedscale = scale.clone();
                joint.Animatedrotation = rotation.clone();
            }
        }
        else
        {
            for (i=0; i<AllJoints.size(); ++i)
            {
                SkinnedMeshJoint joint = AllJoints.get(i);
                Vect3dF position = joint.Animatedposition.clone();
                Vect3dF scale = joint.Animatedscale.clone();
                Quaternion rotation = joint.Animatedrotation.clone();

                // pos, scale and rotation
                Vect3dF pos2 = position.clone();
                Vect3dF scale2 = scale.clone();
                Quaternion rotation2 = rotation.clone();

                getFrameData(frame, joint,
                        pos2, joint.positionHint,
                        scale2, joint.scaleHint,
                        rotation2, joint.rotationHint);

                // pos2 holds the freshly sampled pose and position holds the previous one; the two
                // are mixed by blend.
                joint.Animatedposition = pos2.getInterpolated(position, blend);
                joint.Animatedscale = scale2.getInterpolated(scale, blend);
                joint.Animatedrotation.slerp(rotation,rotation2,blend);
            }
        }

        buildAll_LocalAnimatedMatrices();
        // Only the local matrices changed; the vertices stay where they are until skinMesh runs.
        skinDoesNotMatchJointPositions=true;

        return true;
    }

    /**
     * Writes each channel's value at frame into the given objects. Each channel picks end, the
     * first key at or after the frame: it tries the hint index and the one after it, then scans
     * from the start. On or before the first key, that key is copied; past the last key, the
     * output is left untouched.
     */
    private void getFrameData(float frame, SkinnedMeshJoint joint, Vect3dF position, int positionHint, Vect3dF scale, int scaleHint, Quaternion rotation, int rotationHint) {
        ArrayList<SkinnedMeshPositionKey> PositionKeys = joint.PositionKeys;
        ArrayList<SkinnedMeshScaleKey> ScaleKeys = joint.ScaleKeys;
        ArrayList<SkinnedMeshRotationKey> RotationKeys = joint.RotationKeys;

        SkinnedMeshPositionKey pos = null;

        int i;

        if (PositionKeys.size() > 0) {
            int end = -1;

            // Test the Hints...
            if (positionHint >= 0 && positionHint < PositionKeys.size()) {
                // check this hint
                if (positionHint > 0 && PositionKeys.get(positionHint).frame >= frame && PositionKeys.get(positionHint - 1).frame < frame) {
                    end = positionHint;
                } else if (++positionHint < PositionKeys.size() && PositionKeys.get(positionHint).frame >= frame && PositionKeys.get(positionHint - 1).frame < frame) {
                    end = positionHint;
                }
            }

            // The hint test failed, do a full scan...
            if (end < 0) {
                for (i = 0; i < PositionKeys.size(); ++i) {
                    if (PositionKeys.get(i).frame >= frame) {
                        end = i;
                        break;
                    }
                }
            }

            // end stays -1 only when every key lies before frame.
            if (end != -1) {
                // end 0 has no earlier key to blend with, so it falls to the copy branch, as
                // constant mode does.
                if (InterpolationMode != EIM_CONSTANT && end != 0) {
                    switch (InterpolationMode) {
                        case EIM_LINEAR: {
                            final SkinnedMeshPositionKey nextKey = PositionKeys.get(end);
                            final SkinnedMeshPositionKey prevKey = PositionKeys.get(end - 1);
                            // Inside the interval t1 and t2 are both negative, and their sum is
                            // the previous frame minus the next one. Example: prev at frame 10
                            // with value 0, next at frame 20 with value 10, frame 15 gives t1 =
                            // -5, t2 = -5, and (0 - 10) / -10 * -5 + 10 = 5.
                            float t1 = frame - nextKey.frame;
                            float t2 = prevKey.frame - frame;
                            position.setTo(prevKey.position.substract(
                                    nextKey.position).multiplyThisWithScalReturnMe(1.f / (t2 + t1)).multiplyThisWithScalReturnMe(t1).addToThisReturnMe(
                                    nextKey.position));
                            break;
                        }
                    }
                } else {
                    pos = PositionKeys.get(end);
                    position.setTo(pos.position);
                }
            }
        }

        if (ScaleKeys.size() > 0) {
            int end = -1;

            // Test the Hints...
            if (scaleHint >= 0 && scaleHint < ScaleKeys.size()) {
                // check this hint
                if (scaleHint > 0 && ScaleKeys.get(scaleHint).frame >= frame && ScaleKeys.get(scaleHint - 1).frame < frame) {
                    end = scaleHint;
                } else if (++scaleHint < ScaleKeys.size() && ScaleKeys.get(scaleHint).frame >= frame && ScaleKeys.get(scaleHint - 1).frame < frame) {
                    end = scaleHint;
                }
            }

            // The Hint test failed, do a full scan...
            if (end < 0) {
                for (i = 0; i < ScaleKeys.size(); ++i) {
                    if (ScaleKeys.get(i).frame >= frame) {
                        end = i;
                        break;
                    }
                }
            }

            if (end != -1) {
                if (InterpolationMode != EIM_CONSTANT && end != 0) {
                    switch (InterpolationMode) {
                        case EIM_LINEAR: {
                            final SkinnedMeshScaleKey nextKey = ScaleKeys.get(end);
                            final SkinnedMeshScaleKey prevKey = ScaleKeys.get(end - 1);
                            // Scale uses the same linear formula as position, with the scale
                            // vectors in place of positions.
                            float t1 = frame - nextKey.frame;
                            float t2 = prevKey.frame - frame;
                            scale.setTo(prevKey.scale.substract(
                                    nextKey.scale).multiplyThisWithScalReturnMe(1.f / (t2 + t1)).multiplyThisWithScalReturnMe(t1).addToThisReturnMe(
                                    nextKey.scale));
                            break;
                        }
                    }
                } else {
                    SkinnedMeshScaleKey key = ScaleKeys.get(end);
                    scale.setTo(key.scale);
                }
            }
        }

        if (RotationKeys.size() > 0) {
            int end = -1;

            // Test the Hints...
            if (rotationHint >= 0 && rotationHint < RotationKeys.size()) {
                // check this hint
                if (rotationHint > 0 && RotationKeys.get(rotationHint).frame >= frame && RotationKeys.get(rotationHint - 1).frame < frame) {
                    end = rotationHint;
                } else if (++rotationHint < RotationKeys.size() && RotationKeys.get(rotationHint).frame >= frame && RotationKeys.get(rotationHint - 1).frame < frame) {
                    end = rotationHint;
                }
            }

            // The Hint test failed, do a full scan...
            if (end < 0) {
                for (i = 0; i < RotationKeys.size(); ++i) {
                    if (RotationKeys.get(i).frame >= frame) {
                        end = i;
                        break;
                    }
                }
            }

            if (end != -1) {
                if (InterpolationMode != EIM_CONSTANT && end != 0) {
                    switch (InterpolationMode) {
                        case EIM_LINEAR: {
                            final SkinnedMeshRotationKey nextKey = RotationKeys.get(end);
                            final SkinnedMeshRotationKey prevKey = RotationKeys.get(end - 1);
                            float t1 = frame - nextKey.frame;
                            float t2 = prevKey.frame - frame;
                            // The factor is 1 at the previous key's frame and 0 at the next key's;
                            // a frame of 15 between keys at 10 and 20 gives 0.5.
                            rotation.slerp(nextKey.rotation, prevKey.rotation, t1 / (t2 + t1));
                            break;
                        }
                    }
                } else {
                    SkinnedMeshRotationKey key = RotationKeys.get(end);
                    key.rotation.copyTo(rotation);
                }
            }
        }

    }

    /**
     * Turns each keyed joint's animated rotation, position and scale into LocalAnimatedMatrix;
     * joints with no keys fall back to their bind LocalMatrix.
     */
    public void buildAll_LocalAnimatedMatrices()
   {
        for (int i = 0; i < AllJoints.size(); i++)
        {
            SkinnedMeshJoint joint = AllJoints.get(i);

            if (joint.PositionKeys.size() > 0 || joint.ScaleKeys.size() > 0 || joint.RotationKeys.size() > 0)
            {
                if (joint.Animatedrotation==null)
                    joint.Animatedrotation = new Quaternion();
                if (joint.Animatedposition == null)
                    joint.Animatedposition = new Vect3dF();

                // getMatrix yields the matrix that is then edited in place below.
                joint.LocalAnimatedMatrix =joint.Animatedrotation.getMatrix();

                Matrix4 mat = joint.LocalAnimatedMatrix;

                // Apply the translation to the rotation matrix.
                Vect3dF pos = joint.Animatedposition;
                final float px = pos.X;
                final float py = pos.Y;
                final float pz = pos.Z;
                // These lines write out a product with a translation matrix. When m03, m07 and m11
                // are 0 and m15 is 1, the first nine sums change nothing, and m12, m13 and m14
                // gain px, py and pz.
                mat.m00 += mat.m03 * px;
                mat.m01 += mat.m03 * py;
                mat.m02 += mat.m03 * pz;
                mat.m04 += mat.m07 * px;
                mat.m05 += mat.m07 * py;
                mat.m06 += mat.m07 * pz;
                mat.m08 += mat.m11 * px;
                mat.m09 += mat.m11 * py;
                mat.m10 += mat.m11 * pz;
                mat.m12 += px * mat.m15;
                mat.m13 += py * mat.m15;
                mat.m14 += pz * mat.m15;

                mat.bIsIdentity = false; // usually won't be identity matrix anymore

                // Keyed joints are always chained to their parent in
                // buildAll_GlobalAnimatedMatrices.
                joint.GlobalSkinningSpace = false;

                // Scale is applied only when the joint has scale keys and a non-unit scale. It
                // multiplies the three groups of four elements by sx, sy and sz and leaves the
                // translation in m12 to m14 alone.
                if (joint.ScaleKeys.size()>0)
                if (joint.Animatedscale != null && !joint.Animatedscale.equalsByFloats(1.0f,1.0f,1.0f))
                {
                    final float sx = joint.Animatedscale.X;
                    final float sy = joint.Animatedscale.Y;
                    final float sz = joint.Animatedscale.Z;

                    mat.m00 *= sx;
                    mat.m01 *= sx;
                    mat.m02 *= sx;
                    mat.m03 *= sx;

                    mat.m04 *= sy;
                    mat.m05 *= sy;
                    mat.m06 *= sy;
                    mat.m07 *= sy;

                    mat.m08 *= sz;
                    mat.m09 *= sz;
                    mat.m10 *= sz;
                    mat.m11 *= sz;
                }
            }
            else
                joint.LocalAnimatedMatrix =joint.LocalMatrix.clone();
        }
    }

    /**
     * Rebuilds the bounds from the current vertices: each buffer recalculates its own box, the
     * first box seeds the result untransformed, and later boxes are transformed when they have a
     * Transformation. Call it after skinMesh so the box follows the pose.
     */
    public void updateBoundingBox() {
        int i;

        BoundingBox.reset(0,0,0);


        if (LocalBuffers != null && LocalBuffers.length > 0)
        {
            MeshBuffer buf = LocalBuffers[0];
            buf.recalculateBoundingBox();

            BoundingBox.MinEdge = buf.Box.MinEdge.clone();
            BoundingBox.MaxEdge = buf.Box.MaxEdge.clone();

            for (i=1; i<LocalBuffers.length; ++i)
            {
                buf=LocalBuffers[i];
                buf.recalculateBoundingBox();

                if (buf.Transformation==null)
                    BoundingBox.addInternalBox(buf.Box);
                else
                {
                    Box3dF tmpBox=buf.Box.clone();
                    buf.Transformation.transformBoxEx(tmpBox);
                    BoundingBox.addInternalBox(tmpBox);
                }
            }
        }
    }

    /**
     * Recursively chains animated matrices down the joint tree, starting at every root when called
     * with (null, null). A root, or a joint with GlobalSkinningSpace set, takes its local animated
     * matrix as its global one.
     */
    public void buildAll_GlobalAnimatedMatrices(SkinnedMeshJoint joint, SkinnedMeshJoint parentJoint)
    {
        int i;

        if (joint==null)
        {
            // Process all children.
            for (i=0; i<RootJoints.size(); ++i)
                buildAll_GlobalAnimatedMatrices(RootJoints.get(i),null);
        }
        else
        {
            if (parentJoint==null || joint.GlobalSkinningSpace)
                joint.GlobalAnimatedMatrix=joint.LocalAnimatedMatrix.clone();
            else
                joint.GlobalAnimatedMatrix=parentJoint.GlobalAnimatedMatrix.multiply(joint.LocalAnimatedMatrix);

            // Build global joint matrices of all children.
            for (i=0; i<joint.Children.size(); ++i)
                buildAll_GlobalAnimatedMatrices(joint.Children.get(i),joint);
        }
    }

    // Moves the mesh vertices to the current pose of the skeleton.
    public void skinMesh(boolean bNeedsNormals)
    {
        if (!HasAnimation)
            return;
        skinDoesNotMatchJointPositions=false;

        // The global matrices must be built before the buffer Transformations and the vertices
        // below read them.
        buildAll_GlobalAnimatedMatrices(null, null);

        int i;
        for (i=0; i<AllJoints.size(); ++i)
        {
            SkinnedMeshJoint joint = AllJoints.get(i);
            for (int j=0; j<joint.AttachedMeshes.size(); ++j)
            {
                LocalBuffers[joint.AttachedMeshes.get(j)].Transformation=joint.GlobalAnimatedMatrix.clone();
            }
        }

        // Resetting the flags makes each weighted vertex's first contribution this pass overwrite
        // the old pose instead of adding to it.
        for (i=0; i<LocalBuffers.length; ++i)
        {
            boolean[] moved = Vertices_Moved[i];
            for (int j=0; j<moved.length; ++j)
                moved[j]=false;
        }

        for (i=0; i<RootJoints.size(); ++i)
            skinJoint(RootJoints.get(i), null, bNeedsNormals);
    }

    // Recursively skins the vertices weighted to this joint and its children.
    private void skinJoint(SkinnedMeshJoint joint, SkinnedMeshJoint parentJoint, boolean bNeedsNormals)
    {
        int j;

        if (joint.Weights != null)
        {
            // GlobalAnimatedMatrix times GlobalInversedMatrix maps a static vertex from the bind
            // pose to the current pose; it is computed once per joint and its elements are cached
            // in locals for the weight loop.
            final Matrix4 matrix = joint.GlobalAnimatedMatrix.multiply(joint.GlobalInversedMatrix);
            final float m00 = matrix.m00, m01 = matrix.m01, m02 = matrix.m02, m04 = matrix.m04, m05 = matrix.m05, m06 = matrix.m06, m08 = matrix.m08, m09 = matrix.m09, m10 = matrix.m10, m12 = matrix.m12, m13 = matrix.m13, m14 = matrix.m14;

            float x,y,z ;
            float xx = 0,yy = 0, zz = 0;
            for (j=0; j<joint.Weights.length; ++j)
            {
                SkinnedMeshWeight weight = joint.Weights[j];

                // Pull the vertex to position
                x = weight.StaticPos.X;
                y = weight.StaticPos.Y;
                z = weight.StaticPos.Z;
                // The translation in m12 to m14 is added to positions only; normals below use the
                // 3x3 part alone and are not renormalized.
                float vx = x * m00 + y * m04 + z * m08 + m12;
                float vy = x * m01 + y * m05 + z * m09 + m13;
                float vz = x * m02 + y * m06 + z * m10 + m14;

                if (bNeedsNormals)
                {
                    // Pull vertex to normal
                    x = weight.StaticNormal.X;
                    y = weight.StaticNormal.Y;
                    z = weight.StaticNormal.Z;
                    xx = x * m00 + y * m04 + z * m08;
                    yy = x * m01 + y * m05 + z * m09;
                    zz = x * m02 + y * m06 + z * m10;
                }

                S3DVertexUnified vNormalPos = LocalBuffers[weight.buffer_id].Vertices[weight.vertex_id];

                final float strength = weight.strength;
                // The first weight for a vertex overwrites it and later weights add to it, so the
                // vertex ends as the strength-weighted sum of each joint's result; strengths 0.25
                // and 0.75 on results A and B give 0.25A + 0.75B. Vertices with no weights keep
                // their last position.
                if (!Vertices_Moved[weight.buffer_id][weight.vertex_id])
                {
                    Vertices_Moved[weight.buffer_id][weight.vertex_id]=true;
                    vNormalPos.Pos.X = vx * strength;
                    vNormalPos.Pos.Y = vy * strength;
                    vNormalPos.Pos.Z = vz * strength;
                    if (bNeedsNormals)
                    {
                        vNormalPos.Normal.X = xx * strength;
                        vNormalPos.Normal.Y = yy * strength;
                        vNormalPos.Normal.Z = zz * strength;
                    }
                }
                else
                {
                    vNormalPos.Pos.X += vx * strength;
                    vNormalPos.Pos.Y += vy * strength;
                    vNormalPos.Pos.Z += vz * strength;
                    if (bNeedsNormals)
                    {
                        vNormalPos.Normal.X += xx * strength;
                        vNormalPos.Normal.Y += yy * strength;
                        vNormalPos.Normal.Z += zz * strength;
                    }
                }
            }
        }

        // Do the same for child joints.
        for (j=0; j<joint.Children.size(); ++j)
            skinJoint(joint.Children.get(j), joint, bNeedsNormals);
    }

    /**
     * Case-insensitive lookup that returns the first match; a null name or no match gives null,
     * and entries with a null Name are skipped.
     */
    public NamedAnimationRange getNamedAnimationRangeByName(String name) {
        int size = NamedAnimationRanges.size();
        NamedAnimationRange r = null;
        if (name != null) {
            String s2 = name;
            s2 = s2.toLowerCase();
            for (int i = 0; i < size; ++i) {
                r = NamedAnimationRanges.get(i);
                if (r.Name != null && r.Name.toLowerCase().equals(s2)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * There is no duplicate check, so a range added under an existing name is shadowed by the
     * earlier one in getNamedAnimationRangeByName.
     */
    public void addNamedAnimationRange(NamedAnimationRange nar)
    {
        NamedAnimationRanges.add(nar);
     }
 }
