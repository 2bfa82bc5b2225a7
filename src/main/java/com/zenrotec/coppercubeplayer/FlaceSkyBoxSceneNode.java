/*
 * Draws a mesh as a sky box. It registers itself only while visible, and it renders centered on
 * the active camera, scaled between that camera's near and far values.
 */
package com.zenrotec.coppercubeplayer;

public class FlaceSkyBoxSceneNode extends FlaceMeshSceneNode {

    @Override
    public void OnRegisterSceneNode(SceneManager mgr) {
        if (Visible)
        {
            mgr.registerNodeForRendering(this);

            super.OnRegisterSceneNode(mgr);
        }
    }

    @Override
    public void render(Renderer renderer) {
        CameraSceneNode currentCamera=TheSceneManager.getActiveCamera();

        if (currentCamera != null && OwnedMesh != null)
        {
            Matrix4 m=new Matrix4(false);
            AbsoluteTransformation.copyTo(m);
            // The node's rotation is kept, but its translation is replaced by the camera position,
            // so the sky moves along with the camera.
            m.setTranslation(currentCamera.getAbsolutePosition());

            // For example, near 1 and far 3000 give a scale of 1500.5.
            float newscale=(currentCamera.getNearValue()+currentCamera.getFarValue())*(0.5f);
            Matrix4 m2=new Matrix4();
            m2.setScale(new Vect3dF(newscale,newscale,newscale));

            renderer.setWorld(m.multiply(m2));

            renderer.drawMesh(OwnedMesh,false);
        }
    }

    //! Creates a clone of this scene node and its children.
    public SceneNode createClone(SceneNode newParent, int oldNodeId, int newNodeId) {
        FlaceSkyBoxSceneNode nb = new FlaceSkyBoxSceneNode();

        cloneMembers(nb, newParent, oldNodeId,newNodeId);

        // The mesh and materials are shared with the clone, and only the box is copied.
        nb.OwnedMesh = OwnedMesh;
        nb.ReadonlyMaterials =ReadonlyMaterials;

        if (Box != null)
            nb.Box = Box.clone();

        return nb;
    }

    public String getTypeAsString() { return "sky"; }
}
