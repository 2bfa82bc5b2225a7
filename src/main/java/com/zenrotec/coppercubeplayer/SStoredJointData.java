/*
 * Holds a joint's animated position, rotation and scale as mutable references.
 */
package com.zenrotec.coppercubeplayer;

public class SStoredJointData
{
    public Vect3dF Animatedposition;
    public Quaternion Animatedrotation;
    public Vect3dF Animatedscale;
}
