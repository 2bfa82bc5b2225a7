/*
 * Holds a 4x4 float transform as sixteen public fields and applies it to points, directions,
 * planes, boxes and 4-component vectors. Points are treated as row vectors: x' = x*m00 + y*m04 +
 * z*m08 + m12, so m12..m14 carry the translation and m03, m07, m11, m15 produce the homogeneous w.
 * The cached flag bIsIdentity lets multiply, getInverse and the identity tests return early, so
 * any method that writes fields clears it, and copyTo, clone and getTransposed carry it over.
 * Builders fill the fields for a projection, a look-at camera, a rotation, a scale or a
 * translation.
 */
package com.zenrotec.coppercubeplayer;

public class Matrix4
{
	public float m00,	m01,	m02,	m03;
	public float m04,	m05,	m06,	m07;
	public float m08,	m09,	m10,	m11;
	public float m12,	m13,	m14,	m15;
	
	/**
	 * Cached "known identity" flag. Because the fields are public, a direct field write leaves it
	 * unchanged, and isIdentity, isTranslateOnly, multiply and getInverse all return early when it
	 * is true.
	 */
	public boolean bIsIdentity = false;
	
	// Construct a new instance of a identity matrix
	public Matrix4()
	{
		makeIdentity();
	}

	// Construct a new instance, with optional initializating as identity matrix.
	public Matrix4(boolean initializeAsIdentity)
	{
		// With false, every field keeps Java's default of 0 and the flag stays false; callers use
		// this when they overwrite all sixteen fields next.
		if (initializeAsIdentity)
			makeIdentity();
	}
	
	public void makeIdentity()
	{
		m00=1.0f; m01=0.0f; m02=0.0f; m03=0.0f;
		m04=0.0f; m05=1.0f; m06=0.0f; m07=0.0f;
		m08=0.0f; m09=0.0f; m10=1.0f; m11=0.0f;
		m12=0.0f; m13=0.0f; m14=0.0f; m15=1.0f;
		bIsIdentity = true;		
	}

	// check if it is the identity matrix
	public boolean isIdentity()
	{
		if (bIsIdentity)
			return true;
			
		bIsIdentity = false;

		// Falls back to an element-by-element test through the Core tolerance helpers, and on
		// success caches the result in bIsIdentity for later calls.
		if(
			Core.isone(m00) &&

			Core.iszero(m01) &&
			Core.iszero(m02) &&
			Core.iszero(m03) &&
			
			Core.iszero(m04) &&
			Core.isone(m05)  &&
			
			Core.iszero(m06) &&
			Core.iszero(m07) &&
			
			Core.iszero(m08) &&
			Core.iszero(m09) &&

			Core.isone(m10)  &&
			Core.iszero(m11) &&
			
			Core.iszero(m12) &&
			Core.iszero(m13) &&
			Core.iszero(m14) &&
			Core.isone (m15)
			)
		{
			bIsIdentity = true;
		}
		
		return bIsIdentity;
	}
	
	// check if it's only a translation matrix
	public boolean isTranslateOnly()
	{
		if (bIsIdentity)
			return true;
			
		boolean translateOnly = false;

		// Same test as isIdentity but skipping m12, m13 and m14, so any translation passes; the
		// result is not cached.
		if(
			Core.isone(m00) &&

			Core.iszero(m01) &&
			Core.iszero(m02) &&
			Core.iszero(m03) &&
			
			Core.iszero(m04) &&
			Core.isone(m05)  &&
			
			Core.iszero(m06) &&
			Core.iszero(m07) &&
			
			Core.iszero(m08) &&
			Core.iszero(m09) &&

			Core.isone(m10)  &&
			Core.iszero(m11) &&
			
			Core.isone (m15)
			)
		{
			translateOnly = true;
		}
		
		return translateOnly;
	}
	
