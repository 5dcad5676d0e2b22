/*
 * Checks offline POMDP solvers against computations done independently in the test. QMDP alpha
 * vectors are compared, action by action, with the Q rows of a flat value iteration. Batch
 * enumeration after n iterations is compared with an exhaustive belief-tree expansion at two
 * beliefs, and is also held below the QMDP value and a cap on vectors. The stop criteria are
 * checked by rerunning with one iteration fewer. The qmdp helper is shared by the first two tests,
 * so it fixes one tolerance for both.
 */
package raldario.solve.offline;

import org.junit.Assert;
import org.junit.Test;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.ValueIterationMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

import raldario.common.std.PomdpStd;
import raldario.parser.FileParser;
import raldario.solve.offline.bounds.QmdpStd;
import raldario.solve.offline.exact.BatchEnumerationStd;
import raldario.solve.offline.vi.ValueConvergenceCriteria;
import raldario.solve.offline.vi.ValueFunction;

public class OfflineSolversTest {
	
	/** QMDP run as QmdpTestStd runs it. */
	private static QmdpStd qmdp(PomdpStd pomdp) throws Exception {
		QmdpStd algo = new QmdpStd(pomdp);
		// Tolerance 1e-6 scaled by (1 - gamma) / (2 gamma); for gamma 0.95 this gives about
		// 2.6e-8.
		double epsi = 0.000001 * (1.0 - pomdp.getGamma()) / (2.0 * pomdp.getGamma());
		algo.addStopCriteria(new MaxIterationsCriteria(100));
		algo.addStopCriteria(new ValueConvergenceCriteria(epsi, 2));
		algo.run();
		return algo;
	}
	
	/** The value at b of the best n-step plan, the leaves valued at min R / (1 - gamma), by expanding the belief tree. */
	private static double tree(PomdpStd p, double[] b, int n, double leaf) {
		// Depth zero stands for every step beyond the horizon, valued at the caller's leaf.
		if (n == 0)
			return leaf;
		double best = Double.NEGATIVE_INFINITY;
		for (int a = 0; a < p.nrActions(); a++) {
			double v = 0;
			for (int s = 0; s < p.nrStates(); s++)
				v += b[s] * p.getR()[a].getRawData().get(s);
			for (int o = 0; o < p.nrObservations(); o++) {
				double[] next = new double[p.nrStates()];
				double po = 0;
				// next[s2] sums b[s] T(s, s2) O(s2, o), the belief after a and o before
				// normalising, and po becomes Pr(o | b, a).
				for (int s2 = 0; s2 < p.nrStates(); s2++) {
					for (int s = 0; s < p.nrStates(); s++)
						next[s2] += b[s] * p.getT()[a].getRawData().get(s, s2) * p.getO()[a].getRawData().get(s2, o);
					po += next[s2];
				}
				for (int s2 = 0; s2 < p.nrStates() && po > 0; s2++)
					next[s2] /= po;
				// Observations with zero probability add nothing, and skipping them avoids
				// dividing by zero.
				if (po > 0)
					v += p.getGamma() * po * tree(p, next, n - 1, leaf);
			}
			// With no actions the result stays negative infinity.
			best = Math.max(best, v);
		}
		return best;
	}
	
	@Test
	public void testQmdp() throws Exception {
		// tiger.95 is a fixed point from the start (opening the right door forever is worth Rmax / (1 - gamma)), 1d is not
		for (String model : new String[] {"data/tiger.95.POMDP", "data/1d.POMDP"}) {
			PomdpStd pomdp = FileParser.loadPomdp(model, 0);
			ValueFunction Q = qmdp(pomdp).getValueFunction();
			ValueIterationMTJ vi = new ValueIterationMTJ();
			POMDPFlatMTJ flat = new POMDPFlatMTJ(model, 0);
			// The same tolerance formula as qmdp, so both solvers stop at comparable precision.
			vi.solve(flat, 1e-6 * (1 - flat._gamma) / (2 * flat._gamma), 0);
			Assert.assertEquals(pomdp.nrActions(), Q.size());
			for (int i = 0; i < Q.size(); i++)
				Assert.assertArrayEquals(model, vi._Q[Q._actions.get(i)], Q._alphas.get(i), 1e-5);
		}
	}
	
