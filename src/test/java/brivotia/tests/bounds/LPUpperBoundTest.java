/*
 * Checks LPUpperBound's shared instance on hand-worked cases where only states 0 and 1 carry
 * weight. Each call takes a belief, a set of beliefs with one value each, and alpha vectors, and
 * returns a pair whose first is the bound and whose second, a SparseVector, is only printed. Cases
 * padded to 20 states compare getBound, getBoundNonZeroS and getBoundNonZeroSNoCorners on the same
 * inputs. Some expectations use ==, so they need the exact double rather than one within a
 * tolerance.
 */
package brivotia.tests.bounds;

import fenrotro.PairDoubleObj;

import brivotia.solve.bounds.LPUpperBound;

import no.uib.cipr.matrix.sparse.SparseVector;

import org.junit.Assert;
import org.junit.Test;

public class LPUpperBoundTest {
		
	@Test
	public void testMain () throws Exception {
		
		SparseVector b = new SparseVector (2);
		b.set (0, 0.9); b.set (1, 0.1);
		
		SparseVector[] bset = new SparseVector[1];
		bset[0] = new SparseVector (2); 
		bset[0].set (0, 0.1); bset[0].set (1, 0.9);
		
		double[] values = new double[1];
		values[0] = 0.1;
				
		double[][] alpha = new double[2][];
		alpha[0] = new double[2]; alpha[1] = new double[2];  
		alpha[0][0] = 1.0; alpha[0][1] = 0.3;
		alpha[1][0] = 0.01; alpha[1][1] = 0.5;  
		
		System.out.println (b.toString());
		PairDoubleObj<SparseVector> res = LPUpperBound.getInstance().getBound	(b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res.first + "\n" + res.second.toString());
		// The expected 0.9 matches writing b as (8/9)(1,0) + (1/9)(0.1,0.9) = (0.9,0.1) and taking
		// (8/9)·1.0 + (1/9)·0.1 = 0.9, where 1.0 is the largest alpha entry for state 0.
		Assert.assertTrue ("expected value 0.9", res.first == 0.9);
		
		// b is changed in place; likewise 0.5 = (4/9)·1.0 + (5/9)·0.1 with b = (4/9)(1,0) +
		// (5/9)(0.1,0.9), and this check allows 1e-6 of error.
		b.set (0, 0.5); b.set (1, 0.5);
		System.out.println (b.toString());
		res = LPUpperBound.getInstance().getBound (b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res.first + "\n" + res.second.toString());
		Assert.assertTrue ("expected value 0.5", Math.abs (res.first - 0.5) < 1e-6);

		// The mirror point (0.9,0.1) is added with the same value, so b = (0.5,0.5) is their equal
		// mix and 0.5·0.1 + 0.5·0.1 = 0.1 is the expected bound.
		bset = new SparseVector[2];
		bset[0] = new SparseVector (2); 
		bset[0].set (0, 0.1); bset[0].set (1, 0.9);
		bset[1] = new SparseVector (2); 
		bset[1].set (0, 0.9); bset[1].set (1, 0.1);
	
		values = new double[2];
		values[0] = 0.1;
		values[1] = 0.1;
				
		System.out.println (b.toString());
		res = LPUpperBound.getInstance().getBound	(b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res.first + "\n" + res.second.toString());
		Assert.assertTrue ("expected value 0.1", Math.abs (res.first - 0.1) < 1e-6);

		// Repeats the single-point case at b = (0.5,0.5); its result is only printed.
		bset = new SparseVector[1];
		bset[0] = new SparseVector (2); 
		bset[0].set (0, 0.1); bset[0].set (1, 0.9);
	
		values = new double[1];
		values[0] = 0.1;
				
		System.out.println (b.toString());
		res = LPUpperBound.getInstance().getBound	(b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res.first + "\n" + res.second.toString());		
	}

	/**
	 * Same b, alpha and first set point as testMain's first case, padded to 20 states whose other
	 * entries stay zero, so the expected 0.9 carries over and both methods must return the
	 * identical double.
	 */
	@Test
	public void testWithNonZeroStates () throws Exception {
		System.out.println ("staring testWithNonZeroStates test ... ");
		
		final int numS = 20;
		
		SparseVector b = new SparseVector (numS);
		b.set (0, 0.9); b.set (1, 0.1);
		
		SparseVector[] bset = new SparseVector[2];
		bset[0] = new SparseVector (numS); 
		bset[0].set (0, 0.1); bset[0].set (1, 0.9);
		bset[1] = new SparseVector (numS); 
		bset[1].set (0, 0.05); bset[1].set (1, 0.95);
		
		double[] values = new double[2];
		values[0] = 0.1;
		values[1] = 0.5;
				
		double[][] alpha = new double[2][];
		alpha[0] = new double[numS]; alpha[1] = new double[numS];  
		alpha[0][0] = 1.0; alpha[0][1] = 0.3;
		alpha[1][0] = 0.01; alpha[1][1] = 0.5;  
		
		System.out.println (b.toString());
		PairDoubleObj<SparseVector> res = LPUpperBound.getInstance().getBound (b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res.first + "\n" + res.second.toString());
		Assert.assertTrue ("expected value 0.9", res.first == 0.9);
		
		PairDoubleObj<SparseVector> res2 = LPUpperBound.getInstance().getBoundNonZeroS (b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res2.first + "\n" + res2.second.toString());
		Assert.assertTrue ("expected value 0.9", res2.first == 0.9);
		Assert.assertTrue ("values should be equal", res2.first == res.first);
	}
	
