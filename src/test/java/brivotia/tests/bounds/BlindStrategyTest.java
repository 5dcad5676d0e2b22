/*
 * Solves the blind strategy for the tiger.95 model, prints each resulting alpha vector, and fails
 * unless every entry of every vector truncates to -24.65 at four significant figures.
 */
package brivotia.tests.bounds;

import fenrotro.CCommon;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.bounds.BlindStrategy;

import org.junit.Assert;
import org.junit.Test;

public class BlindStrategyTest {
		
	@Test
	public void testSolve () throws Exception {
		
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
		
		double[][] blindPolicy = BlindStrategy.solve(pomdp, 0.25);
	
		
		for (int i = 0; i < blindPolicy.length; i++) {
			
			// alpha vector
			System.out.println ("Alpha vector:\n" + POMDPFlatMTJ.toString(blindPolicy[i]));

			// Indexing each vector by pomdp._numS assumes every alpha vector holds one entry per
			// state.
			for (int s = 0; s < pomdp._numS; s++) {
				// Every state of every blind alpha vector is expected to prune to exactly -24.65.
				double prune = CCommon.pruneToSignificantFigures(blindPolicy[i][s], 4);
				Assert.assertTrue("ERROR: test failed on state " + s + " with value " + prune, (prune == -24.65));
			}
		}
	}
	
}
