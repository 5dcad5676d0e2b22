package brivotia.tests;

import java.util.Iterator;
import java.util.Set;

import fenrotro.CCommon;

import brivotia.common.AlphaVector;
import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.bounds.BlindStrategy;
import brivotia.solve.pbvi;

import no.uib.cipr.matrix.sparse.SparseVector;

import org.junit.Assert;
import org.junit.Test;

public class pbviTest {
		
	/**
	 * Runs PBVI on a fixed belief set, starting from the blind strategy alpha vectors.
	 *
	 * @throws Exception the exception
	 */
	@Test
	public void testSolve () throws Exception {

		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);

		// The blind strategy alpha vectors are the starting vectors handed to pbvi.solve.
		double[][] blindPolicy = BlindStrategy.solve(pomdp, 0.25);

		// create the belief set
		SparseVector[] beliefSet = new SparseVector[5];
		// Vectors are sized by _numS, but only states 0 and 1 are set, so the beliefs sum to 1
		// only for a two-state model.
		beliefSet[0] = new SparseVector(pomdp._numS);
		beliefSet[0].set(0, 0.5);
		beliefSet[0].set(1, 0.5);
		beliefSet[1] = new SparseVector(pomdp._numS);
		beliefSet[1].set(0, 0.15);
		beliefSet[1].set(1, 0.85);
		beliefSet[2] = new SparseVector(pomdp._numS);
		beliefSet[2].set(0, 0.85);
		beliefSet[2].set(1, 0.15);
		beliefSet[3] = new SparseVector(pomdp._numS);
		beliefSet[3].set(0, 0.9698);
		beliefSet[3].set(1, 0.0302);
		beliefSet[4] = new SparseVector(pomdp._numS);
		beliefSet[4].set(0, 0.0302);
		beliefSet[4].set(1, 0.9698);

		Set<AlphaVector> policy = pbvi.solve(pomdp, beliefSet, blindPolicy, 0.0025).first;
		
		System.out.println ("pbvi alpha vectors:");
		
		double[][] vectors = new double[policy.size()][];
		Iterator<AlphaVector> iter = policy.iterator();
		for (int i = 0; i < vectors.length; i++) {
			vectors[i] = iter.next()._array;
			System.out.println ("Alpha vector:\n" + POMDPFlatMTJ.toString(vectors[i]));
		}
		
		// The vector that is best at the uniform belief is checked; the set's iteration order
		// depends on the hashing of the JDK, so it is not used to pick it.
		double[] v = pbvi.evaluateAndBestAlpha(beliefSet[0], vectors).second;
		for (int s = 0; s < pomdp._numS; s++) {
			// After pruning to 4 significant figures, every state must equal 19.32 exactly.
			double prune = CCommon.pruneToSignificantFigures(v[s], 4);
			Assert.assertFalse ("test failed on state " + s + " with value " + prune, (prune != 19.32));
		}
	}
}
