package brivotia.solve.bounds;

/**
 * Lower-bound data returned by GapMin beside UBData.
 */
public class LBData 
{
	// the bound at the initial belief
	public double _lb;
	public double[][] _alphaVectors;
}
