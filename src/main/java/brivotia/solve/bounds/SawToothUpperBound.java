/*
 * Computes an upper bound on the value of a belief by interpolating between state corner values
 * and a stored set of belief points with known values. Each method takes each corner value as the
 * largest alpha-vector entry for that state. It then measures how far each stored point's value
 * lies below its corner estimate and moves as much of the belief onto the most helpful point as
 * the belief allows. The result pairs the bound, capped by pbvi.evaluateBeliefPoint on the same
 * alpha vectors, with a weight vector: its first numStates slots weigh corners and slot
 * numStates+i weighs stored belief i. The iterative variants repeat this greedily on the leftover
 * belief.
 */
package brivotia.solve.bounds;

import fenrotro.PairDoubleObj;

import brivotia.solve.pbvi;

import no.uib.cipr.matrix.sparse.SparseVector;
import no.uib.cipr.matrix.sparse.SparseVectorMask;

public class SawToothUpperBound {
	/**
	 * Single-step bound over every stored belief, looping densely over all states; beliefSet,
	 * values and the result slots after numStates are indexed alike.
	 */
	public static PairDoubleObj<SparseVector> getBound(SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors) throws Exception
	{
		final int numStates = belief.size();
		final int numBeliefs = (beliefSet != null ? beliefSet.length : 0);
		
		final double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);
		final double beliefSum = belief.sum();
		
		// A sum below 1e-08 counts as an empty belief, so no interpolation is tried and the
		// weights come back null.
		if(beliefSum < 1e-08)
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		
		if(beliefSet == null || beliefSet.length == 0)
			throw new Exception("ERROR: belief set cannot be empty here");
			
		// corner point values
		final double[] cornerVals = new double[numStates];
		// With alphas {1,4} and {3,2} the corner values are {3,4}, so Vcorner is the bound from
		// corners alone.
		for(int s = 0; s < numStates; s++)
		{
			double maxVal = Double.NEGATIVE_INFINITY;
			for(int a = 0; a < alphaVectors.length; a++)
			{
				final double tmp = alphaVectors[a][s];
				if(maxVal < tmp)
				{
					maxVal = tmp;
				}
			}
			cornerVals[s] = maxVal;
		}
		final double Vcorner = belief.dot(cornerVals);
		
		
		// traverse data set
		int bestBi = -1;
		// Starting at 1 times +infinity lets any finite product win the first comparison.
		double bestc = 1;
		double bestf = Double.POSITIVE_INFINITY;
		for(int bi = 0; bi < numBeliefs; bi++)
		{
			final SparseVector belBi = beliefSet[bi];
			
			// compute max coefficient
			double tmpc = Double.POSITIVE_INFINITY;
			// c is the largest scale with c*belBi no larger than belief on any state, found as the
			// minimum of belief(s)/belBi(s) where belBi is positive. For belief {0.5,0.5} and
			// belBi {0.25,0.75} the ratios are 2 and 0.667, so c = 0.667; a state where belBi is
			// positive but belief is zero gives c = 0.
			for(int s = 0; s < numStates; s++)
			{
				final double bis = belBi.get(s);
				if(bis > 0)
				{
					final double tmp = belief.get(s) / bis;
					if(tmp < tmpc)
						tmpc = tmp;
				}
			}
			
			// f is how far the stored value lies below the corner estimate at belBi; negative f
			// lowers the bound, so the smallest c*f wins.
			final double f = values[bi] - belBi.dot(cornerVals);
			if(tmpc * f < bestc * bestf)
			{
				bestBi = bi;
				bestc = tmpc;
				bestf = f;
			}
		}
		
		
		
		// Moving c*belBi of corner mass onto the stored point changes the estimate by c*f. With
		// corners {3,4} and stored value 3, f = 3 - 3.75 = -0.75, so c = 0.667 gives 3.5 - 0.5 =
		// 3.0.
		double vStar = bestc * bestf + Vcorner;
		
		// The corner weights plus c times the chosen belief rebuild the belief; in the example
		// they are {0.333, 0} and slot numStates+bestBi holds 0.667.
		final SparseVector cStar = new SparseVector(numStates + numBeliefs);
		// b(s_i) - c * b_j(s_i)
		for(int s = 0; s < numStates; s++) {
			cStar.set(s, belief.get(s) - beliefSet[bestBi].get(s) * bestc);
		}
		cStar.set(numStates + bestBi, bestc);
		
