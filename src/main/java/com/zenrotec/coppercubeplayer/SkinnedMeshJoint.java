/*
 * One joint of a SkinnedMesh skeleton: its bind local matrix, child joints, attached buffer
 * indices, vertex weights and three keyframe lists, plus working state that SkinnedMesh rewrites
 * each frame. The constructor creates every list, matrix and vector, so SkinnedMesh can call size
 * and clone on them without null checks; the animated position starts at zero and the scale at
 * one.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class SkinnedMeshJoint
{
    public String Name;
    public SkinnedMeshWeight[] Weights;

    // Matrices
    public Matrix4 LocalMatrix;       // matrix of the joint (local if has parent)

    public ArrayList<SkinnedMeshJoint> Children;
    /**
     * Indices into SkinnedMesh.LocalBuffers whose Transformation is set to this joint's global
     * matrix.
     */
    public ArrayList<Integer> AttachedMeshes;            // References of meshbuffers/-transformation matrices

    // Animationkeys
    public ArrayList<SkinnedMeshPositionKey> PositionKeys;
    public ArrayList<SkinnedMeshScaleKey> ScaleKeys;
    public ArrayList<SkinnedMeshRotationKey> RotationKeys;

    public Matrix4 GlobalMatrix;
    public Matrix4 GlobalAnimatedMatrix;
    public Matrix4 LocalAnimatedMatrix;
    public Vect3dF Animatedposition;
    public Vect3dF Animatedscale;
    public Quaternion Animatedrotation;
    /**
     * Left as constructed; SkinnedMesh computes the inverse from GlobalMatrix only while this
     * matrix reports identity.
     */
    public Matrix4 GlobalInversedMatrix;
    /**
     * When true, the animated global matrix ignores the parent's matrix.
     */
    public boolean GlobalSkinningSpace;

    // Key index hints used to speed up the keyframe lookup
    public int positionHint=-1, scaleHint=-1, rotationHint=-1;

    public SkinnedMeshJoint()
    {
        LocalMatrix = new Matrix4();
        Children = new ArrayList<SkinnedMeshJoint>();
        AttachedMeshes = new ArrayList<Integer>();
        PositionKeys = new ArrayList<SkinnedMeshPositionKey>();
        ScaleKeys = new ArrayList<SkinnedMeshScaleKey>();
        RotationKeys = new ArrayList<SkinnedMeshRotationKey>();
        GlobalMatrix = new Matrix4();
        GlobalAnimatedMatrix = new Matrix4();
        LocalAnimatedMatrix = new Matrix4();
        Animatedposition = new Vect3dF(0,0,0);
        Animatedscale = new Vect3dF(1,1,1);
        Animatedrotation = new Quaternion();
        GlobalInversedMatrix = new Matrix4();
        GlobalSkinningSpace=false;

        positionHint=-1; scaleHint=-1; rotationHint=-1;

    }

}
