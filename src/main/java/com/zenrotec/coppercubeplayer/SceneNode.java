/*
 * Implements a scene-graph node that holds a relative transform (position, rotation in degrees,
 * scale), a parent link, child nodes and animators. Each frame, OnAnimate runs this node's
 * animators, rebuilds AbsoluteTransformation from the parent's absolute matrix and the relative
 * one, then recurses into the children, so each parent is updated before its children read it.
 * OnRegisterSceneNode walks visible subtrees in the same parent-first order. cloneMembers copies
 * fields, clones children with fresh ids from the new parent's scene manager, and clones
 * animators. Several methods here return fixed defaults: an empty box, zero materials, a null
 * clone.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class SceneNode
{
	public int Type;
	public String Name;

	public int Id;

    public SceneNode Parent;
	public SceneManager TheSceneManager;

	public int Culling;
	public Vect3dF Pos;
	public Vect3dF Rot;
	public Vect3dF Scale;

	public ArrayList<SceneNode> Children;
    public ArrayList<Animator> Animators;

	public boolean Visible;

    public Matrix4 AbsoluteTransformation;
    public TriangleSelector Selector;

	
	public SceneNode()
	{
	    this.Visible = true;
		this.Pos = new Vect3dF();
		this.Rot = new Vect3dF();
		this.Scale = new Vect3dF();	
		// Unit scale lets getRelativeTransformation skip its scale multiply for a fresh node.
		this.Scale.X = 1;
		this.Scale.Y = 1;
		this.Scale.Z = 1;
	
		this.AbsoluteTransformation = new Matrix4();

		this.Children = new ArrayList<SceneNode>();
		this.Animators = new ArrayList<Animator>();
	}

    public Box3dF getBoundingBox()
   	{
   		return new Box3dF();
   	}
    
    public Box3dF getTransformedBoundingBox()
    {
    	// transformBoxEx changes the box it is given, so it works on a clone and leaves the box
    	// from getBoundingBox unchanged.
    	Box3dF box = this.getBoundingBox().clone();
    	this.AbsoluteTransformation.transformBoxEx(box);
    	return box;
    } 

    /*
    Hook for work after the node and its children have been deserialized. Empty here.*/
    public void onDeserializedWithChildren()
    {
    }

    public int getMaterialCount()
   	{
   		return 0;
   	}

   	public Material getMaterial(int num)
   	{
   		return null;
   	}

    /*
    Renders the node. Empty here.
	*/
	public void render(Renderer r) {}

	/*
	Updates the absolute position based on the relative and the parents position
	*/
    public void updateAbsolutePosition()
    {
    	if (Parent != null)
    	{
    		// This reads the parent's current absolute matrix, so it is only correct if the parent
    		// was updated first in this frame.
    		AbsoluteTransformation = Parent.AbsoluteTransformation.multiply(getRelativeTransformation());
    	}
    	else
    	{
    		AbsoluteTransformation = getRelativeTransformation();
    	}
    }
	
	/*
	Returns the type of the scene node in the serialized file
	*/
	public String getTypeAsString()
	{
	    return "unknown";
	}

    protected void cloneMembers(SceneNode toCopyTo, SceneNode newParent, int oldNodeId, int newNodeId)
    {
        // Throws NullPointerException if Name is null.
        toCopyTo.Name = new String(this.Name);
        toCopyTo.Visible = this.Visible;
        toCopyTo.Culling = this.Culling;
        toCopyTo.Pos = this.Pos.clone();
        toCopyTo.Rot = this.Rot.clone();
        toCopyTo.Scale = this.Scale.clone();
        toCopyTo.Type = this.Type;
        toCopyTo.Parent = newParent;
        toCopyTo.TheSceneManager = this.TheSceneManager;

        // clone children
        for (int i=0; i<this.Children.size(); i++)
        {
            SceneNode child = Children.get(i);
            if (child != null)
            {
                // The id stays -1 when there is no new parent or that parent has no scene manager.
                int newId = -1;
                if (newParent!=null)
                {
                    SceneManager smgr = newParent.TheSceneManager;
                    if (smgr!=null)
                        newId = smgr.getUnusedSceneNodeId();
                }
                // The base createClone returns null, and such children are dropped by the check
                // below.
                SceneNode newChild = child.createClone(toCopyTo, child.Id, newId);

                if (newChild != null)
                {
                	newChild.Id = newId;
                    toCopyTo.addChild(newChild);
                }
            }
        }

        // clone animators

        for (int i=0; i<Animators.size(); i++)
        {
        	// The ids given to this call are passed through unchanged to each animator's clone.
        	Animator anim = Animators.get(i).createClone(this, TheSceneManager, oldNodeId, newNodeId);
            toCopyTo.addAnimator(anim);
        }

        // The clone keeps the source's world matrix until its own first updateAbsolutePosition.
        if (AbsoluteTransformation != null)
            toCopyTo.AbsoluteTransformation = this.AbsoluteTransformation.clone();
    }

    /*
    Creates a clone of this scene node. Returns null here.
     */
    public SceneNode createClone(SceneNode newParent, int oldNodeId, int newNodeId)
    {
        return null;
    }
    
    public void replaceAllReferencedNodes(SceneNode sourceNode, SceneNode destNode)
    {}
    
    public SceneManager getSceneManager()
    {
        return TheSceneManager;
    } 
    
    public void addAnimator(Animator anim)
    {
    	if (anim != null)
    		Animators.add(anim);
    }

    public void removeAnimator(Animator anim)
    {
        if (anim==null)
            return;

        // Matches by identity and removes only the first occurrence.
        for (int i=0; i<Animators.size(); i++)
        {
        	Animator a = Animators.get(i);
            if (a == anim)
            {
                Animators.remove(i);
                return;
            }
        }
    }    

    public Animator findAnimator(Class<?> classObject)
    {
        for (int i=0; i<Animators.size(); i++)
        {
            // Exact class match: an animator whose class is a subclass of classObject is not
            // returned.
            if (Animators.get(i).getClass() == classObject)
            {
                return Animators.get(i);
            }
        }
        return null;
    }


    public Action findAction(Class<?> classObject)
    {
        // search the animator actions
        for (int i=0; i<Animators.size(); i++)
        {
        	Action a = Animators.get(i).findAction(classObject);
            // The animator may return an action of a subclass; only the exact class is accepted.
            if ((a!=null) && (a.getClass()==classObject))
                return a;
        }

        return null;
    }    

    
    /*
    Adds a child to this scene node.*/
    public void addChild(SceneNode child)
    {
        if (child != null)
        {
            // Only Parent is overwritten; the child stays in any earlier parent's Children list,
            // and adding it twice lists it twice.
            child.Parent = this;
            Children.add(child);
        }
    }
    
    public void removeChild(SceneNode child)
    {
    	for (int i=0; i<Children.size(); i++)
        {
    		if (Children.get(i) == child)
    		{
    			child.Parent = null;
    			Children.remove(i);
    			return;
    		}
    	}
    }
    
    /*
    Prepares the scene node and all children for rendering */
    
    public void OnRegisterSceneNode(SceneManager ss)
	{		
		// An invisible node hides its whole subtree, which is never registered.
		if (Visible)   
		{
	        for (int i=0; i<Children.size(); ++i)   
	        {
	        	Children.get(i).OnRegisterSceneNode(ss);
	        }
		}
	}

	/*
	Updates the animations and transformations of the scene node and all it children */
	public boolean OnAnimate(SceneManager ss, int time)
	{
		boolean animationEnd = false;	
		if (Visible)
        {
            // animate this node 
	        
	        for (int i=0, asize=Animators.size(); i<asize;)
	        {
	            // animateNode is on the left of the OR, so every animator still runs after one
	            // reports an end; the flag only ever turns true.
	            if (Animators.get(i).animateNode(this, time) || animationEnd)
	                animationEnd = true;
	            // the animator list may change while animating; only advance if it did not grow
	            if (asize >= Animators.size())
	            	++i;
	            asize = Animators.size();
	        }
			// Runs after the animators so it picks up this frame's changes, and before the
			// children that depend on it.
			updateAbsolutePosition();
			
			// animate all children
	        for (int i=0; i<Children.size(); ++i)
	        {
	            // The child's call comes first, so every child is animated even once the flag is
	            // set.
	            if (Children.get(i).OnAnimate(ss, time) || animationEnd)
	                animationEnd = true;
	        }
        }

		return animationEnd;
    }

	
	/*
	Returns this object's transformation relative to its parent */
	public Matrix4 getRelativeTransformation()
	{
        Matrix4 mat = new Matrix4();
        mat.setRotationDegrees(Rot);
        mat.setTranslation(Pos);

        // Scale is the right-hand factor, so it applies to points before rotation and translation;
        // with scale (1,1,1) the matrix is just rotation plus translation.
        if (Scale.X != 1.0 || Scale.Y != 1.0 || Scale.Z != 1.0)
        {
            Matrix4 smat = new Matrix4();
            smat.setScale(Scale);
            mat = mat.multiply(smat);
        }

        return mat;
	}
	
	public Vect3dF getAbsolutePosition()
	{
		// Reflects the last updateAbsolutePosition, not any Pos change made since then.
		return AbsoluteTransformation.getTranslation();
	}
	
	public boolean isActuallyVisible()
    {
		// walk up the parent chain; the node is invisible if any node on it is invisible
    	
    	SceneNode p = this;
    	// Walks from this node up to the root; it is visible only if it and every ancestor are
    	// visible.
    	while (p != null)
    	{
    		if (p.Visible == false)
    			return false;
    		
    		p = p.Parent;
    	}
    	
    	return true;
    }
	
}
