/*
 * Holds a rotation quaternion as four public floats, with W as the scalar part (1 in the
 * identity), and provides both in-place and allocating arithmetic. setFromEuler and toEuler
 * convert between Euler angles in radians and quaternion form. slerp blends two quaternions into
 * this one, and getMatrix_transposed writes the matching rotation into a Matrix4. copyTo and the
 * methods ending in This change their target or receiver, while clone and multiplyWith return new
 * instances; slerp relies on that split so that its inputs stay unchanged.
 */
package com.zenrotec.coppercubeplayer;

public class Quaternion {

    public float X;
    public float Y;
    public float Z;
    public float W;

    /**
     * The default is the identity rotation (0, 0, 0, 1), not an all-zero quaternion.
     */
    public Quaternion() {
        X= 0;
    	Y= 0;
    	Z= 0;
    	W = 1;

    }

    public Quaternion(float x, float y, float z, float w) {
        X = x;
        Y = y;
        Z = z;
        W = w;

    }

    public Quaternion clone() {
		return new Quaternion(X, Y, Z, W);
    }

    public void copyTo(Quaternion target)
    {
		target.X = X;
		target.Y = Y;
		target.Z = Z;
		target.W = W;
    }

    public Quaternion multiplyWith(float s)
    {
        // returns a quaternion simlar to this but with every parameter multiplied by s
        return new Quaternion(X * s, Y * s, Z * s, W * s);
    }


    // multiplies all variables of this quaternion with s
    public void multiplyThisWith(float s)
    {
        X *= s;
        Y *= s;
        Z *= s;
        W *= s;
    }

    /**
     * Returns this, so a result from multiplyWith can be accumulated in one expression, as slerp
     * does.
     */
    public Quaternion addToThis(Quaternion addTo)
    {
		X += addTo.X;
		Y += addTo.Y;
		Z += addTo.Z;
		W += addTo.W;
		return this;
    }


    // Sets this quaternion from euler angles (in radians) and normalizes it
    public void setFromEuler(float x, float y, float z)
    {
        // The quaternion is built from half angles. For example, x = PI, y = z = 0 gives cr = 0,
        // sr = 1, cp = cy = 1 and sp = sy = 0, which yields (1, 0, 0, 0).
        x *= 0.5f;
        y *= 0.5f;
        z *= 0.5f;

        float cr = (float) Math.cos(x);
        float sr = (float) Math.sin(x);
        float cp = (float) Math.cos(y);
        float sp = (float) Math.sin(y);
        float cy = (float) Math.cos(z);
        float sy = (float) Math.sin(z);

        float cpcy = cp * cy;
        float spcy = cy * sp;

        float cpsy = cp * sy;
        float spsy = sp * sy;

        X = sr * cpcy - cr * spsy;
        Y = cr * spcy + sr * cpsy;
        Z = cpsy * cr - spcy * sr;
        W = cr * cpcy + sr * spsy;

        normalize();
    }


    // normalizes the quaternion
    public void normalize()
    {
        final float n = X*X + Y*Y + Z*Z + W*W;
        // An exact unit length skips the square root; any other length is scaled by 1/sqrt(n).
        if (n == 1) return;
    
        multiplyThisWith(1.0f / (float)Math.sqrt(n));
    }


