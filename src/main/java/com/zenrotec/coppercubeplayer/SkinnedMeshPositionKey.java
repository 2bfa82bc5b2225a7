/*
 * Keyframe pairing a frame number with a joint position.
 */
package com.zenrotec.coppercubeplayer;

public class SkinnedMeshPositionKey {

    public float frame;
    public Vect3dF position;

}