	/**
	 * Here b = (0.5,0.5) is the equal mix of the two set beliefs, so the expected 0.3 equals
	 * 0.5·0.1 + 0.5·0.5, a mix of set points alone.
	 */
	@Test
	public void testWithNonZeroStatesNoCorners1 () throws Exception {
		System.out.println ("staring testWithNonZeroStatesNoCorners test ... ");
		
		final int numS = 20;
		
		SparseVector b = new SparseVector (numS);
		b.set (0, 0.5); b.set (1, 0.5);
		
		SparseVector[] bset = new SparseVector[2];
		bset[0] = new SparseVector (numS); 
		bset[0].set (0, 0.1); bset[0].set (1, 0.9);
		bset[1] = new SparseVector (numS); 
		bset[1].set (0, 0.9); bset[1].set (1, 0.1);
		
		double[] values = new double[2];
		values[0] = 0.1;
		values[1] = 0.5;
				
		double[][] alpha = new double[2][];
		alpha[0] = new double[numS]; alpha[1] = new double[numS];  
		alpha[0][0] = 1.0; alpha[0][1] = 0.3;
		alpha[1][0] = 0.1; alpha[1][1] = 0.6;  
		
		System.out.println (b.toString());
		PairDoubleObj<SparseVector> res = LPUpperBound.getInstance().getBound (b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res.first + "\n" + res.second.toString());
		Assert.assertTrue ("expected value 0.3", res.first == 0.3);
		
		PairDoubleObj<SparseVector> res2 = LPUpperBound.getInstance().getBoundNonZeroS (b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res2.first + "\n" + res2.second.toString());
		Assert.assertTrue ("expected value 0.3", res2.first == 0.3);

		PairDoubleObj<SparseVector> res3 = LPUpperBound.getInstance().getBoundNonZeroSNoCorners (b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res3.first + "\n" + res3.second.toString());
		Assert.assertTrue ("expected value 0.3", Math.abs(res3.first - 0.3) < 1e-8);
		
		// Passes when getBound and getBoundNonZeroS agree exactly or when the no-corner result is
		// within 1e-8 of getBoundNonZeroS.
		Assert.assertTrue ("values should be equal", (res2.first == res.first) || Math.abs(res3.first - res2.first) < 1e-8);
	}

	/**
	 * Unlike the previous case, b = (0.9,0.1) is not a mix of the set beliefs, since both put at
	 * most 0.1 on state 0, yet all three methods are expected to give 0.9.
	 */
	@Test
	public void testWithNonZeroStatesNoCorners2 () throws Exception {
		System.out.println ("staring testWithNonZeroStatesNoCorners test ... ");
		
		final int numS = 20;
		
		SparseVector b = new SparseVector (numS);
		b.set (0, 0.9); b.set (1, 0.1);
		
		SparseVector[] bset = new SparseVector[2];
		bset[0] = new SparseVector (numS); 
		bset[0].set (0, 0.1); bset[0].set (1, 0.9);
		bset[1] = new SparseVector (numS); 
		bset[1].set (0, 0.05); bset[1].set (1, 0.95);
		
		double[] values = new double[2];
		values[0] = 0.1;
		values[1] = 0.5;
				
		double[][] alpha = new double[2][];
		alpha[0] = new double[numS]; alpha[1] = new double[numS];  
		alpha[0][0] = 1.0; alpha[0][1] = 0.3;
		alpha[1][0] = 0.1; alpha[1][1] = 0.6;  
		
		System.out.println (b.toString());
		PairDoubleObj<SparseVector> res = LPUpperBound.getInstance().getBound (b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res.first + "\n" + res.second.toString());
		Assert.assertTrue ("expected value 0.9", res.first == 0.9);
		
		PairDoubleObj<SparseVector> res2 = LPUpperBound.getInstance().getBoundNonZeroS (b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res2.first + "\n" + res2.second.toString());
		Assert.assertTrue ("expected value 0.9", res2.first == 0.9);

		PairDoubleObj<SparseVector> res3 = LPUpperBound.getInstance().getBoundNonZeroSNoCorners (b, bset, values, alpha);
		System.out.println ("V^(b)=" +  res3.first + "\n" + res3.second.toString());
		// The no-corner result is checked within 1e-8, while the other two use ==.
		Assert.assertTrue ("expected value 0.9", Math.abs(res3.first - 0.9) < 1e-8);
		
		Assert.assertTrue ("values should be equal", (res2.first == res.first) || Math.abs(res3.first - res2.first) < 1e-8);
	}	

}
