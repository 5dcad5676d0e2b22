/*
 * Loads POMDP files into POMDPFlatMTJ and prints them, and checks
 * POMDPFlatMTJ.constructAugmentedPOMDP on the tiger.95 model. The augmented test builds one fixed
 * set of beliefs, values and alpha vectors and runs the construction twice, once after each static
 * UpperBound setting. After each run it checks chosen entries of _TO[0][1], and some expected
 * entries differ between the two runs. Because the setting is static, each setter call must come
 * before the construction it is meant to affect.
 */
package brivotia.tests;

import fenrotro.CCommon;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.bounds.UpperBound;

import no.uib.cipr.matrix.sparse.SparseVector;

import org.junit.Assert;
import org.junit.Test;

public class POMDPFlatMTJTest {

	@Test
	public void testMain() throws Exception {
		System.out.println ("\nTest started...\n");
		
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ ("data/1d.POMDP", 0);
		
		System.out.println (pomdp.toString());
	}
	
	@Test
	public void testAugmentedPOMDP () throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ ("data/tiger.95.POMDP", 0);
		
		// Five beliefs over two states, each summing to 1: the uniform one, then two mirrored
		// pairs that swap the weights of states 0 and 1.
		SparseVector[] beliefSet = new SparseVector[5];
		beliefSet[0] = new SparseVector (2);
		beliefSet[0].set (0, 0.5); beliefSet[0].set(1, 0.5);
		beliefSet[1] = new SparseVector (2);
		beliefSet[1].set (0, 0.15); beliefSet[1].set(1, 0.85);
		beliefSet[2] = new SparseVector (2);
		beliefSet[2].set (0, 0.85); beliefSet[2].set(1, 0.15);
		beliefSet[3] = new SparseVector (2);
		beliefSet[3].set (0, 0.9698); beliefSet[3].set(1, 0.0302);
		beliefSet[4] = new SparseVector (2);
		beliefSet[4].set (0, 0.0302); beliefSet[4].set(1, 0.9698);
		// values[k] goes with beliefSet[k]; mirrored beliefs share a value, and values[0] equals
		// both entries of alphaVectors[0].
		double[] values = new double[5];
		values[0] = 89.4671;
		values[1] = 87.8251;
		values[2] = 87.8251;
		values[3] = 91.6716;
		values[4] = 91.6716;
		// Vectors 1 and 2 are mirror images of each other, matching the symmetry of the beliefs.
		double[][] alphaVectors = new double[3][];
		alphaVectors[0] = new double[2]; alphaVectors[0][0] = 89.4671; alphaVectors[0][1] = 89.4671;
		alphaVectors[1] = new double[2]; alphaVectors[1][0] = -14.7715; alphaVectors[1][1] = 95.2285;
		alphaVectors[2] = new double[2]; alphaVectors[2][0] = 95.2285; alphaVectors[2][1] = -14.7715;
		
		System.out.println ("test with the sawtooth upper bound");
		UpperBound.setUBTypeSawtooth ();
		POMDPFlatMTJ newPomdp = POMDPFlatMTJ.constructAugmentedPOMDP(pomdp, beliefSet, values, alphaVectors);

		// Each entry goes through CCommon.roundToSignificantFigures with 4 before the exact !=
		// comparison, and a single differing entry enters the branch and fails the test.
		if (CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(0, 0), 4) != 0.15
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(1, 1), 4) != 0.85
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(6, 1), 4) != 0.6789
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(4, 2), 4) != 0.255
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(2, 3), 4) != 0.5
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(5, 4), 4) != 0.1711
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(3, 6), 4) != 0.745
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(6, 6), 4) != 0.15 
		
		) {
			Assert.assertTrue("ERROR: wrong values in this test of Augmented POMDP with sawtooth upper bound", false);
		}
		System.out.println (newPomdp.toString());

		
		System.out.println ("test with the LP upper bound");
		UpperBound.setUBTypeLP ();
		newPomdp = POMDPFlatMTJ.constructAugmentedPOMDP(pomdp, beliefSet, values, alphaVectors);
		
		
		// These expectations match the sawtooth run except in row 4, where that run expected 0.255
		// in column 2 and this one expects 0.1275 in columns 3 and 4, which sum to 0.255.
		if (CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(0, 0), 4) != 0.15
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(1, 1), 4) != 0.85
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(6, 1), 4) != 0.6789
				
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(2, 3), 4) != 0.5
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(4, 3), 4) != 0.1275
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(4, 4), 4) != 0.1275
				
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(5, 4), 4) != 0.1711
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(3, 6), 4) != 0.745
				|| CCommon.roundToSignificantFigures (newPomdp._TO[0][1].get(6, 6), 4) != 0.15 
		
		) {
			Assert.assertTrue("ERROR: wrong values in this test of Augmented POMDP with LP upper bound", false);
		}
		System.out.println (newPomdp.toString());
	}
}
