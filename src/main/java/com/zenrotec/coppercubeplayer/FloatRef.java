package com.zenrotec.coppercubeplayer;

/**
 * Mutable out-parameter holder; its field is a double despite the name.
 */
public class FloatRef {
	public double N; // like a C++ reference but for float in Java...
}
