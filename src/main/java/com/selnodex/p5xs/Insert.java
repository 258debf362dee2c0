/*
 * Plain holder of one insert's preset values, with no behavior.
 */
package com.selnodex.p5xs;

public class Insert {
	public int power;
	public int ring;
	public int teeth;
	public int irrigation;
	public int resourceId;
	public String insertName;
	public int maxPower;
}
