package com.zenrotec.coppercubeplayer;

/*
Material types:
    0       EMT_SOLID = 0,	Standard solid material.   
    1       EMT_SOLID_2_LAYER,  Solid material with 2 textures. 
    2       EMT_LIGHTMAP, 	Material type with standard lightmap technique. 
    3       EMT_LIGHTMAP_ADD,	Material type with lightmap technique where the result
								of base_color*texture1 + 1*texture2 is written to
								the framebuffer.
    4       EMT_LIGHTMAP_M2,  Material type with standard lightmap technique where the
								result of base_color*texture1*texture2*2 is written to
								the framebuffer.
	5	EMT_LIGHTMAP_M4,		Like EMT_LIGHTMAP_M2, but lightmaps are modulated by 4.
	6	EMT_LIGHTMAP_LIGHTING,	Like EMT_LIGHTMAP, but also supports dynamic lighting.
	7	EMT_LIGHTMAP_LIGHTING_M2,	Like EMT_LIGHTMAP_M2, but also supports dynamic lighting.
	8	EMT_LIGHTMAP_LIGHTING_M4,	Like EMT_LIGHTMAP_M4, but also supports dynamic lighting.9	EMT_DETAIL_MAP, Detail mapped material. The first texture is diffuse color map,
								the second is an additively blended detail texture.
10	EMT_SPHERE_MAP, SphereMap material.
11	EMT_REFLECTION_2_LAYER, Reflection 2 layer material.
12	EMT_TRANSPARENT_ADD_COLOR,	Transparent add color material. Makes the material transparent
								with help of the alpha channel if textures. A texture is made
								transparent based on the brightness of the color: if the red, green,
								and blue component are all zero, the pixel is black, thus transparent.
								A black pixel gets increasingly transparent as it gets brighter. 
13	EMT_TRANSPARENT_ALPHA_CHANNEL, 	Makes the material transparent based on the texture alpha channel:
								The final color is blended together from the color of the rendered
								pixel and the texture pixel based on the alpha value of the
								texture. If the texture contains an alpha channel, it will be
								used automatically. Otherwise, the alpha value of each pixel is
								taken from the alpha component of the vertex color, which can be
								set in the second
14	EMT_TRANSPARENT_ALPHA_CHANNEL_REF, 	Makes the material transparent based on the texture alpha channel: If
								the alpha channel value is greater than 127, a pixel is written to
								the target, otherwise not. This material does not use blending,
								and a fast to render than EMT_TRANSPARENT_ALPHA_CHANNEL, so
								if it is possible to use this,
15	EMT_TRANSPARENT_VERTEX_ALPHA,  Makes the material transparent based on the vertex alpha value.
16	EMT_TRANSPARENT_REFLECTION_2_LAYER, Transparent reflection 2 layer material.
17	EMT_NORMAL_MAP_SOLID, A normal map.
18	EMT_NORMAL_MAP_TRANSPARENT_ADD_COLOR, A normal map.
19	EMT_NORMAL_MAP_TRANSPARENT_VERTEX_ALPHA,  A normal map.
20	EMT_PARALLAX_MAP_SOLID, A parallax (height) map.
21	EMT_PARALLAX_MAP_TRANSPARENT_ADD_COLOR, A parallax (height) map.
22	EMT_PARALLAX_MAP_TRANSPARENT_VERTEX_ALPHA,  A parallax (height) map.  
23	EMT_ONETEXTURE_BLEND, 
24	EMT_TRANSPARENT_ALPHA_CHANNEL_AND_VERTEX_ALPHA,
25  EMT_SOLID_VERTEX_ALPHA_TWO_TEXTURE_BLEND, Standard solid material using vertices alpha for a blend beetween two textures.
*/
public class Material {
	
	public FlaceTexture Tex1;
	public FlaceTexture Tex2;
	
	/**
	 * Holds one of the EMT_ constants below. The helper methods test it by exact value or by
	 * numeric range, so the numbering matters.
	 */
	public int Type;
	public boolean ClampTexture1;
	public boolean Lighting;
	/**
	 * A new material starts with back faces culled and depth writes on. Lighting and ClampTexture1
	 * start false, and Type starts at 0, which is EMT_SOLID.
	 */
	public boolean Backfaceculling = true;
	public boolean ZWriteEnabled = true;
	
