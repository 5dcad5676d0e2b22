package brivotia.tests.bounds;

import java.util.Set;

import brivotia.common.AlphaVector;
import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.pbvi;
import brivotia.solve.bounds.BlindStrategy;
import brivotia.solve.bounds.FIBMTJ;
import brivotia.solve.bounds.MDPMTJ;
import brivotia.solve.bounds.QMDPMTJ;
import brivotia.solve.bounds.UpperBound;

import no.uib.cipr.matrix.sparse.SparseVector;

import org.junit.Assert;
import org.junit.Test;

public class BoundsTest {

	private static SparseVector belief(double p) {
		SparseVector b = new SparseVector(2);
		b.set(0, p);
		b.set(1, 1 - p);
		return b;
	}

	/** PBVI lower bound at b, started from the blind vectors. */
	private static double pbviLB(POMDPFlatMTJ pomdp, SparseVector b) throws Exception {
		SparseVector[] beliefSet = { belief(0.5), belief(0.85), belief(0.15), belief(0.9698), belief(0.0302) };
		Set<AlphaVector> policy = pbvi.solve(pomdp, beliefSet, BlindStrategy.solve(pomdp, 0.25), 0.0025).first;
		double[][] vectors = new double[policy.size()][];
		int i = 0;
		for (AlphaVector v : policy)
			vectors[i++] = v._array;
		return pbvi.evaluateBeliefPoint(b, vectors);
	}

	/**
	 * On tiger.95 at the uniform initial belief. By hand: the MDP opens the safe door forever,
	 * V = 10 / 0.05 = 200; QMDP's best is listening, -1 + 0.95 * 200 = 189; FIB's listening value
	 * x satisfies x = -1 + 0.95 (10 + 0.95 x), so x = 8.5 / (1 - 0.95^2) = 87.1795.
	 */
	@Test
	public void testOrderAtInitialBelief() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
		MDPMTJ mdp = new MDPMTJ();
		mdp.solve(pomdp, 1e-6, 0);
		QMDPMTJ qmdp = new QMDPMTJ();
		qmdp.solve(pomdp, 1e-6, 0);
		FIBMTJ fib = new FIBMTJ();
		fib.solve(pomdp, 1e-6, 0);

		double vMDP = mdp.getBound(pomdp._initBelief);
		double vQMDP = qmdp.getBound(pomdp._initBelief);
		double vFIB = fib.getBound(pomdp._initBelief);
		double lb = pbviLB(pomdp, pomdp._initBelief);
		System.out.println("MDP " + vMDP + " QMDP " + vQMDP + " FIB " + vFIB + " PBVI " + lb);

		Assert.assertEquals(200, vMDP, 1e-4);
		Assert.assertEquals(189, vQMDP, 1e-4);
		Assert.assertEquals(8.5 / (1 - 0.95 * 0.95), vFIB, 1e-4);
		Assert.assertTrue(vMDP >= vQMDP && vQMDP >= vFIB && vFIB >= lb);
	}

	/**
	 * FIB on the model augmented with the beliefs 0.85, 0.15 and 0.5 (states 2, 3, 4). Listening
	 * at the uniform belief leads to 0.85 or 0.15 with probability 0.5 each, opening a door back to
	 * the uniform belief, so the uniform state's value follows from the augmented states' values
	 * alone; each augmented value lies between PBVI's lower bound and FIB on the plain model.
	 */
	@Test
	public void testFIBOnAugmentedModel() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
		FIBMTJ fib = new FIBMTJ();
		fib.solve(pomdp, 1e-6, 0);

		SparseVector[] beliefSet = { belief(0.85), belief(0.15), belief(0.5) };
		double[] values = new double[beliefSet.length];
		for (int i = 0; i < beliefSet.length; i++)
			values[i] = fib.getBound(beliefSet[i]);
		UpperBound.setUBTypeSawtooth();
		POMDPFlatMTJ augPomdp = POMDPFlatMTJ.constructAugmentedPOMDP(pomdp, beliefSet, values, fib._Q);

		FIBMTJ augFib = new FIBMTJ();
		augFib.solve(augPomdp, 1e-6, 0);

		double[] v = new double[beliefSet.length];
		for (int i = 0; i < beliefSet.length; i++) {
			v[i] = Double.NEGATIVE_INFINITY;
			for (double[] q : augFib._Q)
				v[i] = Math.max(v[i], q[pomdp._numS + i]);
			System.out.println("belief " + beliefSet[i].get(0) + ": augmented FIB " + v[i] + ", FIB " + values[i]);
			Assert.assertTrue(v[i] <= values[i] + 1e-6);
			Assert.assertTrue(v[i] >= pbviLB(pomdp, beliefSet[i]));
		}
		// listen: -1 + 0.95 (0.5 v(0.85) + 0.5 v(0.15)); open: 0.5 (-100 + 10) + 0.95 v(0.5)
		double listen = -1 + 0.95 * (0.5 * v[0] + 0.5 * v[1]);
		double open = -45 + 0.95 * v[2];
		Assert.assertEquals(Math.max(listen, open), v[2], 1e-4);
		Assert.assertTrue(v[2] < values[2] - 1);
		Assert.assertEquals(v[2], augFib.getBound(augPomdp._initBelief), 1e-9);
	}
}
