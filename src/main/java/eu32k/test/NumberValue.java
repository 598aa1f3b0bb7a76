/*
 * Message pairing a controller address with its value scaled to 0..1.
 */
package eu32k.test;

public class NumberValue {
	public int address;
	public float value;
}