	@Test
	public void testBatchEnumeration() throws Exception {
		for (String model : new String[] {"data/1d.POMDP", "data/tiger.95.POMDP"}) {
			PomdpStd pomdp = FileParser.loadPomdp(model, 0);
			SparseVector b0 = pomdp.getInitialBeliefState().getPoint().getRawData();
			// the exact values are checked at b0 and at the uniform belief (which has mass on the goal of 1d)
			SparseVector b1 = new SparseVector(pomdp.nrStates());
			for (int s = 0; s < pomdp.nrStates(); s++)
				b1.set(s, 1.0 / pomdp.nrStates());
			double rmin = Double.POSITIVE_INFINITY;
			for (int a = 0; a < pomdp.nrActions(); a++)
				for (int s = 0; s < pomdp.nrStates(); s++)
					rmin = Math.min(rmin, pomdp.getR()[a].getRawData().get(s));
			// QMDP's value at b0 serves as an upper bound for every exact value checked below.
			double upper = qmdp(pomdp).getValueFunction().value(b0);
			for (int n = 1; n <= 5; n++) {
				// A new solver for each n, so the run stops after exactly n iterations.
				BatchEnumerationStd algo = new BatchEnumerationStd(pomdp, 0.1);
				algo.addStopCriteria(new MaxIterationsCriteria(n));
				algo.run();
				for (SparseVector b : new SparseVector[] {b0, b1}) {
					double[] dense = new double[pomdp.nrStates()];
					for (int s = 0; s < dense.length; s++)
						dense[s] = b.get(s);
					// Leaves use the smallest reward over all actions and states, divided by (1 -
					// gamma).
					Assert.assertEquals(model + " after " + n, tree(pomdp, dense, n, rmin / (1 - pomdp.getGamma())), algo.getValueFunction().value(b), 1e-6);
				}
				Assert.assertTrue(algo.getValueFunction().value(b0) <= upper);
				Assert.assertTrue(algo.getStats()._nrVectors <= 15);
			}
		}
	}
	
	@Test
	public void testStopCriteria() throws Exception {
		PomdpStd pomdp = FileParser.loadPomdp("data/1d.POMDP", 0);
		SparseVector b0 = pomdp.getInitialBeliefState().getPoint().getRawData();
		QmdpStd algo = new QmdpStd(pomdp);
		algo.addStopCriteria(new MaxIterationsCriteria(3));
		algo.run();
		// MaxIterationsCriteria(3) alone ends the run after exactly three iterations.
		Assert.assertEquals(3, algo.getStats()._iterations);
		// each measure ends the run at the first iteration that changes the value function by less than epsilon
		for (int type = 0; type < 3; type++) {
			algo = new QmdpStd(pomdp);
			algo.addStopCriteria(new ValueConvergenceCriteria(1e-3, type));
			algo.run();
			double change = ValueConvergenceCriteria.change(algo.getPreviousValueFunction(), algo.getValueFunction(), type, b0);
			Assert.assertTrue(change < 1e-3);
			// The type 2 measure is asserted never below the measure that stopped the run.
			Assert.assertTrue(ValueConvergenceCriteria.change(algo.getPreviousValueFunction(), algo.getValueFunction(), 2, b0) >= change);
			QmdpStd before = new QmdpStd(pomdp);
			// One iteration fewer must still show a change of at least 1e-3, so the stop came at
			// the first qualifying iteration.
			before.addStopCriteria(new MaxIterationsCriteria(algo.getStats()._iterations - 1));
			before.run();
			Assert.assertTrue(ValueConvergenceCriteria.change(before.getPreviousValueFunction(), before.getValueFunction(), type, b0) >= 1e-3);
		}
		// batch enumeration stops by itself
		BatchEnumerationStd exact = new BatchEnumerationStd(pomdp, 0.1);
		exact.run();
		// No criterion is added here, yet the last change must fall below 0.1, the constructor's
		// argument.
		Assert.assertTrue(exact.getStats()._lastChange < 0.1);
	}
}
