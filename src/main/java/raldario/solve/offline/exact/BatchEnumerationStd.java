package raldario.solve.offline.exact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

import raldario.common.std.PomdpStd;
import raldario.solve.offline.vi.ValueConvergenceCriteria;
import raldario.solve.offline.vi.ValueFunction;
import raldario.solve.offline.vi.ValueIterationStd;

/**
 * Exact value iteration by batch enumeration: each backup builds, for every action a, every
 * vector R_a + sum_o g_{a,o} of the cross-sum over observations of the back-projections
 * g_{a,o}(s) = gamma sum_s' T(s,a,s') O(a,s',o) alpha(s') of the previous vectors, then removes
 * the dominated vectors, first pointwise, then those that are best at no belief (by a linear
 * program). It starts from the single vector min R / (1 - gamma), so every iterate is a lower
 * bound, and stops by itself once an iteration changes the value function by less than conv
 * (ValueConvergenceCriteria, type 2).
 */
public class BatchEnumerationStd extends ValueIterationStd {
	
	// a vector is kept when it beats all others by more than this at some belief
	private static final double MARGIN = 1e-9;
	
	public BatchEnumerationStd(PomdpStd pomdp, double conv) {
		super(pomdp);
		addStopCriteria(new ValueConvergenceCriteria(conv, 2));
	}
	
	protected ValueFunction initialValueFunction() {
		double[] alpha = new double[_numS];
		Arrays.fill(alpha, extremeReward(false) / (1.0 - _gamma));
		ValueFunction V = new ValueFunction();
		V.add(alpha, -1);
		return V;
	}
	
	protected ValueFunction backup(ValueFunction V) throws Exception {
		ValueFunction all = new ValueFunction();
		for (int a = 0; a < _numA; a++) {
			List<double[]> sums = new ArrayList<double[]>();
			sums.add(_R[a].clone());
			for (int o = 0; o < _numO; o++) {
				List<double[]> next = new ArrayList<double[]>();
				for (double[] alpha : V._alphas) {
					double[] g = new double[_numS];
					for (int s = 0; s < _numS; s++)
						for (int s2 = 0; s2 < _numS; s2++)
							g[s] += _gamma * _T[a][s][s2] * _O[a][s2][o] * alpha[s2];
					for (double[] x : sums) {
						double[] y = x.clone();
						for (int s = 0; s < _numS; s++)
							y[s] += g[s];
						next.add(y);
					}
				}
				sums = next;
			}
			for (double[] x : sums)
				all.add(x, a);
		}
		return prune(all);
	}
	
	private ValueFunction prune(ValueFunction all) {
		int n = all.size();
		boolean[] kept = new boolean[n];
		Arrays.fill(kept, true);
		// pointwise: a vector below or equal to another kept one goes
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n && kept[i]; j++)
				if (j != i && kept[j] && dominates(all._alphas.get(j), all._alphas.get(i)))
					kept[i] = false;
		// by a linear program: max d over beliefs b with b . (alpha_i - alpha_j) >= d for every other
		// kept j; alpha_i goes when d <= MARGIN
		for (int i = 0; i < n; i++) {
			if (!kept[i])
				continue;
			double[] alpha = all._alphas.get(i);
			List<LinearConstraint> constraints = new ArrayList<LinearConstraint>();
			for (int j = 0; j < n; j++) {
				if (j == i || !kept[j])
					continue;
				double[] row = new double[_numS + 1];
				for (int s = 0; s < _numS; s++)
					row[s] = alpha[s] - all._alphas.get(j)[s];
				row[_numS] = -1.0;
				constraints.add(new LinearConstraint(row, Relationship.GEQ, 0.0));
			}
			if (constraints.isEmpty())
				continue;
			double[] ones = new double[_numS + 1];
			Arrays.fill(ones, 0, _numS, 1.0);
			constraints.add(new LinearConstraint(ones, Relationship.EQ, 1.0));
			for (int s = 0; s < _numS; s++) {
				double[] row = new double[_numS + 1];
				row[s] = 1.0;
				constraints.add(new LinearConstraint(row, Relationship.GEQ, 0.0));
			}
			double[] objective = new double[_numS + 1];
			objective[_numS] = 1.0;
			double d = new SimplexSolver().optimize(new LinearObjectiveFunction(objective, 0.0),
					new LinearConstraintSet(constraints), GoalType.MAXIMIZE, new NonNegativeConstraint(false)).getValue();
			kept[i] = (d > MARGIN);
		}
		ValueFunction V = new ValueFunction();
		for (int i = 0; i < n; i++)
			if (kept[i])
				V.add(all._alphas.get(i), all._actions.get(i));
		return V;
	}
	
	private static boolean dominates(double[] u, double[] v) {
		for (int s = 0; s < u.length; s++)
			if (u[s] < v[s])
				return false;
		return true;
	}
}
