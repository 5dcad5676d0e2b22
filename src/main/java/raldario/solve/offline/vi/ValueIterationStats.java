package raldario.solve.offline.vi;

/**
 * What a value iteration did: iterations, time, the last change of the value function (measured
 * as ValueConvergenceCriteria's type 2) and the number of vectors.
 */
public class ValueIterationStats {
	
	public int _iterations;
	public double _time; // seconds
	public double _lastChange = Double.POSITIVE_INFINITY;
	public int _nrVectors;
	
	@Override
	public String toString() {
		return "iterations: " + _iterations + "\ntime: " + _time + " s\nlast change of the value function: " + _lastChange + "\nvectors: " + _nrVectors;
	}
}
