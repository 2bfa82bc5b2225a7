/*
 * Mutable three-component float vector with public X, Y and Z fields. Each arithmetic operation
 * and normalization comes in two forms: one returns a new vector and leaves this one alone, and
 * the other changes this vector in place. The ReturnMe variants also return this, so calls can be
 * chained. The tolerant comparisons go through Core helpers, while isZero tests for exact
 * equality.
 */
package com.zenrotec.coppercubeplayer;

public class Vect3dF {
	public float X; 
	public float Y;
	public float Z;

	public Vect3dF(float X, float Y, float Z) {  
		this.X = X;
		this.Y = Y;
		this.Z = Z;
	}

	public Vect3dF() {
		this.X = 0;
		this.Y = 0;
		this.Z = 0;
	}

	/**
	 * Builds a new vector from the three fields instead of calling super.clone, so the class does
	 * not need Cloneable.
	 */
	public Vect3dF clone() {
		return new Vect3dF(X,Y,Z);
	}
	
    /**
     * Writes this vector's components into an existing Target, which reuses that object instead of
     * allocating a new one.
     */
    public void copyTo(Vect3dF Target)
    {
        Target.X = X;
        Target.Y = Y;
        Target.Z = Z;
    }

    public Vect3dF substract(Vect3dF other)
    {
        return new Vect3dF(X - other.X, Y - other.Y, Z - other.Z);
    }

    public void substractFromThis(Vect3dF other)
    {
    	X -= other.X; 
    	Y -= other.Y; 
    	Z -= other.Z; 
    }

    public Vect3dF add(Vect3dF other)
    {
        return new Vect3dF(X + other.X, Y + other.Y, Z + other.Z);
    }
    //! this += other
    public void addToThis(Vect3dF other)
    {
    	X += other.X;
    	Y += other.Y;
    	Z += other.Z;
    }
    /**
     * Does the same in-place addition as addToThis but returns this, so calls can be chained, as
     * in v.addToThisReturnMe(a).addToThisReturnMe(b).
     */
    public Vect3dF addToThisReturnMe(Vect3dF other)
    {
    	X += other.X;
    	Y += other.Y;
    	Z += other.Z;
    	return this;
    }
    //! Normalizes the vector.
    //! In case of the 0 vector the result is still 0, otherwise the length of the vector will be 1.
    public void normalize()
    {
    	// The test is on the squared length, so the 1e-7 cutoff means a real length below about
    	// 0.000316. Such vectors are left as they are rather than divided by a near-zero root.
    	float length = X * X + Y * Y + Z * Z;

        if (length > -1e-07F && length < 1e-07F)
            return;

        length = 1.0F / (float) Math.sqrt(length);
    
        X *= length;
        Y *= length;
        Z *= length;
    }
    
    /**
     * Uses the same threshold as normalize, but returns a new vector and gives (0,0,0) for tiny
     * inputs instead of the original tiny values.
     */
    public Vect3dF getNormalized()
    {
    	float length = X * X + Y * Y + Z * Z;

        if (length > -1e-07F && length < 1e-07F)
            return new Vect3dF(0,0,0);

        length = 1.0F / (float) Math.sqrt(length);
    
        return new Vect3dF(X * length, Y *length, Z * length);
    }
    
    /**
     * Multiplies each component by newlength divided by the current length. For example, (3,4,0)
     * with newlength 10 gives a factor of 2 and the result (6,8,0). Near-zero vectors come back
     * unchanged, and this is returned for chaining.
     */
    public Vect3dF setLength(float newlength)
    {
    	float length = X * X + Y * Y + Z * Z;
        if (length > -1e-07F  && length < 1e-07F)
            return this;

        newlength /= (float) Math.sqrt(length);
        X *= newlength;
        Y *= newlength;
        Z *= newlength;
        return this;
    }

    public void set(float x, float y, float z)
    {
    	X = x;
    	Y = y;
    	Z = z;
    }

    public void setTo(Vect3dF other)
    {
    	X = other.X;
    	Y = other.Y;
    	Z = other.Z;
    }
    //! returns if this vector equals the other one, taking floating point rounding errors into account
    public boolean equals(Vect3dF other)
    {
    	return Core.equals(X, other.X) && Core.equals(Y, other.Y) && Core.equals(Z, other.Z);
    }
    
    /**
     * Tolerant zero test through Core.iszero, unlike isZero, which needs every component to be
     * exactly 0.
     */
    public boolean equalsZero()
    {
    	return Core.iszero(X) && Core.iszero(Y) && Core.iszero(Z);
    }
    
    public boolean equalsByFloats(float fx, float fy, float fz)
    {
    	return Core.equals(X, fx) && Core.equals(Y, fy) && Core.equals(Z, fz);
    }

    public boolean isZero() //! returns if the vector is the zero vector 
    {
        return X==0 && Y == 0 && Z == 0;
    }
    
	public float getLength() {
		return (float) Math.sqrt( X*X + Y*Y + Z*Z );
	}
	
	/**
	 * getDistanceTo and getDistanceFrom compute the same Euclidean distance, and the order of the
	 * two vectors does not change the result.
	 */
	public float getDistanceTo(Vect3dF x)
	{
		float resultx = x.X - X;
		float resulty = x.Y - Y;
		float resultz = x.Z - Z;
		return (float) Math.sqrt(resultx*resultx + resulty*resulty + resultz*resultz );
	}