    /**
     * Writes into this the blend of q1 and q2, with time 0 giving q1. this may be q1 or q2,
     * because the result is built in a separate instance and copied only at the end.
     */
    public void slerp (Quaternion q1, Quaternion q2,  float time)
	{
		float angle = q1.dotProduct(q2);

		// A negative dot product means the two are more than 90 degrees apart in 4D, so q1 is
		// negated in a fresh copy to take the shorter arc.
		if (angle < 0.0f)
		{
			q1 = q1.multiplyWith(-1.0f);
			angle *= -1.0f;
		}

		final float threshold = (float) .05;

		float scale0;
		float scale1;

		// calculate coefficients

		if ((1.0f + angle) > threshold)
		{
			// When the dot product is above 0.95, sin(theta) is near zero, so a plain linear blend
			// replaces the division. Its result is not normalized.
			if ((1.0f - angle) >= threshold)
			{
				// standard case (slerp)
				final float theta = (float)Math.acos(angle);
				final float invsintheta = 1.0f/(float) Math.sin(theta);
				scale0 = (float) Math.sin((1.0f - time) * theta) * invsintheta;
				scale1 = (float) Math.sin((time * theta)) * invsintheta;
			}
			else
			{
				// nlerp
				scale0 = 1.0f - time;
				scale1 = time;
			}
		}
		else
		{
			// there are two singularities close to 180deg which we need to
			// catch in every case even if we use fsel. ( (angle +-1 ) * PI ) /2;

			q2 = new Quaternion(-q1.Y, q1.X, -q1.W, q1.Z); 
			
			// Here q2 is replaced by (-Y, X, -W, Z) of q1, which has a zero dot product with q1.
			// time 0 gives q1, and time 0.5 gives that perpendicular quaternion.
			final float theta = (float) Math.PI *  (0.5f - time);
			scale0 = (float) Math.sin(theta);
			scale1 = (float) Math.sin((float) Math.PI * time);
		}
		
		Quaternion r = q1.multiplyWith(scale0);
		r = r.addToThis(q2.multiplyWith(scale1));
		
		this.X = r.X;
		this.Y = r.Y;
		this.Z = r.Z;
		this.W = r.W;
	}

    
    public float dotProduct(final Quaternion other)
    {
        return (X * other.X) + (Y * other.Y) + (Z * other.Z) + (W * other.W);
    }

    /**
     * Returns a new Matrix4 filled by getMatrix_transposed.
     */
    public Matrix4 getMatrix()
    {
    	Matrix4 m = new Matrix4(false);
    	getMatrix_transposed(m);
    	return m;
    }
    
    // Writes the rotation matrix of this quaternion into the given matrix
    public void getMatrix_transposed(Matrix4 mat)
    {
        // All nine rotation entries are derived from X, Y, Z and W. The m12–m14 and m03, m07, m11
        // slots are zeroed, and m15 is set to 1.
        mat.m00= 1.0f - 2.0f * Y * Y - 2.0f * Z * Z;
        mat.m04= 2.0f * X * Y + 2.0f * Z * W;
        mat.m08= 2.0f * X * Z - 2.0f * Y * W;
        mat.m12= 0.0f;

        mat.m01= 2.0f * X * Y - 2.0f * Z * W;
        mat.m05= 1.0f - 2.0f * X * X - 2.0f * Z * Z;
        mat.m09= 2.0f * Z * Y + 2.0f * X * W;
        mat.m13= 0.0f;

        mat.m02= 2.0f * X * Z + 2.0f * Y * W;
        mat.m06= 2.0f * Z * Y - 2.0f * X * W;
        mat.m10= 1.0f - 2.0f * X * X - 2.0f * Y * Y;
        mat.m14= 0.0f;

        mat.m03= 0.0f;
        mat.m07= 0.0f;
        mat.m11= 0.0f;
        mat.m15= 1.0f;
        // The entries were just overwritten, so the identity flag is cleared.
        mat.bIsIdentity = false;
    }    
    
    
    // calculates the euler angles for this quaternion
    public void toEuler(final Vect3dF euler)
    {
        float sqw = W*W;
        float sqx = X*X;
        float sqy = Y*Y;
        float sqz = Z*Z;
    
        // Results are in radians. The asin argument is clamped to [-1, 1] because rounding can
        // push it slightly outside, and asin of such a value is NaN.
        euler.Z = (float) Math.atan2(2.0 * (X*Y + Z*W),(sqx - sqy - sqz + sqw));
        euler.X = (float) Math.atan2(2.0 * (Y*Z + X*W),(-sqx - sqy + sqz + sqw));
        euler.Y = (float) Math.asin( Core.clamp(-2.0f * (X*Z - Y*W), -1.0f, 1.0f) );
    }    
    
    
    public String toString()
    {
    	return "(x: " + X + " y:" + Y + " z:" + Z + " w:" + W + ")";
    }
}