	/**
	 * Compares each element through Core.equals. The parameter type is Matrix4, so this overloads
	 * Object.equals and is picked only when the argument's static type is Matrix4.
	 */
	public boolean equals(Matrix4 other)
	{
		return (
				Core.equals(m00, other.m00) &&
				Core.equals(m01, other.m01) &&
				Core.equals(m02, other.m02) &&
				Core.equals(m03, other.m03) &&
				
				Core.equals(m04, other.m04) &&
				Core.equals(m05, other.m05) &&
				Core.equals(m06, other.m06) &&
				Core.equals(m07, other.m07) &&
				
				Core.equals(m08, other.m08) &&
				Core.equals(m09, other.m09) &&
				Core.equals(m10, other.m10) &&
				Core.equals(m11, other.m11) &&
				
				Core.equals(m12, other.m12) &&
				Core.equals(m13, other.m13) &&
				Core.equals(m14, other.m14) &&
				Core.equals(m15, other.m15)
				);
	}

	public Vect3dF getTranslation()
	{
		return new Vect3dF(m12, m13, m14);
	}

	public Vect3dF getScale()
	{
		// The lengths of the first three columns, so a rotation leaves the scale at 1.
		return new Vect3dF((float)Math.sqrt(m00*m00 + m01*m01 + m02*m02),
			(float)Math.sqrt(m04*m04 + m05*m05 + m06*m06),
			(float)Math.sqrt(m08*m08 + m09*m09 + m10*m10));
	}

	public void rotateVect(Vect3dF vect)
	{
		// The copy is needed because vect.X is overwritten before the Y and Z rows read the old X.
		Vect3dF tmp = vect.clone();
		vect.X = (tmp.X*m00 + tmp.Y*m04 + tmp.Z*m08);
		vect.Y = (tmp.X*m01 + tmp.Y*m05 + tmp.Z*m09);
		vect.Z = (tmp.X*m02 + tmp.Y*m06 + tmp.Z*m10);
	}
	
	// Writes vec rotated by this matrix into destination
	public void rotateVect2(Vect3dF destination, Vect3dF vec)
	{
		// destination must not be the same object as vec, because destination.X is written before
		// the Y and Z rows read vec.X.
		destination.X = (vec.X*m00 + vec.Y*m04 + vec.Z*m08);
		destination.Y = (vec.X*m01 + vec.Y*m05 + vec.Z*m09);
		destination.Z = (vec.X*m02 + vec.Y*m06 + vec.Z*m10);
	}

	public void inverseRotateVect(Vect3dF vect)
	{
		// Multiplies by the transpose of the upper 3x3, which equals the inverse rotation only
		// when that block is orthonormal, with no scale or shear.
		Vect3dF tmp = vect.clone();
		vect.X = (tmp.X*m00 + tmp.Y*m01 + tmp.Z*m02);
		vect.Y = (tmp.X*m04 + tmp.Y*m05 + tmp.Z*m06);
		vect.Z = (tmp.X*m08 + tmp.Y*m09 + tmp.Z*m10);
	}	
	
	public Vect3dF getRotatedVect(Vect3dF vect)
	{
		return new Vect3dF(
				vect.X*m00 + vect.Y*m04 + vect.Z*m08,
				vect.X*m01 + vect.Y*m05 + vect.Z*m09,
				vect.X*m02 + vect.Y*m06 + vect.Z*m10);
	}	
	
	public Vect3dF getTransformedVect(Vect3dF vec)
	{
		return new Vect3dF(
			vec.X*m00 + vec.Y*m04 + vec.Z*m08 + m12,
			vec.X*m01 + vec.Y*m05 + vec.Z*m09 + m13,
			vec.X*m02 + vec.Y*m06 + vec.Z*m10 + m14);
	}	
	
	public void transformVect(Vect3dF vec)
	{
		// Results go into locals first so all three rows read the original components before vec
		// is overwritten.
		float vX = vec.X*m00 + vec.Y*m04 + vec.Z*m08 + m12;
		float vY = vec.X*m01 + vec.Y*m05 + vec.Z*m09 + m13;
		float vZ = vec.X*m02 + vec.Y*m06 + vec.Z*m10 + m14;
		
		vec.X = vX;
		vec.Y = vY;
		vec.Z = vZ;
	}

