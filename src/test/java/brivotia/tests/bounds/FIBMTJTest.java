/*
 * Loads the tiger.95 model, solves three bound objects on it with the same epsilon and last
 * argument, then prints each one's bound at the uniform belief. Nothing is asserted, so the
 * results show only in the printed output.
 */
package brivotia.tests.bounds;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.bounds.FIBMTJ;
import brivotia.solve.bounds.MDPMTJ;
import brivotia.solve.bounds.QMDPMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

import org.junit.Test;

public class FIBMTJTest {

	@Test
	public void testSolve() throws Exception {
		
		final double epsilon = 1e-6;
		
		System.out.println ("\nStarted...\n");
		
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ ("data/tiger.95.POMDP", 0);
		
		System.out.println (pomdp.toString());

		FIBMTJ fib = new FIBMTJ ();

		fib.solve(pomdp, epsilon, 1);
		

		QMDPMTJ qmdp = new QMDPMTJ ();

		qmdp.solve(pomdp, epsilon, 1);
		

		MDPMTJ mdp = new MDPMTJ ();

		mdp.solve(pomdp, epsilon, 1);
		
		// starting belief
		SparseVector b = new SparseVector (pomdp._numS);
		// Each state gets 1/_numS, so the entries sum to 1; with _numS = 2 each entry would be
		// 0.5.
		final double u = 1d / pomdp._numS;
		for (int s = 0; s < pomdp._numS; s++) {
				b.set (s, u);
		}
		System.out.println ("FIB upper bound:\t" + fib.getBound(b));
		System.out.println ("QMDP upper bound:\t" + qmdp.getBound(b));
		System.out.println ("MDP upper bound:\t" + mdp.getBound(b));		
	}

}
