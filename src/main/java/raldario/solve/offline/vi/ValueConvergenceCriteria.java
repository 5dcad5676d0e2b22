package raldario.solve.offline.vi;

import no.uib.cipr.matrix.sparse.SparseVector;

import raldario.solve.offline.StopCriteria;

/**
 * Stops once an iteration changes the value function by less than epsilon. The type says how the
 * change is measured:
 * 0: at the initial belief of the model;
 * 1: the largest change at the corners of the belief simplex (the states);
 * 2: an upper bound on the largest change over all beliefs (max-norm), without linear programs:
 * the larger of max over new alpha of min over old beta of max_s (alpha - beta)(s), and the same
 * with old and new swapped.
 */
public class ValueConvergenceCriteria implements StopCriteria {
	
	private double _epsilon;
	private int _type;
	
	public ValueConvergenceCriteria(double epsilon, int type) {
		_epsilon = epsilon;
		_type = type;
	}
	
	public boolean stop(ValueIterationStd algo) {
		return change(algo.getPreviousValueFunction(), algo.getValueFunction(), _type, algo._b0) < _epsilon;
	}
	
	public static double change(ValueFunction oldV, ValueFunction newV, int type, SparseVector b0) {
		if (type == 0)
			return Math.abs(newV.value(b0) - oldV.value(b0));
		double change = 0;
		if (type == 1) {
			for (int s = 0; s < b0.size(); s++) {
				SparseVector e = new SparseVector(b0.size());
				e.set(s, 1.0);
				change = Math.max(change, Math.abs(newV.value(e) - oldV.value(e)));
			}
			return change;
		}
		return Math.max(bound(newV, oldV), bound(oldV, newV));
	}
	
	/** An upper bound on max over beliefs of u(b) - v(b). */
	private static double bound(ValueFunction u, ValueFunction v) {
		double max = Double.NEGATIVE_INFINITY;
		for (double[] alpha : u._alphas) {
			double min = Double.POSITIVE_INFINITY;
			for (double[] beta : v._alphas) {
				double d = Double.NEGATIVE_INFINITY;
				for (int s = 0; s < alpha.length; s++)
					d = Math.max(d, alpha[s] - beta[s]);
				min = Math.min(min, d);
			}
			max = Math.max(max, min);
		}
		return max;
	}
}