		// The interpolation is used only where it is tighter than the alpha-vector value.
		vStar = Math.min(vStar, QMDPub);
		
		return new PairDoubleObj<SparseVector>(vStar, cStar);
	}
	
	/**
	 * Same single-step bound, but only stored beliefs judged compatible with the belief's nonzero
	 * states are tried, and per-state work goes through the belief's mask.
	 */
	public static PairDoubleObj<SparseVector> getBoundNonZeroS(SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors) throws Exception
	{
		final int numStates = belief.size();
		final int numBeliefs = (beliefSet != null ? beliefSet.length : 0);
		
		final double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);
		final double beliefSum = belief.sum();
		
		if(beliefSum < 1e-08)
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		
		if(beliefSet == null || beliefSet.length == 0)
			throw new Exception("ERROR: belief set cannot be empty here");
			
		final SparseVectorMask beliefMask = belief.getMask();
		final int numNonZeroStates = beliefMask._used;
		// Such a belief sits on a corner, so its weights are the belief itself and the
		// alpha-vector value is returned directly.
		if(numNonZeroStates == 1)	// only one state has non-zero belief
		{
			final SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}
		
		
		// note which beliefs remain compatible
		final boolean[] compatibleBeliefs = new boolean[numBeliefs];
		int numCompatibleBeliefs = 0;
		for(int i = 0; i < numBeliefs; i++) {
			// A stored belief counts as compatible when its sum over the belief's mask is within
			// 1e-08 of 1.
			if(Math.abs(beliefSet[i].sum(beliefMask) - 1.0) < 1e-08) {
				compatibleBeliefs[i] = true;
				numCompatibleBeliefs++;
			}
		}
		
		// With nothing compatible only corners can carry weight, so this returns as in the
		// one-state case.
		if(numCompatibleBeliefs == 0)
		{
			final SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}
		
		
		// corner point values
		final double[] cornerVals = new double[numStates];
		for(int s = 0; s < numStates; s++)
		{
			double maxVal = Double.NEGATIVE_INFINITY;
			for(int a = 0; a < alphaVectors.length; a++)
			{
				final double tmp = alphaVectors[a][s];
				if(maxVal < tmp)
				{
					maxVal = tmp;
				}
			}
			cornerVals[s] = maxVal;
		}
		final double Vcorner = belief.dot(cornerVals);
		
		
		// traverse data set
		int bestBi = -1;
		double bestc = 1;
		double bestf = Double.POSITIVE_INFINITY;
		for(int bi = 0; bi < numBeliefs; bi++)
		{
			// don't use incompatible beliefs
			if(!compatibleBeliefs[bi])
				continue;
				
			final SparseVector belBi = beliefSet[bi];
			
			// compute max coefficient
			final double tmpc = belief.computeC(belBi);
			final double f = values[bi] - belBi.dot(cornerVals);
			if(tmpc * f < bestc * bestf)
			{
				bestBi = bi;
				bestc = tmpc;
				bestf = f;
			}
		}
		
		
		
		double vStar = bestc * bestf + Vcorner;
		
		final SparseVector cStar = new SparseVector(numStates + numBeliefs);
		// b(s_i) - c * b_j(s_i)
		cStar.addDiffScale(belief, bestc, beliefSet[bestBi], beliefMask);
		
		cStar.set(numStates + bestBi, bestc);
		
		vStar = Math.min(vStar, QMDPub);
		
		return new PairDoubleObj<SparseVector>(vStar, cStar);
	}
	
	/**
	 * Greedy multi-step version: after each chosen stored belief, its scaled copy is taken out of
	 * a working copy of the belief and the search repeats on what is left, so several stored
	 * beliefs can share the weight.
	 */
	public static PairDoubleObj<SparseVector> getBoundNonZeroSIterative(SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors, int numIterations) throws Exception
	{
		final int numStates = belief.size();
		final int numBeliefs = (beliefSet != null ? beliefSet.length : 0);
		
		final double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);
		final double beliefSum = belief.sum();
		
		if(beliefSum < 1e-08)
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		
		if(beliefSet == null || beliefSet.length == 0)
			throw new Exception("ERROR: belief set cannot be empty here");
			
		final SparseVectorMask beliefMask = belief.getMask();
		final int numNonZeroStates = beliefMask._used;
		if(numNonZeroStates == 1)	// only one state has non-zero belief
		{
			final SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}
		
		
		// note which beliefs remain compatible
		final boolean[] compatibleBeliefs = new boolean[numBeliefs];
		int numCompatibleBeliefs = 0;
		for(int i = 0; i < numBeliefs; i++) {
			if(Math.abs(beliefSet[i].sum(beliefMask) - 1.0) < 1e-08) {
				compatibleBeliefs[i] = true;
				numCompatibleBeliefs++;
			}
		}
		
		if(numCompatibleBeliefs == 0)
		{
			final SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}
		
		
		// corner point values
		final double[] cornerVals = new double[numStates];
		for(int s = 0; s < numStates; s++)
		{
			double maxVal = Double.NEGATIVE_INFINITY;
			for(int a = 0; a < alphaVectors.length; a++)
			{
				final double tmp = alphaVectors[a][s];
				if(maxVal < tmp)
				{
					maxVal = tmp;
				}
			}
			cornerVals[s] = maxVal;
		}
		final double Vcorner = belief.dot(cornerVals);
		
		
		// pre-compute values
		final double[] weights = new double[numBeliefs];
		final double[] improvements = new double[numBeliefs];
		for(int bi = 0; bi < numBeliefs; bi++)
		{
			// don't use incompatible beliefs
			if(!compatibleBeliefs[bi])
				continue;
				
			final SparseVector belBi = beliefSet[bi];
			
			// Improvements depend only on the stored point, not on the shrinking belief, so they
			// are computed once; incompatible slots stay 0 and are never read.
			improvements[bi] = values[bi] - belBi.dot(cornerVals);
		}
		
		
		// Invariant: vStar equals updatedBelief dotted with cornerVals plus the sum of
		// weights[i]*values[i], because each step moves c*bi out of the corner term at value f per
		// unit.
		double vStar = Vcorner;
		
		final SparseVector updatedBelief = belief.copy();
		// iterate
		for(int iter = 0; iter < numIterations; iter++)
		{
			// The first pass skips this test because beliefSum was already checked.
			if(iter > 0)
			{
				if(updatedBelief.sum() < 1e-08)
					break;
			}
			
			// traverse data set
			int bestBi = -1;
			double bestc = 1;
			double bestf = Double.POSITIVE_INFINITY;
			for(int bi = 0; bi < numBeliefs; bi++)
			{
				// don't use incompatible beliefs
				if(!compatibleBeliefs[bi])
					continue;
				
				final SparseVector belBi = beliefSet[bi];
				
				// compute max coefficient
				final double tmpc = belBi.computeC2(updatedBelief);
				
				// Same selection rule as the single-step bound, but c is taken against the
				// leftover belief, so it can shrink on later passes.
				if(tmpc * improvements[bi] < bestc * bestf)
				{
					bestBi = bi;
					bestc = tmpc;
					bestf = improvements[bi];
				}
			}
			
			// there cannot be more improvements possible now
			if(bestc == 0.0)
				break;
			
			// stop if the best belief was already used or no longer improves the bound
			if(weights[bestBi] != 0 || bestc * bestf > -1e-08)
				break;
			
			
			
			// weights uses 0 for "not used". bestc is nonzero here, so a used belief never reads as
			// unused. Reselecting a belief ends the loop, so it runs at most
			// numCompatibleBeliefs+1 passes whatever numIterations is.
			weights[bestBi] = bestc;
			// In the single-step example this adds -0.5 and leaves {0.333, 0} for later passes to
			// reduce further.
			vStar += bestc * bestf;
			
			updatedBelief.minusScale(bestc, beliefSet[bestBi], beliefMask);
			
		}
		
		
		final SparseVector cStar = new SparseVector(numStates + numBeliefs);
		// Leftover mass becomes the corner weights, and each used stored belief gets its scale in
		// slot numStates+i.
		cStar.initFrom(updatedBelief);
		for(int i = 0; i < numBeliefs; i++)
		{
			if(weights[i] != 0)
			{
				cStar.set(numStates + i, weights[i]);
			}
		}
		
		vStar = Math.min(vStar, QMDPub);
		
		cStar.hideExplicitZeros();
		
		return new PairDoubleObj<SparseVector>(vStar, cStar);
	}
	
	
	
	/**
	 * Same greedy iteration, but stored beliefs flagged in removedBeliefs are skipped;
	 * removedBeliefs is indexed like beliefSet, and the result is not passed through
	 * hideExplicitZeros.
	 */
	public static PairDoubleObj<SparseVector> getApproxNonZeroSIterative(SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors, int numIterations, boolean[] removedBeliefs) throws Exception
	{
		final int numStates = belief.size();
		final int numBeliefs = (beliefSet != null ? beliefSet.length : 0);
		
		final double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);
		final double beliefSum = belief.sum();
		
		if(beliefSum < 1e-08)
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		
		if(beliefSet == null || beliefSet.length == 0)
			throw new Exception("ERROR: belief set cannot be empty here");
			
		final SparseVectorMask beliefMask = belief.getMask();
		final int numNonZeroStates = beliefMask._used;
		if(numNonZeroStates == 1)	// only one state has non-zero belief
		{
			final SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}
		
		
		// note which beliefs remain compatible
		final boolean[] compatibleBeliefs = new boolean[numBeliefs];
		int numCompatibleBeliefs = 0;
		for(int i = 0; i < numBeliefs; i++) {
			// Excluded beliefs never get weight, so the result is the bound the remaining points
			// alone give.
			if(Math.abs(beliefSet[i].sum(beliefMask) - 1.0) < 1e-08 &&
			   !removedBeliefs[i]) {
				compatibleBeliefs[i] = true;
				numCompatibleBeliefs++;
			}
		}
		
		if(numCompatibleBeliefs == 0)
		{
			final SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}
		
		
		// corner point values
		final double[] cornerVals = new double[numStates];
		for(int s = 0; s < numStates; s++)
		{
			double maxVal = Double.NEGATIVE_INFINITY;
			for(int a = 0; a < alphaVectors.length; a++)
			{
				final double tmp = alphaVectors[a][s];
				if(maxVal < tmp)
				{
					maxVal = tmp;
				}
			}
			cornerVals[s] = maxVal;
		}
		final double Vcorner = belief.dot(cornerVals);
		
		
		// pre-compute values
		final double[] weights = new double[numBeliefs];
		final double[] improvements = new double[numBeliefs];
		for(int bi = 0; bi < numBeliefs; bi++)
		{
			// don't use incompatible beliefs
			if(!compatibleBeliefs[bi])
				continue;
				
			final SparseVector belBi = beliefSet[bi];
			
			improvements[bi] = values[bi] - belBi.dot(cornerVals);
		}
		
		
		double vStar = Vcorner;
		
		final SparseVector updatedBelief = belief.copy();
		// iterate
		for(int iter = 0; iter < numIterations; iter++)
		{
			if(iter > 0)
			{
				if(updatedBelief.sum() < 1e-08)
					break;
			}
			
			// traverse data set
			int bestBi = -1;
			double bestc = 1;
			double bestf = Double.POSITIVE_INFINITY;
			for(int bi = 0; bi < numBeliefs; bi++)
			{
				// don't use incompatible beliefs
				if(!compatibleBeliefs[bi])
					continue;
				
				final SparseVector belBi = beliefSet[bi];
				
				// compute max coefficient
				final double tmpc = belBi.computeC2(updatedBelief);
				
				if(tmpc * improvements[bi] < bestc * bestf)
				{
					bestBi = bi;
					bestc = tmpc;
					bestf = improvements[bi];
				}
			}
			
			// there cannot be more improvements possible now
			if(bestc == 0.0)
				break;
			
			// stop if the best belief was already used or no longer improves the bound
			if(weights[bestBi] != 0 || bestc * bestf > -1e-08)
				break;
			
			
			
			weights[bestBi] = bestc;
			vStar += bestc * bestf;
			
			updatedBelief.minusScale(bestc, beliefSet[bestBi], beliefMask);
			
		}
		
		
		final SparseVector cStar = new SparseVector(numStates + numBeliefs);
		cStar.initFrom(updatedBelief);
		for(int i = 0; i < numBeliefs; i++)
		{
			if(weights[i] != 0)
			{
				cStar.set(numStates + i, weights[i]);
			}
		}
		
		// Still capped by the alpha-vector value, so leaving points out can raise the result only
		// up to it.
		vStar = Math.min(vStar, QMDPub);
		
		return new PairDoubleObj<SparseVector>(vStar, cStar);
	}
	
	
	
	public static void main(String[] args) throws Exception
	{
		
	}
}
