/*
 * Fires an action handler when a tested node enters or leaves an area around the animated node. On
 * each animateNode call it picks the tested node: either the active camera or a node looked up by
 * id. It then checks whether that node is inside a sphere of radius Range or a box of size
 * RangeBox in the animated node's local space. The result is compared with the previous call's,
 * kept in IsInsideRadius, so the action runs once per crossing.
 */
package com.zenrotec.coppercubeplayer;

public class AnimatorOnCollide extends Animator
{
	public int EnterType;
	public int ProximityType;
	public float Range;
	public int AreaType;
	public Vect3dF RangeBox;
	public int SceneNodeToTest;
	public ActionHandler TheActionHandler;
	private int TimeLastClicked;
	private boolean IsInsideRadius;

	private SceneManager sceneManager;
	
	public AnimatorOnCollide(SceneManager smgr)
	{
		sceneManager = smgr;
        IsInsideRadius = false;
	}
	
	@Override
	public Animator createClone(SceneNode node, SceneManager newManager, int oldNodeId, int newNodeId) 
	{
		 // The clone keeps the original scene manager and copies the settings. IsInsideRadius
		 // starts false, so in enter mode a tested node that is already inside fires on the
		 // clone's first frame.
		 AnimatorOnCollide newAnim = new AnimatorOnCollide(sceneManager);
		
		 newAnim.EnterType = EnterType;
		 newAnim.ProximityType = ProximityType;
		 newAnim.Range = Range;
		 newAnim.AreaType = AreaType;
		 newAnim.RangeBox = RangeBox.clone();
		 newAnim.SceneNodeToTest = SceneNodeToTest;
		 newAnim.TheActionHandler = TheActionHandler != null ? TheActionHandler.createClone(oldNodeId, newNodeId) : null;
		
		 return newAnim;
	}
	@Override
	public boolean animateNode(SceneNode node, int timeMs)
	{
		if (node == null || sceneManager == null)
			return false;
		boolean DidSomethingAlready = false;

		SceneNode testedNode=null;
		// ProximityType 0 uses the active camera. Any other value looks up SceneNodeToTest, where
		// -1 leaves no node and the call returns false.
		if (ProximityType ==EPT_THE_ACTIVE_CAMERA) //gets the active camera
		{
			testedNode = sceneManager.getActiveCamera();
		}
		else if (SceneNodeToTest != -1) //-1: no node to test
		{
			testedNode = sceneManager.getSceneNodeFromId(SceneNodeToTest);
		}

		if (testedNode == null)
			return false; 

      
        // A node never tests against itself.
        if (node == testedNode)
			return false;

        Vect3dF pos1 = testedNode.getAbsolutePosition();
        Vect3dF pos2 = node.getAbsolutePosition();

		boolean isInsideArea = false;

		if (AreaType == 0) //sphere
		{
			isInsideArea = pos1.getDistanceTo(pos2) < Range;
		}
		else if (AreaType == 1) //box
		{
			// If the transform cannot be inverted, the tested node counts as outside.
			Matrix4 invmat = new Matrix4(false);
			if (node.AbsoluteTransformation.getInverse(invmat))
			{		    
	            Vect3dF relativePoint = pos1.clone();
	            
	            //the position relative to the node
	            invmat.transformVect(relativePoint);
	            // The box is centred on the node's origin, so it turns and scales with the node. A
	            // RangeBox of (4, 2, 4) spans -2 to 2, -1 to 1 and -2 to 2 in local units.
	            Box3dF box = new Box3dF();
	            box.MinEdge = this.RangeBox.multiplyWithScal(-0.5f);
	            box.MaxEdge = this.RangeBox.multiplyWithScal(0.5f);
	            isInsideArea = box.isPointInside(relativePoint);
			}
		}

		if (EnterType == EPET_ENTER) //Triggers when something is entering the area
		{
			if (isInsideArea)
			{
				if (!IsInsideRadius) //enters now
				{
					// The action receives the tested node, not the animated one.
					invokeAction(testedNode);
					DidSomethingAlready = true;
				}
			}
		}
		else if (EnterType == EPET_LEAVE) //Triggers when something is leaving the area
		{
			if (!isInsideArea)
			{
				if (IsInsideRadius) //leaves now
				{
					invokeAction(testedNode);
					DidSomethingAlready = true;
				}
			}
		}



        // Updated on every call, including calls that fire nothing, so the next call compares
        // against this frame's state.
        IsInsideRadius = isInsideArea;

		return DidSomethingAlready;
	}
	
	private void invokeAction(SceneNode node)
	{
		if (this.TheActionHandler != null)
			this.TheActionHandler.execute(node);
	}
	
	@Override
	public Action findAction(Class<?> c) 
	{ 
		if (this.TheActionHandler != null)
		 return this.TheActionHandler.findAction(c); 
		else
			return null;
	}


	  private static final int EPET_ENTER = 0;
	  private static final int EPET_LEAVE = 1;

	  private static final int EPT_THE_ACTIVE_CAMERA = 0;
	  private static final int EPT_SOME_SCENE_NODE = 1;
	  private static final int EPT_SCENE_NODE_LIKE = 2;
}