	public static final int EMT_SOLID = 0; //Standard solid material.   
	public static final int EMT_SOLID_2_LAYER = 1;  //Solid material with 2 textures.  
	public static final int EMT_LIGHTMAP = 2; 	//Material type with standard lightmap technique. 
	public static final int EMT_LIGHTMAP_ADD = 3;	//Material type with lightmap technique where the result of base_color*texture1 + 1*texture2 is written to the framebuffer.
	public static final int EMT_LIGHTMAP_M2 = 4;  //Material type with standard lightmap technique where the result of base_color*texture1*texture2*2 is written to the framebuffer.
	public static final int EMT_LIGHTMAP_M4 = 5;	//Like EMT_LIGHTMAP_M2, but lightmaps are modulated by 4.
	public static final int EMT_LIGHTMAP_LIGHTING = 6;	//Like EMT_LIGHTMAP, but also supports dynamic lighting.
	public static final int EMT_LIGHTMAP_LIGHTING_M2 = 7;	//Like EMT_LIGHTMAP_M2, but also supports dynamic lighting.
	public static final int EMT_LIGHTMAP_LIGHTING_M4 = 8;	//Like EMT_LIGHTMAP_M4, but also supports dynamic lighting.
	public static final int EMT_DETAIL_MAP = 9; //Detail mapped material. The first texture is diffuse color map, the second is an additively blended detail texture.
	public static final int EMT_SPHERE_MAP = 10; //SphereMap material.
	public static final int EMT_REFLECTION_2_LAYER	= 11; //Reflection 2 layer material.
	public static final int EMT_TRANSPARENT_ADD_COLOR = 12; //Transparent add color material. Makes the material transparent with help of the alpha channel if textures. A texture is made transparent based on the brightness of the color: if the red, green, and blue component are all zero, the pixel is black, thus transparent. A black pixel gets increasingly transparent as it gets brighter. 
	public static final int EMT_TRANSPARENT_ALPHA_CHANNEL =	13;	//Makes the material transparent based on the texture alpha channel: The final color is blended together from the color of the rendered pixel and the texture pixel based on the alpha value of the texture. If the texture contains an alpha channel, it will be used automatically. Otherwise, the alpha value of each pixel is taken from the alpha component of the vertex color, which can be set in the second
	public static final int EMT_TRANSPARENT_ALPHA_CHANNEL_REF = 14; //Makes the material transparent based on the texture alpha channel: If the alpha channel value is greater than 127, a pixel is written to the target, otherwise not. This material does not use blending, and a fast to render than EMT_TRANSPARENT_ALPHA_CHANNEL, so if it is possible to use this,
	public static final int EMT_TRANSPARENT_VERTEX_ALPHA = 15; //Makes the material transparent based on the vertex alpha value.
	public static final int EMT_TRANSPARENT_REFLECTION_2_LAYER = 16; //Transparent reflection 2 layer material.
	public static final int EMT_NORMAL_MAP_SOLID = 17; //A normal map.
	public static final int EMT_NORMAL_MAP_TRANSPARENT_ADD_COLOR = 18; //A normal map.
	public static final int EMT_NORMAL_MAP_TRANSPARENT_VERTEX_ALPHA = 19; //A normal map.
	public static final int EMT_PARALLAX_MAP_SOLID = 20; //A parallax (height) map.
	public static final int EMT_PARALLAX_MAP_TRANSPARENT_ADD_COLOR = 21; //A parallax (height) map.
	public static final int EMT_PARALLAX_MAP_TRANSPARENT_VERTEX_ALPHA = 22; //A parallax (height) map.  
	public static final int EMT_ONETEXTURE_BLEND = 23; 
	public static final int EMT_TRANSPARENT_ALPHA_CHANNEL_AND_VERTEX_ALPHA = 24;	
	public static final int EMT_SOLID_VERTEX_ALPHA_TWO_TEXTURE_BLEND = 25; //Standard solid material using vertices alpha for a blend beetween two textures.	
	public static final int EMT_TRANSPARENT_ALPHA_CHANNEL_REF_MOVING_GRASS = 26; 
	
	/**
	 * One past the highest constant (26 + 1 = 27). It must be raised whenever a new type is added
	 * at the end.
	 */
	public static final int EMT_COUNT = 27;

	
	/**
	 * Copies every field from mat into this material. A null mat leaves this material unchanged.
	 * Textures are shared by reference, not duplicated. The fields copied here must stay the same
	 * as the ones clone() copies.
	 */
	public void setFrom(Material mat) 
	{
		if (mat == null) return;
		Type = mat.Type;
		Tex1 = mat.Tex1;
		Tex2 = mat.Tex2;
		ClampTexture1 = mat.ClampTexture1;
		Lighting = mat.Lighting;
		Backfaceculling = mat.Backfaceculling;
		ZWriteEnabled = mat.ZWriteEnabled;
	}
	
	/**
	 * Returns a shallow copy: both materials point at the same texture objects. It lists the same
	 * fields as setFrom, and a new field must be added to both.
	 */
	public Material clone()
	{
		Material newMat = new Material();
		newMat.Type = Type;
		newMat.Tex1 = Tex1;
		newMat.Tex2 = Tex2;
		newMat.ClampTexture1 = ClampTexture1;
		newMat.Lighting = Lighting;
		newMat.Backfaceculling = Backfaceculling;
		newMat.ZWriteEnabled = ZWriteEnabled;
		return newMat;
	}

	public boolean isLightmap()
	{
		// This range check assumes the lightmap types are numbered consecutively from 2 to 8.
		// Renumbering them, or inserting a constant between them, changes which types count as
		// lightmaps.
		return Type >= EMT_LIGHTMAP && Type <= EMT_LIGHTMAP_LIGHTING_M4; 
	}

	/**
	 * Only these three types return true. Every other type returns false here, including
	 * EMT_TRANSPARENT_ALPHA_CHANNEL_REF, EMT_TRANSPARENT_VERTEX_ALPHA and the transparent normal
	 * and parallax types.
	 */
	public boolean doesNotUseDepthMap()
	{
		switch(Type)
		{
		case EMT_TRANSPARENT_ADD_COLOR:
		case EMT_TRANSPARENT_ALPHA_CHANNEL:
		case EMT_TRANSPARENT_REFLECTION_2_LAYER: 
			return true;
		}
		return false;
	}
	
	/**
	 * This is the same set as doesNotUseDepthMap plus EMT_TRANSPARENT_ALPHA_CHANNEL_REF. Other
	 * types with TRANSPARENT in their name, such as vertex alpha or moving grass, return false
	 * here.
	 */
	public boolean isTransparent()
	{
		switch(Type)
		{
		case EMT_TRANSPARENT_ADD_COLOR:
		case EMT_TRANSPARENT_ALPHA_CHANNEL:
		case EMT_TRANSPARENT_REFLECTION_2_LAYER: 
		case EMT_TRANSPARENT_ALPHA_CHANNEL_REF:
			return true;
		}
		return false;
	}
}
