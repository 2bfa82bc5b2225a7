/*
 * Groups java.nio float buffers for per-vertex attributes and a short index buffer, all
 * package-private.
 */
package com.zenrotec.coppercubeplayer;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class RendererNativeArray
{
	FloatBuffer positionsBuffer;
	FloatBuffer normalsBuffer;
	FloatBuffer colorBuffer;
	FloatBuffer tcoordsBuffer;
	FloatBuffer tcoordsBuffer2;	
	FloatBuffer tangentsBuffer;
	FloatBuffer binormalsBuffer;
	ShortBuffer indexBuffer;
	
}