	// Writes vec transformed by this matrix into destination
	public void transformVect2(Vect3dF destination, Vect3dF vec)
	{
		// As with rotateVect2, destination and vec must be different objects.
		destination.X = (vec.X*m00 + vec.Y*m04 + vec.Z*m08 + m12);
		destination.Y = (vec.X*m01 + vec.Y*m05 + vec.Z*m09 + m13);
		destination.Z = (vec.X*m02 + vec.Y*m06 + vec.Z*m10 + m14);
	}	

	public Vect3dF getTranslatedVect(Vect3dF vec)
	{
		// Adds only the translation; rotation and scale are ignored.
		return new Vect3dF(
			vec.X + m12,
			vec.Y + m13,
			vec.Z + m14);
	}

	public void translateVect(Vect3dF vec)
	{
		vec.X += m12;
		vec.Y += m13;
		vec.Z += m14;
	}
	
	public void transformPlane(Plane3DF plane)
	{
		// The member point is moved with the full transform, while the normal is only rotated and
		// rescaled below.
		Vect3dF member = plane.getMemberPoint();
		transformVect(member);
		
		Vect3dF normal = plane.Normal.clone();
		normal.normalize();

		
		Vect3dF vLocalScals = getScale();

		// Rescales the normal only when every axis scale is nonzero and at least one differs from
		// 1. Example: scale (2,1,1) turns normal (1,1,0) into (0.25,1,0) before rotation and
		// renormalising.
		if( !Core.equals(vLocalScals.X, 0.0f) && !Core.equals(vLocalScals.Y, 0.0f) && !Core.equals(vLocalScals.Z, 0.0f) &&
			(!Core.equals(vLocalScals.X, 1.0f) || !Core.equals(vLocalScals.Y, 1.0f) || !Core.equals(vLocalScals.Z, 1.0f)))	
		{
				normal.X *= 1.0 / (vLocalScals.X*vLocalScals.X);
				normal.Y *= 1.0 / (vLocalScals.Y*vLocalScals.Y);
				normal.Z *= 1.0 / (vLocalScals.Z*vLocalScals.Z);
		}
		
		rotateVect(normal);
		normal.normalize();

		plane.setPlane(member, normal);
		
	}

	// Multiply this matrix with another matrix, returning the results.
	public Matrix4 multiply(Matrix4 secondMat)
	{
		// The product applies secondMat first and then this: a point transformed by the result
		// equals this.transformVect(secondMat.transformVect(p)).
		Matrix4 matout = new Matrix4(false);
		
		if (bIsIdentity)
		{
			// Identity shortcuts copy the other operand, including its flag. In the general branch
			// the result's flag stays false even if the product happens to be identity.
			secondMat.copyTo(matout);
		}
		else
		if (secondMat.bIsIdentity)
			copyTo(matout);
		else
		{	
			matout.m00 = m00*secondMat.m00 + m04*secondMat.m01 + m08*secondMat.m02 + m12*secondMat.m03;
			matout.m01 = m01*secondMat.m00 + m05*secondMat.m01 + m09*secondMat.m02 + m13*secondMat.m03;
			matout.m02 = m02*secondMat.m00 + m06*secondMat.m01 + m10*secondMat.m02 + m14*secondMat.m03;
			matout.m03 = m03*secondMat.m00 + m07*secondMat.m01 + m11*secondMat.m02 + m15*secondMat.m03;

			matout.m04 = m00*secondMat.m04 + m04*secondMat.m05 + m08*secondMat.m06 + m12*secondMat.m07;
			matout.m05 = m01*secondMat.m04 + m05*secondMat.m05 + m09*secondMat.m06 + m13*secondMat.m07;
			matout.m06 = m02*secondMat.m04 + m06*secondMat.m05 + m10*secondMat.m06 + m14*secondMat.m07;
			matout.m07 = m03*secondMat.m04 + m07*secondMat.m05 + m11*secondMat.m06 + m15*secondMat.m07;

			matout.m08 = m00*secondMat.m08 + m04*secondMat.m09 + m08*secondMat.m10 + m12*secondMat.m11;
			matout.m09 = m01*secondMat.m08 + m05*secondMat.m09 + m09*secondMat.m10 + m13*secondMat.m11;
			matout.m10 = m02*secondMat.m08 + m06*secondMat.m09 + m10*secondMat.m10 + m14*secondMat.m11;
			matout.m11 = m03*secondMat.m08 + m07*secondMat.m09 + m11*secondMat.m10 + m15*secondMat.m11;

			matout.m12 = m00*secondMat.m12 + m04*secondMat.m13 + m08*secondMat.m14 + m12*secondMat.m15;
			matout.m13 = m01*secondMat.m12 + m05*secondMat.m13 + m09*secondMat.m14 + m13*secondMat.m15;
			matout.m14 = m02*secondMat.m12 + m06*secondMat.m13 + m10*secondMat.m14 + m14*secondMat.m15;
			matout.m15 = m03*secondMat.m12 + m07*secondMat.m13 + m11*secondMat.m14 + m15*secondMat.m15;
		}
		
		return matout;
	}

