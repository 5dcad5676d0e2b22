/*
 * Checks GapMin's results on tiger.95. One test runs a full solve and checks that the bounds meet
 * within tolerance, that the solve starts no higher than the final lower bound, and that
 * LastGMResult records the returned result. The other test runs belief pruning of an upper bound
 * under both UB types.
 */
package brivotia.tests;

import fenrotro.Pair;

import brivotia.common.AlphaVector;
import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.GapMin;
import brivotia.solve.LastGMResult;
import brivotia.solve.pbvi;
import brivotia.solve.bounds.BlindStrategy;
import brivotia.solve.bounds.LBData;
import brivotia.solve.bounds.UBData;
import brivotia.solve.bounds.UpperBound;

import no.uib.cipr.matrix.sparse.SparseVector;

import org.junit.Assert;
import org.junit.Test;

public class GapMinBoundsTest {

	@Test
	public void testBoundsMeetAtInitialBelief() throws Exception {
		UpperBound.setUBTypeSawtooth();
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
		GapMin gapMin = new GapMin(pomdp);
		Pair<LBData, UBData> res = gapMin.solve(0);
		double lb = res.first._lb, ub = res.second._ub;
		Assert.assertTrue("LB " + lb + " UB " + ub, lb <= ub && ub - lb <= gapMin._tolerance);

		// the bound GapMin starts from: PBVI on the initial belief from the blind strategy vectors
		SparseVector[] b0 = { pomdp._initBelief };
		// The best blind-strategy vector at the initial belief becomes the only vector that PBVI
		// starts from.
		double[][] blind = { pbvi.evaluateAndBestAlpha(pomdp._initBelief, BlindStrategy.solve(pomdp, gapMin._tolerance)).second };
		double startLB = Double.NEGATIVE_INFINITY;
		// The largest dot product of a PBVI vector with the initial belief is that lower bound's
		// value there.
		for (AlphaVector v : pbvi.solve(pomdp, b0, blind, gapMin._tolerance).first)
			startLB = Math.max(startLB, pomdp._initBelief.dot(v._array));
		Assert.assertTrue("start LB " + startLB + " above " + lb, startLB <= lb);

		// Delta 0 requires LastGMResult to hold exactly the values returned, not recomputed ones.
		Assert.assertEquals(lb, LastGMResult._lb, 0.0);
		Assert.assertEquals(ub, LastGMResult._ub, 0.0);
		Assert.assertEquals(res.second._beliefs.length, LastGMResult._numBeliefsUB);
		Assert.assertEquals(res.first._alphaVectors.length, LastGMResult._numAlphaVec);
		// Each long alpha has one entry per state of the FIB model.
		Assert.assertEquals(gapMin._fib_pomdp._numS, gapMin._lastLongAlphas[0].length);
	}

	@Test
	public void testPruneKeepsInitialBeliefAndDropsBoundedOne() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
		GapMin gapMin = new GapMin(pomdp);
		SparseVector bA = belief(0.8), bB = belief(0.2), bC = belief(0.65);
		// The UB type is set through a static call, so the setting stays in force after the loop.
		// That means LP is left selected for any later code.
		for (int type = 0; type < 2; type++) {
			if (type == 0) UpperBound.setUBTypeSawtooth(); else UpperBound.setUBTypeLP();
			UBData ubData = new UBData();
			ubData._alphaVectorsSet.add(new AlphaVector(new double[] {10, 10}));
			// the others bound the initial belief below its own 9, yet it stays; bC = 0.5 b0 + 0.5 bA
			// gets at most 7.5 from them, below its 8, so it goes; bA and bB get more than their 6
			ubData._beliefsValuesMap.put(pomdp._initBelief, 9);
			ubData._beliefsValuesMap.put(bA, 6);
			ubData._beliefsValuesMap.put(bB, 6);
			ubData._beliefsValuesMap.put(bC, 8);
			// Makes the arrays agree with the four map entries before pruning.
			ubData.reloadArrays();

			// The return value counts removed beliefs; only bC goes.
			Assert.assertEquals(1, gapMin.pruneBeliefsUB(ubData));
			Assert.assertEquals(3, ubData._beliefs.length);
			Assert.assertEquals(3, ubData._values.length);
			Assert.assertTrue(ubData._beliefsValuesMap.containsKey(pomdp._initBelief));
			Assert.assertFalse(ubData._beliefsValuesMap.containsKey(bC));
		}
	}

	/**
	 * A two-state belief; for example, 0.65 gives (0.65, 0.35).
	 */
	private static SparseVector belief(double p0) {
		SparseVector b = new SparseVector(2);
		b.set(0, p0);
		b.set(1, 1 - p0);
		return b;
	}
}
