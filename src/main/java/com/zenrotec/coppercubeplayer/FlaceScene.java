/*
 * Holds one scene: a root node with id -1, the scene manager built around that root, a background
 * color and a name. createCollisionGeometry walks the manager's mesh nodes and animated mesh nodes
 * and collects a triangle selector for each colliding one into one meta selector. It can also
 * store newly built selectors on the nodes, so later calls reuse them.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

//! Class representing a single scene
public class FlaceScene {

    public SceneManager TheSceneManager;
    public boolean WasAlreadyActivatedOnce;

    public SceneNode RootNode;

    public int BackgroundColor; // background color of the scene
    public String Name = "";

    public FlaceScene() {
        RootNode = new SceneNode();
        RootNode.Id = -1;
        // The manager and the root point at each other, and the root's back reference can only be
        // set once the manager exists.
        TheSceneManager = new SceneManager(RootNode);

        RootNode.TheSceneManager = TheSceneManager;

        WasAlreadyActivatedOnce = false;
    }

    /**
     * Passing an existing selector empties and refills it instead of allocating a new one. The
     * method returns null only when the manager gives back no mesh list.
     */
    public MetaTriangleSelector createCollisionGeometry(boolean setNewSelectorToAllNodes, MetaTriangleSelector addToThisSelector)
    {
        ArrayList<SceneNode> meshes = TheSceneManager.getAllSceneNodesOfType(FlaceMeshSceneNode.class);

        if (meshes == null)
            return null;

        MetaTriangleSelector sel;

        if (addToThisSelector != null)
        {
            sel = addToThisSelector;
            sel.clear();
        }
        else
            sel = new MetaTriangleSelector();

        int t;
        for (t=0; t<meshes.size(); ++t)
        {
            SceneNode timesh = meshes.get(t);
            FlaceMeshSceneNode tmesh = null;
            if (timesh instanceof FlaceMeshSceneNode)
                tmesh = (FlaceMeshSceneNode) timesh;
            FlaceSkyBoxSceneNode tsky = null;
            if (timesh instanceof FlaceSkyBoxSceneNode)
                tsky = (FlaceSkyBoxSceneNode) timesh;

            // Sky boxes extend the mesh node class and can therefore show up in this list, but
            // they are never added to the collision geometry.
            if (tsky != null)
                continue; // reject this

            if (tmesh != null && tmesh.DoesCollision)
            {

                TriangleSelector triselector = null;
                // A selector already stored on the node is reused, so its triangles are only
                // processed the first time.
                if (tmesh.Selector != null)
                    triselector = tmesh.Selector;
                else
                {

                    int excludeMaterialType = 0, excludeMaterialType2 = 0;

                    // meshes of a terrain leave out buffers of these two material types
                    if (tmesh.Parent != null && tmesh.Parent instanceof FlaceTerrainSceneNode)
                    {
                        excludeMaterialType = Material.EMT_TRANSPARENT_ALPHA_CHANNEL_REF;
                        excludeMaterialType2 = Material.EMT_TRANSPARENT_ALPHA_CHANNEL_REF_MOVING_GRASS;
                    }


                    // A null mesh, or one with 100 polygons or fewer, gets the plain mesh
                    // selector. For example, 250 polygons builds an octree selector, passing the
                    // argument 64.
                    if (tmesh.OwnedMesh == null || tmesh.OwnedMesh.GetPolyCount() <= 100) // only use octree for more than 100 polygons
                        triselector = new MeshTriangleSelector(tmesh.OwnedMesh, tmesh, excludeMaterialType, excludeMaterialType2);
                    else
                    {
                        triselector = new OctTreeTriangleSelector(tmesh.OwnedMesh, tmesh, 64 , excludeMaterialType, excludeMaterialType2);
                    }
                }

                if (setNewSelectorToAllNodes)
                {
                    if (tmesh.Selector == null) // assign if not already assigned
                        tmesh.Selector = triselector;
                }

                sel.addSelector(triselector);
            }
        }

        ArrayList<SceneNode> animeshes = TheSceneManager.getAllSceneNodesOfType(FlaceAnimatedMeshSceneNode.class);

        TriangleSelector triselector = null;
        FlaceAnimatedMeshSceneNode amesh;
        for (t=0; t<animeshes.size(); ++t)
        {
            amesh = (FlaceAnimatedMeshSceneNode) animeshes.get(t);

            // Only static animated meshes with a non-empty static collision box take part. They
            // collide as that box, not as their triangles.
            if (amesh != null && amesh.Mesh != null && amesh.Mesh.isStatic())
            {
                if (amesh.Mesh.getStaticCollisionBoundingBox().isEmpty())
                    continue;

                if (amesh.Selector != null)
                    triselector = amesh.Selector;
                else
                    triselector = new BoundingBoxTriangleSelector(amesh.Mesh.getStaticCollisionBoundingBox(), amesh);

                if (setNewSelectorToAllNodes)
                {
                    if (amesh.Selector == null) // assign if not already assigned
                        amesh.Selector = triselector;
                }

                sel.addSelector(triselector);
            }
        }

        return sel;
    }

}