	public void multiplyWith1x4Matrix(Vect4dF mat)
	{
		// A full 4-component transform using W for the translation column; the copy keeps the
		// original components while mat is overwritten.
		Vect4dF copy = mat.clone();

		mat.X = copy.X*m00 + copy.Y*m04 + copy.Z*m08 + copy.W*m12;
		mat.Y = copy.X*m01 + copy.Y*m05 + copy.Z*m09 + copy.W*m13;
		mat.Z = copy.X*m02 + copy.Y*m06 + copy.Z*m10 + copy.W*m14;
		mat.W = copy.X*m03 + copy.Y*m07 + copy.Z*m11 + copy.W*m15;
	}
	
	// multiplies with 3d vector instead of 4d, returning the resulting w component.
	public float multiplyWith1x4Matrix2(Vect3dF mat)
	{
		// Treats the input as a point with w = 1, writes the transformed x, y, z back, and returns
		// w so the caller can do the perspective divide.
		float x = mat.X;
		float y = mat.Y;
		float z = mat.Z;
				
		mat.X = m00*x + m04*y + m08*z + m12;
		mat.Y = m01*x + m05*y + m09*z + m13;
		mat.Z = m02*x + m06*y + m10*z + m14;
		return x*m03 + y*m07 + z*m11 + m15;
	}
		
