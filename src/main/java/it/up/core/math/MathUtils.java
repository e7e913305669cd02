/*
 * Converts angles between degrees and radians: 180 degrees gives π.
 */
package it.up.core.math;

public class MathUtils
{
	static public double deg2Rad(double dDeg) { return Math.PI * dDeg / 180.0; }
	static public double rad2Deg(double dRad) { return 180.0 * dRad / Math.PI; }
}