	public float getDistanceFrom(Vect3dF x)
	{
		float resultx = x.X - X;
		float resulty = x.Y - Y;
		float resultz = x.Z - Z;
		return (float) Math.sqrt(resultx*resultx + resulty*resulty + resultz*resultz );
	}

	/**
	 * Returns the squared distance without the square root, which is enough for comparing
	 * distances.
	 */
	public float getDistanceFromSQ(Vect3dF x)
	{
		float resultx = x.X - X;
		float resulty = x.Y - Y;
		float resultz = x.Z - Z;
		return resultx*resultx + resulty*resulty + resultz*resultz ;
	} 
	
	public float getLengthSQ() {
		return X*X + Y*Y + Z*Z;
	}
	
	public Vect3dF multiplyWithScal(float scalar)
	{
		return new Vect3dF(X*scalar, Y*scalar, Z*scalar);
	}

    public void multiplyThisWithScal(float scalar)
    {
    	X *= scalar;
    	Y *= scalar;
    	Z *= scalar;
    }
    
    public Vect3dF multiplyThisWithScalReturnMe(float scalar)
    {
    	X *= scalar;
    	Y *= scalar;
    	Z *= scalar;
    	return this;
    }
    
    public void multiplyThisWithVect(Vect3dF other)
    {
    	X *= other.X;
    	Y *= other.Y;
    	Z *= other.Z;
    }
    
    public Vect3dF multiplyWithVect(Vect3dF other)
	{
		return new Vect3dF(X*other.X, Y*other.Y, Z*other.Z);
	}	
    
    /**
     * Division follows float rules, so a zero component in other gives infinity or NaN instead of
     * throwing an exception.
     */
    public void divideThisThroughVect(Vect3dF other)
    {
    	X /= other.X;
    	Y /= other.Y;
    	Z /= other.Z;
    }
    
    public Vect3dF divideThroughVect(Vect3dF other)
	{
		return new Vect3dF(X/other.X, Y/other.Y, Z/other.Z);
	}	
    
    /**
     * Right-handed cross product, for example (1,0,0) x (0,1,0) = (0,0,1). The result is
     * perpendicular to both inputs.
     */
    public Vect3dF crossProduct(Vect3dF other)
    {
    	return new Vect3dF(Y * other.Z - Z * other.Y,
                Z * other.X - X * other.Z,
                X * other.Y - Y * other.X);
    }
    
    public float dotProduct(Vect3dF other)
    {
        return X*other.X + Y*other.Y + Z*other.Z;
    }

    public Vect3dF getHorizontalAngle()
    {
        //! used for pitch and yaw: Y for Yaw; X for Pitch
    	Vect3dF out = new Vect3dF();
        // Yaw in degrees from atan2(X, Z): a vector along +Z gives 0 and one along +X gives 90.
        // Negative results are shifted into the range [0, 360).
        out.Y = Core.radToDeg((float)Math.atan2(X,Z));

        if (out.Y< 0) out.Y+=360;
        if (out.Y>= 360) out.Y-=360;

        // Pitch is the angle from +Y minus 90, so a horizontal vector gives 0. Straight up (0,1,0)
        // gives -90, which the next lines wrap to 270.
        float x1 = Core.radToDeg((float)Math.atan2((float)Math.sqrt( X*X + Z*Z  ), Y)) - 90;

        out.X = x1;
        if (out.X < 0) out.X +=360;
        if (out.X >= 360) out.X -=360;

        return out;
    }
    
    /**
     * Rotates within the XY plane, around the Z axis, and leaves Z as it is. The old X and Y are
     * saved so that both new values come from the unrotated components.
     */
    public void rotateXYBy(float degrees)
    {
    	double radians = degrees * Core.DEGTORAD;
    	float closecos = (float) Math.cos(radians);
    	float sinus = (float) Math.sin(radians);
    	float tmpx = X;
    	float tmpy = Y;
    
    	set(tmpx* closecos - tmpy * sinus, tmpx * sinus + tmpy * closecos, Z);
    }

    /**
     * Rotates within the YZ plane with the same formula, keeping X unchanged.
     */
    public void rotateYZBy(float degrees)
    {
    	double radians = degrees * Core.DEGTORAD;
    	float closecos = (float) Math.cos(radians);
    	float sinus = (float) Math.sin(radians);
    	float tmpy = Y;
    	float tmpz = Z;
    	
    	set(X, tmpy * closecos - tmpz * sinus,  tmpy * sinus + tmpz * closecos);
    }

    /**
     * Rotates within the XZ plane with the same formula, keeping Y unchanged.
     */
    public void rotateXZBy(float degrees)
    {
    	double radians = degrees * Core.DEGTORAD;
    	float closecos = (float) Math.cos(radians);
    	float sinus = (float) Math.sin(radians);
    	float tmpx = X;
    	float tmpz = Z;
    
    	set( tmpx * closecos - tmpz * sinus, Y, tmpx * sinus + tmpz * closecos);
    }

    /**
     * d = 1 returns this and d = 0 returns other. For example, d = 0.25 gives 75% other and 25% this.
     */
    public Vect3dF getInterpolated(Vect3dF other, float d)
    {
        float inv = 1.0F -d;
        return new Vect3dF(other.X*inv + X*d, other.Y*inv + Y*d, other.Z*inv + Z*d);
    }
    
    public String toString()
	{
		return "(x: " + X + " y:" + Y + " z:" + Z + ")";
	}
}