	public boolean getInverse(Matrix4 outmat)
	{
		if (bIsIdentity)
		{
			copyTo(outmat);
			return true;
		}

		// Determinant expanded as the sum of products of complementary 2x2 minors from the first
		// two rows and the last two rows.
		float d =	(m00*m05 - m01*m04) * (m10*m15 - m11*m14) -
					(m00*m06 - m02*m04) * (m09*m15 - m11*m13) +
					(m00*m07 - m03*m04) * (m09*m14 - m10*m13) +
					(m01*m06 - m02*m05) * (m08*m15 - m11*m12) -
					(m01*m07 - m03*m05) * (m08*m14 - m10*m12) +
					(m02*m07 - m03*m06) * (m08*m13 - m09*m12);
		
		// Near-singular matrices are rejected and outmat is left untouched.
		if (d > -0.0000001 && d < 0.0000001)
			return false; 
		
		float invD = 1.0f / d;

		// Each entry is a cofactor scaled by 1/det, so outmat = adjugate / determinant.
		outmat.m00 = invD * (m05*(m10*m15 - m11*m14) + m06*(m11*m13 - m09*m15) + m07*(m09*m14 - m10*m13));
		outmat.m01 = invD * (m09*(m02*m15 - m03*m14) + m10*(m03*m13 - m01*m15) + m11*(m01*m14 - m02*m13));
		outmat.m02 = invD * (m13*(m02*m07 - m03*m06) + m14*(m03*m05 - m01*m07) + m15*(m01*m06 - m02*m05));
		outmat.m03 = invD * (m01*(m07*m10 - m06*m11) + m02*(m05*m11 - m07*m09) + m03*(m06*m09 - m05*m10));
		
		outmat.m04 = invD * (m06*(m08*m15 - m11*m12) + m07*(m10*m12 - m08*m14) + m04*(m11*m14 - m10*m15));
		outmat.m05 = invD * (m10*(m00*m15 - m03*m12) + m11*(m02*m12 - m00*m14) + m08*(m03*m14 - m02*m15));
		outmat.m06 = invD * (m14*(m00*m07 - m03*m04) + m15*(m02*m04 - m00*m06) + m12*(m03*m06 - m02*m07));
		outmat.m07 = invD * (m02*(m07*m08 - m04*m11) + m03*(m04*m10 - m06*m08) + m00*(m06*m11 - m07*m10));
		
		outmat.m08 = invD * (m07*(m08*m13 - m09*m12) + m04*(m09*m15 - m11*m13) + m05*(m11*m12 - m08*m15));
		outmat.m09 = invD * (m11*(m00*m13 - m01*m12) + m08*(m01*m15 - m03*m13) + m09*(m03*m12 - m00*m15));
		outmat.m10 = invD * (m15*(m00*m05 - m01*m04) + m12*(m01*m07 - m03*m05) + m13*(m03*m04 - m00*m07));
		outmat.m11 = invD * (m03*(m05*m08 - m04*m09) + m00*(m07*m09 - m05*m11) + m01*(m04*m11 - m07*m08));
		
		outmat.m12 = invD * (m04*(m10*m13 - m09*m14) + m05*(m08*m14 - m10*m12) + m06*(m09*m12 - m08*m13));
		outmat.m13 = invD * (m08*(m02*m13 - m01*m14) + m09*(m00*m14 - m02*m12) + m10*(m01*m12 - m00*m13));
		outmat.m14 = invD * (m12*(m02*m05 - m01*m06) + m13*(m00*m06 - m02*m04) + m14*(m01*m04 - m00*m05));		
		outmat.m15 = invD * (m00*(m05*m10 - m06*m09) + m01*(m06*m08 - m04*m10) + m02*(m04*m09 - m05*m08));

		// This point is reached only when bIsIdentity was false, so this always clears outmat's
		// flag.
		outmat.bIsIdentity = bIsIdentity;

		return true;
	}
	
	public boolean makeInverse()
	{
		// Inverting into a temporary keeps this unchanged on failure, and getInverse keeps reading
		// this while it writes outmat.
		Matrix4 temp = new Matrix4(false);
		if (getInverse(temp))
		{
			temp.copyTo(this);
			return true;
		}

		return false;
	}
	
	public static float accessAsArray(float[] values, int row, int col)
	{
		// Index order matches asArray, for example row 3, column 0 gives index 12, which is m12,
		// the X translation.
		return values[row*4 + col];
	}

	public float[] asArray()
	{
		float[] ptr = {
				m00, m01, m02, m03, 
				m04, m05, m06, m07,
				m08, m09, m10, m11, 
				m12, m13, m14, m15 };
		
		return ptr;
	}

	public void setByIndex(int index, float value)
	{
		// The flag is cleared even for an index outside 0..15, which writes no field.
		bIsIdentity = false;
		
		switch (index)
		{
		case 0: m00 = value; break;
		case 1: m01 = value; break;
		case 2: m02 = value; break;
		case 3: m03 = value; break;

		case 4: m04 = value; break;
		case 5: m05 = value; break;
		case 6: m06 = value; break;
		case 7: m07 = value; break;

		case 8: m08 = value; break;
		case 9: m09 = value; break;
		case 10: m10 = value; break;
		case 11: m11 = value; break;

		case 12: m12 = value; break;
		case 13: m13 = value; break;
		case 14: m14 = value; break;
		case 15: m15 = value; break;

		default:
			break;
		}
	}
	
	@Override
	public Matrix4 clone()
	{
		// Built with copyTo rather than Object.clone, so the class does not need Cloneable, and
		// the identity flag comes along.
		Matrix4 copy = new Matrix4(false);
		copyTo(copy);
		return copy;
	}

