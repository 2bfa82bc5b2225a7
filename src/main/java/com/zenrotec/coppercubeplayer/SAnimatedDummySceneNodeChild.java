package com.zenrotec.coppercubeplayer;

/**
 * Pending link between a joint and a scene node. The -1 values mark indices that are not set yet.
 */
public class SAnimatedDummySceneNodeChild
{
	public int NodeIDToLink;
	public int JointIdx;
	public FlaceDummyTransformationSceneNode Node;

	public SAnimatedDummySceneNodeChild()
	{
        NodeIDToLink = -1; // id to link to
        JointIdx = -1; // joint index to link to
        Node = null; // scene node to link to, or null if not yet linked  
	}
};
