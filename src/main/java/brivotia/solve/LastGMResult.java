/*
 * Process-wide static fields with no instance state: two doubles and three ints.
 */
package brivotia.solve;

public class LastGMResult {

	public static double _lb;
	public static double _ub;
	public static int _numBeliefsLB;
	public static int _numBeliefsUB;
	public static int _numAlphaVec;
	
}
