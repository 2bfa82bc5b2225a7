/*
 * Starts an animation on an animated mesh node, which is the current node or the one found by
 * SceneNodeToChangeAnim. A named range from the skinned mesh sets the frame loop and, if its FPS
 * is non-zero, the speed. Without a matching range, the names "all" and "none" in any letter case
 * play every frame or hold frame 0. Other node types, other names and a null mesh leave the node
 * unchanged.
 */
package com.zenrotec.coppercubeplayer;

//Plays an animation for a scene node (only works when it's an animated mesh scene node)
public class ActionSetSceneNodeAnimation extends Action
{
	public int SceneNodeToChangeAnim;
	public boolean ChangeCurrentSceneNode;
	public boolean Loop;	
	public String AnimName;

	@Override
	public Action createClone(int oldCurrentNodeId, int newCurrentNodeID)
	{
		ActionSetSceneNodeAnimation clone = new ActionSetSceneNodeAnimation();

		clone.SceneNodeToChangeAnim = this.SceneNodeToChangeAnim;
		clone.ChangeCurrentSceneNode = this.ChangeCurrentSceneNode;
		clone.Loop = this.Loop;
		clone.AnimName = this.AnimName;

		// fix scene node references
		if (clone.SceneNodeToChangeAnim == oldCurrentNodeId) clone.SceneNodeToChangeAnim = newCurrentNodeID;

		return clone;
	}

	@Override
	public void execute(SceneNode currentNode, SceneManager sceneManager) 
	{
		if (currentNode == null || sceneManager == null)
			return;

		SceneNode node;

		if (ChangeCurrentSceneNode)
			node = currentNode;
		else
			node = SceneNodeToChangeAnim != -1 ? sceneManager.getSceneNodeFromId(SceneNodeToChangeAnim) : null;

		if (node==null) 
			return;

		FlaceAnimatedMeshSceneNode anim = null;

		if (node instanceof FlaceAnimatedMeshSceneNode)
			anim= (FlaceAnimatedMeshSceneNode)node;

		if (anim == null)
			return;

		// Mesh is cast to SkinnedMesh because the named ranges, frame count and default FPS come
		// from it.
		SkinnedMesh ani= (SkinnedMesh) anim.Mesh;			
		if (ani == null)
			return;
		NamedAnimationRange range = ani.getNamedAnimationRangeByName(AnimName);
		if (range!=null)
		{
			// Range bounds are truncated to whole frames, so 10.0 to 24.9 becomes 10 to 24.
			anim.setFrameLoop((int)range.Begin, (int)range.End);

			// A zero FPS keeps the node's current speed.
			if (range.FPS!=0)
				anim.setAnimationSpeed(range.FPS);
			anim.setLoopMode(Loop);
		}
		else
		{
			if (AnimName!=null)
			{
				// Lowercased so that "All" or "NONE" match as well.
				String m=AnimName.toLowerCase();
				if (m.equals("all"))
				{
					anim.setFrameLoop(0,  ani.getFrameCount());
					if (ani.DefaultFPS!=0)
						anim.setAnimationSpeed(ani.DefaultFPS);
					anim.setLoopMode(Loop);
				}
				else
				{		
					if (m.equals("none"))
					{							
						// A loop from frame 0 to frame 0 holds the node on its first frame.
						anim.setFrameLoop(0, 0);
						anim.setLoopMode(Loop);
					}
				}
			}
		}
	}
}
