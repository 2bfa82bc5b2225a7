/*
 * Writes diagnostic messages to standard output through print.
 */
package com.zenrotec.coppercubeplayer;

public class Debug {

	public static void print(String string)
	{
		System.out.println(string);		
	}
	
	public static void printError(Error err, String string)
	{
	}
}
