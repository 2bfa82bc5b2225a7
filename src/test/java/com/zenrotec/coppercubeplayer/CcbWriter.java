package com.zenrotec.coppercubeplayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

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

	//! a mat4 record of a translation to (x, y, z)
	public CcbWriter translation(float x, float y, float z)
	{
		return f32(1).f32(0).f32(0).f32(0).f32(0).f32(1).f32(0).f32(0).f32(0).f32(0).f32(1).f32(0).f32(x).f32(y).f32(z).f32(1);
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
		return scene(name, -0.1f);
	}

	//! the same with the given gravity
	public static CcbWriter scene(String name, float gravity)
	{
		return new CcbWriter().i32(0).str(name).i32(0xff202040)
			.f32(gravity).bool(false).f32(0.01f).i32(0xff808080).i32(0xff404040).f32(1).f32(1)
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

	//! a dummy node at the origin (identity matrix, box of 1 around it) up to its count of animators
	public CcbWriter dummyNode(int id, String name)
	{
		return node("fdmy", id, name, 0, 0, 0).translation(0, 0, 0).box(-1, -1, -1, 1, 1, 1);
	}

	//! a handler record whose one action makes the node with the given id invisible
	public CcbWriter hidingHandler(int id)
	{
		return i32(1).code("cinv").i32(0).i32(id).bool(false);
	}

	//! a TEXT or SOUN payload: the name, then the embedded file
	public static CcbWriter embedded(String name, byte[] file)
	{
		return new CcbWriter().str(name).bytes(file);
	}

	//! a material record of the given type with one texture ("" for none), back faces culled
	public CcbWriter material(int type, String tex)
	{
		return i32(type).str(tex).str("").bool(false).bool(true).bool(true).bool(false);
	}

	/**
	 * A standard buffer record: a square quad at height y from -size to size on X and Z, facing
	 * up, with the given texture.
	 */
	public CcbWriter quadBuffer(String tex, float size, float y)
	{
		material(0, tex).i32(MeshBuffer.EVT_STANDARD).i32(4);
		for (int i=0; i<4; ++i)
		{
			float x = (i == 0 || i == 3) ? -size : size;
			float z = (i < 2) ? -size : size;
			vec3(x, y, z).vec3(0, 1, 0).i32(0xffffffff).vec2(x > 0 ? 1 : 0, z > 0 ? 1 : 0).vec2(0, 0);
		}
		return i32(6).i32(0).i32(2).i32(1).i32(0).i32(3).i32(2);
	}

	//! a mesh record of one quadBuffer
	public CcbWriter mesh(String tex, float size, float y)
	{
		return i32(1).quadBuffer(tex, size, y);
	}

	//! a colliding mesh node (fmsh) holding one quad, with no animators and children
	public CcbWriter floorNode(int id, String name, String tex, float size, float y)
	{
		return node("fmsh", id, name, 0, 0, 0).bool(true).bool(false).mesh(tex, size, y).i32(0).i32(0);
	}

	//! a PNG image of the given size, made at run time
	public static byte[] png(int width, int height)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	//! a WAV file of silence, 8 bit mono at 8000 Hz, with the given count of samples
	public static byte[] wav(int samples)
	{
		ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples);
		b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short)1).putShort((short)1);
		b.putInt(8000).putInt(8000).putShort((short)1).putShort((short)8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
		for (int i=0; i<samples; ++i)
			b.put((byte)128);
		return b.array();
	}
}
