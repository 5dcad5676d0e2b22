/*
 * Runs SawToothUpperBound's static bound methods on small inputs: a vector b, an array bset of
 * vectors with one value each in values, and the rows of alpha. Each call returns a pair, with the
 * bound value first and a sparse vector second. The first three results are checked; the later
 * ones are only printed. Later blocks reuse and change the same variables, so a block's inputs are
 * what it reassigns plus what earlier blocks left behind.
 */
package brivotia.tests.bounds;

import fenrotro.PairDoubleObj;

import brivotia.solve.bounds.SawToothUpperBound;

import no.uib.cipr.matrix.sparse.SparseVector;

import org.junit.Assert;
import org.junit.Test;

public class SawToothUpperBoundTest {

	@Test
	public void testMain() throws Exception {
		
		SparseVector b = new SparseVector(2);
		b.set(0, .9); b.set(1, .1);
		SparseVector [] bset = new SparseVector[1];
		bset[0] = new SparseVector(2);
		bset[0].set(0, .1);
		bset[0].set(1, .9);
		
		double [] values = new double[1];
		values[0] = .1;
		
		double [][] alpha = new double[2][];
		alpha[0] = new double[2];
		alpha[1] = new double[2];
		
		alpha[0][0] = 1.0; alpha[0][1] = .3;
		alpha[1][0] = .01; alpha[1][1] = .5;
		
		System.out.println(b.toString());
		PairDoubleObj<SparseVector> res = SawToothUpperBound.getBound(b, bset, values, alpha);
		System.out.println("V^(b)=" + res.first + "\n" + res.second.toString());
		// This compares with exact equality, unlike the tolerances used below, so the result must
		// come out as exactly 0.9 in double arithmetic.
		Assert.assertTrue("expected value 0.9", res.first == .9);
		
		//------------------------------
		// single belief state as input
		b.set(0, .5);
		// Only b changes here, and it changes in place; bset, values and alpha keep the first
		// case's contents.
		b.set(1, .5);
		System.out.println(b.toString());
		res = SawToothUpperBound.getBound(b, bset, values, alpha);
		System.out.println("V^(b)=" + res.first + "\n" + res.second.toString());
		Assert.assertTrue("value 0.5 expected", Math.abs(res.first - .5) < 1e-6);
		
		//------------------------------
		// multiple belief states as input
		alpha = new double[2][];
		alpha[0] = new double[2];
		alpha[1] = new double[2];
		
		alpha[0][0] = 1.0; alpha[0][1] = .3;
		alpha[1][0] = .01; alpha[1][1] = .5;
		// bset now holds the earlier (.1, .9) plus (.9, .1), which is the first case's b, each
		// with value .1. b stays at (.5, .5), and alpha is rebuilt with the same entries.
		bset = new SparseVector[2];
		bset[0] = new SparseVector(2);
		bset[0].set(0, .1);
		bset[0].set(1, .9);
		bset[1] = new SparseVector(2);
		bset[1].set(0, .9);
		bset[1].set(1, .1);
		values = new double[2];
		values[0] = .1;
		values[1] = .1;
		
		System.out.println(b.toString());
		res = SawToothUpperBound.getBound(b, bset, values, alpha);
		System.out.println("getBound: V^(b)=" + res.first + "\n" + res.second.toString());
		Assert.assertTrue("expected value 0.27777777", Math.abs(res.first - .27777777) < 1e-6);
		
		// The NonZeroS variant and the iterative one, given 1000 as its last argument, run on the
		// same inputs; their results are printed but not asserted.
		res = SawToothUpperBound.getBoundNonZeroS(b, bset, values, alpha);
		System.out.println("getBoundNonZero: V^(b)=" + res.first + "\n" + res.second.toString());

		res = SawToothUpperBound.getBoundNonZeroSIterative(b, bset, values, alpha, 1000);
		System.out.println("getBoundIterative: V^(b)=" + res.first + "\n" + res.second.toString());
		
		//------------------------------
		// 3rd example
		
		alpha = new double[3][];
		// Each alpha row has one nonzero entry on its own index (10, 7 and 5), and the other
		// entries stay 0 from array creation; bset[1] has no weight at index 0.
		alpha[0] = new double[3];
		alpha[1] = new double[3];
		alpha[2] = new double[3];
		alpha[0][0] = 10.; 
		alpha[1][1] = 7.; 
		alpha[2][2] = 5.; 
		bset = new SparseVector[2];
		bset[0] = new SparseVector(3);
		bset[0].set(0, .5);
		bset[0].set(1, .4);
		bset[0].set(2, .1);
		bset[1] = new SparseVector(3);
		bset[1].set(0, .0);
		bset[1].set(1, .5);
		bset[1].set(2, .5);
		
		b = new SparseVector(3); 
		b.set(0, .33);
		b.set(1, .33);
		b.set(2, .34);
		
		values = new double[2];
		values[0] = .1;
		values[1] = .1;
		
		res = SawToothUpperBound.getBound(b, bset, values, alpha);
		System.out.println("getBound: V^(b)=" + res.first + "\n" + res.second.toString());

		res = SawToothUpperBound.getBoundNonZeroS(b, bset, values, alpha);
		System.out.println("getBoundNonZero: V^(b)=" + res.first + "\n" + res.second.toString());

		res = SawToothUpperBound.getBoundNonZeroSIterative(b, bset, values, alpha, 1000);
		System.out.println("getBoundIterative: V^(b)=" + res.first + "\n" + res.second.toString());
		
		//------------------------------
		// 4th example
		
		bset = new SparseVector[2];
		bset[0] = new SparseVector(3);
		bset[0].set(0, .1);
		bset[0].set(1, .9);
		bset[1] = new SparseVector(3);
		bset[1].set(0, .9);
		bset[1].set(1, .1);
		values = new double[2];
		values[0] = .1;
		values[1] = .1;
		b = new SparseVector(3);
		// b puts all its weight on index 2, where neither bset vector nor either alpha row has a
		// nonzero entry; the alpha rows are three long, but only indices 0 and 1 are set.
		b.set(2, 1.0);
		alpha = new double[2][];
		alpha[0] = new double[3];
		alpha[1] = new double[3];
		alpha[0][0] = 1.0; alpha[0][1] = .3;
		alpha[1][0] = .01; alpha[1][1] = .5;
		System.out.println(b.toString());
		res = SawToothUpperBound.getBound(b, bset, values, alpha);
		System.out.println("V^(b)=" + res.first + "\n" + res.second.toString());
		System.out.println(res.second.toStr());
	}

}