	public void copyTo(Matrix4 dest)
	{
		dest.m00 = m00;
		dest.m01 = m01;
		dest.m02 = m02;
		dest.m03 = m03;
		dest.m04 = m04;
		dest.m05 = m05;
		dest.m06 = m06;
		dest.m07 = m07;
		dest.m08 = m08;
		dest.m09 = m09;
		dest.m10 = m10;
		dest.m11 = m11;
		dest.m12 = m12;
		dest.m13 = m13;
		dest.m14 = m14;
		dest.m15 = m15;
		dest.bIsIdentity = bIsIdentity;
	}

	// Build a matrix using a similar method to D3DXMatrixPerspectiveFovLH.
	public void buildProjectionMatrixPerspectiveFovLH(float fieldOfViewRadians, float aspectRatio, float zNear, float zFar)
	{
		// h is the cotangent of half the field of view. Example: a field of view of PI/2 gives h =
		// 1, and an aspect ratio of 4/3 gives w = 0.75.
		float h = 1.0f / (float) Math.tan(fieldOfViewRadians / 2.0);
		float w = h / aspectRatio;

		// Clears the ten entries not set below; together with the six assignments this covers all
		// sixteen.
		m04=0.0f; m04=m02=m03=m08=m12=m01=m06=m07=m09=m13=0.0f;

		float range = zFar - zNear;
		
		m00 = w;
		m05 = h;
		// With m11 = 1 the output w equals the input z. For zNear 1 and zFar 101: m10 = 1.01 and
		// m14 = -1.01, so z = 1 maps to depth 0 and z = 101 maps to 101/101 = 1.
		m10 = zFar / range;
		m14 = -zNear*zFar / range;
		m11 = 1.0f;
		m15 = 0.0f;
		
		bIsIdentity = false;
	}


	// Builds a left-handed look-at matrix.
	public void buildCameraLookAtMatrixLH( Vect3dF position,	Vect3dF target,	Vect3dF upVector)
	{
		// Needs target distinct from position and upVector not parallel to the view direction;
		// otherwise a vector here or the cross product below has zero length.
		Vect3dF zaxis = target.substract(position);
		zaxis.normalize();

		Vect3dF xaxis = upVector.crossProduct(zaxis);
			xaxis.normalize();

		// Both inputs are unit length and perpendicular, so yaxis needs no normalising.
		Vect3dF yaxis = zaxis.crossProduct(xaxis);

		// The camera axes go into the 3x3 block so that each one becomes a coordinate of the
		// transformed point.
		m00 = xaxis.X;		m01 = yaxis.X;	m02 = zaxis.X;		m03 = 0.0f;
		m04 = xaxis.Y;		m05 = yaxis.Y;	m06 = zaxis.Y;		m07 = 0.0f;
		m08 = xaxis.Z;		m09 = yaxis.Z;	m10 = zaxis.Z;		m11 = 0.0f;

		// The translation is the camera position expressed in the camera axes and negated, which
		// moves the eye to the origin.
		m12 = -xaxis.dotProduct(position);
		m13 = -yaxis.dotProduct(position);
		m14 = -zaxis.dotProduct(position);
		m15=1.0f;
		
		bIsIdentity = false;
	}
	
	public void setRotationDegrees(Vect3dF rotation)
	{
		// DEGTORAD is PI/180, so 90 degrees becomes 1.5707964 radians.
		Vect3dF vec = rotation.multiplyWithScal(Core.DEGTORAD);
		setRotationRadians(vec);
	}

	// Sets the rotational part of the matrix; translation and the last column stay untouched.
	public void setRotationRadians( Vect3dF rotation)
	{
		// X, Y and Z angles each feed their own cosine and sine. Example: (0,0,PI/2) gives m00 =
		// 0, m01 = 1, m04 = -1, m05 = 0, m10 = 1.
		float cy = (float) Math.cos(rotation.X);
		float sy = (float) Math.sin(rotation.X);

		float cp = (float) Math.cos(rotation.Y);
		float sp = (float) Math.sin(rotation.Y);

		float cr = (float) Math.cos(rotation.Z);
		float sr = (float) Math.sin(rotation.Z);

		m00 = cp*cr;
		m01 = cp*sr;
		m02 = -sp;

		float sysp = sy*sp;
		float spcy = sp*cy;

		m04 = sysp*cr - cy*sr;
		m05 = sysp*sr + cy*cr;
		m06 = sy*cp;

		m08 = spcy*cr + sy*sr;
		m09 = spcy*sr - sy*cr;
		m10 = cy*cp;

		bIsIdentity = false;
	}

