/*
 * Per-program record: the id, flags for which vertex data and lights the program uses, blend
 * settings, the shader callback, the shader sources, and int fields prefixed loc, filled
 * elsewhere.
 */
package com.zenrotec.coppercubeplayer;

public class RendererMaterialProgram
{
	int programId;
	public boolean UsesLights;
    public boolean UsesColors;
    public boolean UsesTCoords2;
    public boolean UsesNormals;
	
    public int blenddfactor;
    public int blendsfactor;
    public boolean blendenabled;
	
    public int locFogDensity;
    public int locLightPositions;
	public int locLightColors;
    public int locNormalMatrix;
    public int locModelViewMatrix;
    public int locModelWorldMatrix;
    
    public int locWindStrength;
    
	public int locDirectionalLight;
	public int locDirectionalLightColor;
	public int locFogColor;
	public int locAmbientLight;

    public int locWorldViewProj;
    
    public IShaderConstanctCallback ShaderCallback;
    
    //! kept to build the program again in a new GL context
    public String VertexShaderSource;
    public String FragmentShaderSource;

	public int locGrassMovement;
	
}
