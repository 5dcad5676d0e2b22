package raldario.solve.offline;

import raldario.solve.offline.vi.ValueIterationStd;

/**
 * Decides, after each iteration, whether a value iteration stops.
 */
public interface StopCriteria {
	
	public boolean stop(ValueIterationStd algo);
}