	// Returns the rotation, as set by setRotation().
	public Vect3dF getRotationDegrees()
	{
		// Y is recovered from m02 = -sin(Y), and C = cos(Y) scales the other entries back out.
		float Y = -(float)Math.asin(m02);
		float C = (float)Math.cos(Y);
		Y *= Core.RADTODEG;

		float rotx, roty, X, Z;

		// When cos(Y) is near zero (Y close to 90 or 270 degrees), X and Z cannot be separated, so
		// X is set to 0 and all the rotation goes into Z. Example: m02 = -1 gives Y = 90 degrees
		// and takes this branch.
		if (Math.abs(C) > 0.000001f)
		{
			float invC = 1.f/C;
			rotx = m10 * invC;
			roty = m06 * invC;
			X = (float)Math.atan2( roty, rotx ) * Core.RADTODEG;
			rotx = m00 * invC;
			roty = m01 * invC;
			Z = (float)Math.atan2( roty, rotx ) * Core.RADTODEG;
		}
		else
		{
			X = 0.0f;
			rotx = m05;
			roty = -m04;
			Z = (float)Math.atan2( roty, rotx ) * Core.RADTODEG;
		}

		// fix values that get below zero
		if ((double)X < 0.0) X += 360.0f;
		// atan2 and asin can return negative angles; adding 360 keeps each result in 0..360.
		if ((double)Y < 0.0) Y += 360.0f;
		if ((double)Z < 0.0) Z += 360.0f;

		return new Vect3dF(X,Y,Z);
	}	

	/**
	 * Writes only m12..m14 and leaves the 3x3 block untouched.
	 */
	public void setTranslation(
		Vect3dF translation) { m12=translation.X; m13=translation.Y; m14=translation.Z; bIsIdentity=false; 
	}

	public void setScale(Vect3dF scaling)
	{
		// Overwrites only the diagonal, so the result is a pure scale only when the other 3x3
		// entries are already zero.
		m00 = scaling.X;
		m05 = scaling.Y;
		m10 = scaling.Z;
		bIsIdentity = false;
	}
	
	public void setScaleXYZ(float x, float y, float z)
	{
		m00 = x;
		m05 = y;
		m10 = z;
		bIsIdentity = false;
	}
	
	// Transforms a axis aligned bounding box by the matrix.
	// Transforms the eight edges of the bounding box and finds a new bounding
	//  box from the transformed 8 edges.
	public void transformBoxEx(Box3dF box)
	{
		// Transform 8 corner points
		Vect3dF[] edges = box.getEdges();
		
		// Corners are transformed in place in the array returned by getEdges.
		for (int i=0;i<8;++i)
			transformVect(edges[i]);

		// now make new box

		box.resetByVector(edges[0]); 
		// The box restarts at the first corner and then grows to contain the other seven, so it
		// stays axis-aligned and can be larger than the rotated box.
		for (int i=1;i<8;++i)
			box.addInternalPointByVector(edges[i]);
	}
	
	public Matrix4 getTransposed()
	{
		Matrix4 t = new Matrix4(false);
		t.m00=m00;
		t.m01=m04;
		t.m02=m08;
		t.m03=m12;
		t.m04=m01;
		t.m05=m05;
		t.m06=m09;
		t.m07=m13;
		t.m08=m02;
		t.m09=m06;
		t.m10=m10;
		t.m11=m14;
		t.m12=m03;
		t.m13=m07;
		t.m14=m11;
		t.m15=m15;
		// The transpose of the identity is the identity, so the flag can be copied.
		t.bIsIdentity=bIsIdentity;
		
		return t;
	}
}
