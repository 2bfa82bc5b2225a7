package com.zenrotec.coppercubeplayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes def.ccb documents for the tests, in the layout that FlaceLoader reads.
 */
public class CcbWriter
{
	private ByteArrayOutputStream Bytes = new ByteArrayOutputStream();
	private DataOutputStream Out = new DataOutputStream(Bytes);

	//! a new document: the header, then chunks
	public static CcbWriter document()
	{
		CcbWriter w = new CcbWriter();
		w.Bytes.write('C');
		w.Bytes.write('C');
		w.Bytes.write('B');
		w.Bytes.write(1);
		return w;
	}

	public CcbWriter i32(int v)
	{
		try { Out.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); }
		return this;
	}

	public CcbWriter f32(float v)
	{
		try { Out.writeFloat(v); } catch (IOException e) { throw new RuntimeException(e); }
		return this;
	}

	public CcbWriter bool(boolean v)
	{
		Bytes.write(v ? 1 : 0);
		return this;
	}

	public CcbWriter str(String s)
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		i32(b.length);
		Bytes.write(b, 0, b.length);
		return this;
	}

	public CcbWriter bytes(byte[] b)
	{
		Bytes.write(b, 0, b.length);
		return this;
	}

	//! a type code or chunk tag such as "fcam"
	public CcbWriter code(String s)
	{
		return i32(FlaceLoader.getTypeCode(s));
	}

	public CcbWriter vec2(float x, float y)
	{
		return f32(x).f32(y);
	}

	public CcbWriter vec3(float x, float y, float z)
	{
		return f32(x).f32(y).f32(z);
	}

	public CcbWriter box(float x1, float y1, float z1, float x2, float y2, float z2)
	{
		return vec3(x1, y1, z1).vec3(x2, y2, z2);
	}

	public CcbWriter chunk(String tag, CcbWriter payload)
	{
		byte[] b = payload.toByteArray();
		code(tag).i32(b.length);
		return bytes(b);
	}

	public byte[] toByteArray()
	{
		return Bytes.toByteArray();
	}

	//! a CONF payload with the given orientation and start scene
	public static CcbWriter conf(boolean portrait, int startScene)
	{
		return new CcbWriter().bool(portrait).str("Test").str("Loading $PROGRESS$").i32(0xff000000)
			.bool(false).bool(true).i32(startScene).i32(SceneManager.REDRAW_EVERY_FRAME).i32(60);
	}

	//! the start of a free 3D SCEN payload, up to its count of nodes, which the caller writes
	public static CcbWriter scene(String name)
	{
		return new CcbWriter().i32(0).str(name).i32(0xff202040)
			.f32(-0.1f).bool(false).f32(0.01f).i32(0xff808080).i32(0xff404040).f32(1).f32(1)
			.bool(false).vec3(0, 0, 0).vec3(0, 0, 0);
	}

	/**
	 * The common part of a node record up to its body: type, id, name, position, no rotation,
	 * scale 1, visible, culling 0.
	 */
	public CcbWriter node(String type, int id, String name, float x, float y, float z)
	{
		return code(type).i32(id).str(name).vec3(x, y, z).vec3(0, 0, 0).vec3(1, 1, 1).bool(true).i32(0);
	}

	//! a camera node with no animators and children
	public CcbWriter camera(int id, String name, boolean active, float x, float y, float z, float tx, float ty, float tz)
	{
		return cameraNode(id, name, active, x, y, z, tx, ty, tz).i32(0).i32(0);
	}

	//! a camera node up to its count of animators, which the caller writes
	public CcbWriter cameraNode(int id, String name, boolean active, float x, float y, float z, float tx, float ty, float tz)
	{
		return node("fcam", id, name, x, y, z).bool(active).vec3(tx, ty, tz).vec3(0, 1, 0)
			.f32(1.2566371f).f32(0).f32(0.1f).f32(3000);
	}
}
