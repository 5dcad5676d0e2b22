/*
 * Loads the tiger.95 model and runs solve on one GapMin object twice, once after each of two
 * static UpperBound settings.
 */
package brivotia.tests;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.GapMin;
import brivotia.solve.bounds.UpperBound;

import org.junit.Test;

public class GapMinTest {

	@Test
	public void testSolve() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ ("data/tiger.95.POMDP", 0);
		
		GapMin gapMin = new GapMin (pomdp);
		
		UpperBound.setUBTypeSawtooth ();
		gapMin.solve (0);		
		UpperBound.setUBTypeLP ();
		gapMin.solve (0);
	}

}
