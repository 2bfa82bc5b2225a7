/*
 * Draws a textured quad of SizeX by SizeY, centred on the node's absolute position and turned
 * toward the active camera. The constructor builds one buffer of four vertices and two triangles.
 * Each render recomputes the four corners in world coordinates from the camera's position, target
 * and up vector, then draws with an identity world matrix.
 */
package com.zenrotec.coppercubeplayer;

public class FlaceBillBoardSceneNode extends SceneNode {

	public float SizeX;
	public float SizeY;
	public boolean IsVertical;
	public Box3dF Box;
	private Material Mat;
	private MeshBuffer Buffer;
	private S3DVertexUnified Vtx1;
	private S3DVertexUnified Vtx2;
	private S3DVertexUnified Vtx3;
	private S3DVertexUnified Vtx4;
	
	
	public FlaceBillBoardSceneNode()
	{
		Mat = new Material();
		Buffer = new MeshBuffer();
		
		Buffer.Indices = new int[6];
		// Two triangles, 0-2-1 and 0-3-2, share the diagonal from vertex 0 to vertex 2.
		Buffer.Indices[0] = 0; Buffer.Indices[1] = 2; Buffer.Indices[2] = 1;
		Buffer.Indices[3] = 0; Buffer.Indices[4] = 3; Buffer.Indices[5] = 2;
		
		Vtx1 = S3DVertexUnified.createInitialized();
		Vtx2 = S3DVertexUnified.createInitialized();
		Vtx3 = S3DVertexUnified.createInitialized();
		Vtx4 = S3DVertexUnified.createInitialized();
		
		// Vtx1, placed at +horizontal +vertical, gets texture corner (1,1), and Vtx3 at the
		// opposite corner gets (0,0).
		Vtx1.TCoords.X = 1; Vtx1.TCoords.Y = 1;
		Vtx2.TCoords.X = 1; Vtx2.TCoords.Y = 0;
		Vtx3.TCoords.X = 0; Vtx3.TCoords.Y = 0;
		Vtx4.TCoords.X = 0; Vtx4.TCoords.Y = 1;

		Buffer.Vertices = new S3DVertexUnified[4];
		Buffer.Vertices[0] = Vtx1;
		Buffer.Vertices[1] = Vtx2;
		Buffer.Vertices[2] = Vtx3;
		Buffer.Vertices[3] = Vtx4;
	}
	
	@Override
	public Box3dF getBoundingBox() {
		return Box;
	}

	@Override
	public SceneNode createClone(SceneNode parent, int oldNodeId, int newNodeId) 
	{
		// The new node has its own buffer and vertices from its constructor; only sizes, material
		// and box are copied over.
		FlaceBillBoardSceneNode clone = new FlaceBillBoardSceneNode();

		cloneMembers (clone, parent, oldNodeId, newNodeId);
		
		clone.SizeX = SizeX;
		clone.SizeY = SizeY;
		clone.IsVertical = IsVertical;
		
		if (Mat != null)
			clone.Mat = Mat.clone();
		
		if (Box != null)
			clone.Box = Box.clone();
		
		return clone;
	}
	
	@Override
	public void OnRegisterSceneNode(SceneManager sceneManager) 
	{
		if (Visible) 
		{	
			sceneManager.registerNodeForRendering(this, 
					Mat.isTransparent() ? SceneManager.REGISTER_MODE_TRANSPARENT : SceneManager.REGISTER_MODE_DEFAULT);

			super.OnRegisterSceneNode(sceneManager);
		}
	}
	
	@Override
	public void render(Renderer renderer) 
	{
		CameraSceneNode camera = TheSceneManager.getActiveCamera();
		if (camera == null)
			return;
		
		Vect3dF pos = getAbsolutePosition();
		Vect3dF campos = camera.getAbsolutePosition();
		Vect3dF target = camera.getTarget();

		Vect3dF up = camera.getUpVector();
		Vect3dF view = target.substract(campos);
		view.normalize();

		// The side vector is up × view; when up and view are parallel the product is zero, so a
		// vector with up's X and Y swapped is used instead.
		Vect3dF horizontal = up.crossProduct(view);
		if ( horizontal.getLength() == 0 )
		{
			horizontal.set (up.Y, up.X, up.Z);
		}
		horizontal.normalize();
		horizontal.multiplyThisWithScal (0.5f * SizeX);

		Vect3dF vertical = horizontal.crossProduct(view);
		vertical.normalize();
		vertical.multiplyThisWithScal (0.5f *SizeY);

		view.multiplyThisWithScal(1.f);
		
		// For vertical billboards the vertical half extent lies along the world Y axis, so the
		// quad only turns around Y.
		if (IsVertical)
			vertical.set(0, -0.5f * SizeY, 0);
		
		Vtx1.Pos.setTo(pos);
		Vtx1.Pos.addToThis(horizontal);
		Vtx1.Pos.addToThis(vertical);
		
		Vtx2.Pos.setTo(pos);
		Vtx2.Pos.addToThis(horizontal);
		Vtx2.Pos.substractFromThis (vertical);
		
		Vtx3.Pos.setTo(pos);
		Vtx3.Pos.substractFromThis(horizontal);
		Vtx3.Pos.substractFromThis (vertical);
		
		Vtx4.Pos.setTo(pos);
		Vtx4.Pos.substractFromThis (horizontal);
		Vtx4.Pos.addToThis(vertical);

		Buffer.update(true, false);
		
		// The corners are already in world coordinates, so the world matrix is identity.
		renderer.setWorld(new Matrix4());

		Buffer.Mat = Mat;
		renderer.setMaterial(Buffer.Mat, true);
		renderer.drawMeshBuffer(Buffer, true);
	}

	@Override
	public Material getMaterial(int num) {
		// The index is ignored, since the node has one material.
		return Mat;
	}

	@Override
	public int getMaterialCount() {
		return 1;
	}
	
	@Override
	public String getTypeAsString() 
	{
		return "billboard";
	}
}
