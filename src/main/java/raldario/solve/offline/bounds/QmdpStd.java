package raldario.solve.offline.bounds;

import java.util.Arrays;

import raldario.common.std.PomdpStd;
import raldario.solve.offline.vi.ValueFunction;
import raldario.solve.offline.vi.ValueIterationStd;

/**
 * The QMDP upper bound: value iteration on the underlying MDP,
 * Q_a(s) = R(s,a) + gamma sum_s' T(s,a,s') max_a' Q_a'(s'), one alpha vector per action.
 * It starts from max R / (1 - gamma), so every iterate is an upper bound too.
 */
public class QmdpStd extends ValueIterationStd {
	
	public QmdpStd(PomdpStd pomdp) {
		super(pomdp);
	}
	
	protected ValueFunction initialValueFunction() {
		ValueFunction V = new ValueFunction();
		double vmax = extremeReward(true) / (1.0 - _gamma);
		for (int a = 0; a < _numA; a++) {
			double[] q = new double[_numS];
			Arrays.fill(q, vmax);
			V.add(q, a);
		}
		return V;
	}
	
	protected ValueFunction backup(ValueFunction Q) {
		double[] v = new double[_numS];
		for (int s = 0; s < _numS; s++) {
			v[s] = Double.NEGATIVE_INFINITY;
			for (double[] q : Q._alphas)
				v[s] = Math.max(v[s], q[s]);
		}
		ValueFunction newQ = new ValueFunction();
		for (int a = 0; a < _numA; a++) {
			double[] q = new double[_numS];
			for (int s = 0; s < _numS; s++) {
				q[s] = _R[a][s];
				for (int s2 = 0; s2 < _numS; s2++)
					q[s] += _gamma * _T[a][s][s2] * v[s2];
			}
			newQ.add(q, a);
		}
		return newQ;
	}
}
