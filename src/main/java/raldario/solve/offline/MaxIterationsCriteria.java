package raldario.solve.offline;

import raldario.solve.offline.vi.ValueIterationStd;

/**
 * Stops after a given number of iterations.
 */
public class MaxIterationsCriteria implements StopCriteria {
	
	private int _max;
	
	public MaxIterationsCriteria(int max) {
		_max = max;
	}
	
	public boolean stop(ValueIterationStd algo) {
		return algo.getStats()._iterations >= _max;
	}
}
