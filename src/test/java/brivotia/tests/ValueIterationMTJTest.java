/*
 * Runs ValueIterationMTJ.main with a null argument array; nothing is asserted.
 */
package brivotia.tests;

import brivotia.solve.ValueIterationMTJ;

import org.junit.Test;

public class ValueIterationMTJTest {

	@Test
	public void testSolve() throws Exception {
		ValueIterationMTJ.main(null);
	}

}
