/*
 * Point-based value iteration that keeps at most one alpha vector per belief point. solve backs up
 * every belief against the current vectors and keeps one of three results: the backed-up vector,
 * the belief's old best vector, or nothing if a vector already chosen in this sweep covers it.
 * Sweeps repeat until no belief's value changes by more than epsilon. It returns the surviving
 * vectors and the beliefs left without a vector in the last sweep; the two helpers give the best
 * dot product over non-null vectors.
 */
package brivotia.solve;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import fenrotro.Pair;
import fenrotro.PairDoubleObj;

import brivotia.common.AlphaVector;
import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

public class pbvi {
	
	public static Pair<Set<AlphaVector>, Set<SparseVector>>
	solve( POMDPFlatMTJ pomdp, SparseVector[] beliefSet, double[][] alphaVectors, double epsilon )
	throws Exception {
				
		final int numBeliefs = beliefSet.length;
		// Slot i of Gamma starts with alpha vector i, so each given vector needs a belief slot;
		// extra slots start null.
		if (numBeliefs < alphaVectors.length) {
			throw new Exception("ERROR: to make this work, the number of beliefs cannot be smaller than the number of alpha vectors");
		}
		
		// init Gamma and Gamma_n
		// read the alpha vectors into corresponding beliefs
		double[][] newGamma = new double[numBeliefs][];
		
		double[][] Gamma = new double[numBeliefs][];
		for (int i = 0; i < numBeliefs; i++) {
			if (alphaVectors.length > i) {
				Gamma[i] = alphaVectors[i].clone();
			}
			else {
				Gamma[i] = null;
			}
		}
		
		// temp var
		double[] Gamma_ab = new double[pomdp._numS];
		double[] alphai_ao = new double[pomdp._numS];
		
		// for removing useless beliefs
		TIntSet uselessBeliefs = new TIntHashSet();
		
		// main loop
		double error;
		do {
			uselessBeliefs.clear();
			for (int i = 0; i < numBeliefs; i++) {
				newGamma[i] = null;
			}
			
			error = 0;
			for (int belId = 0; belId < numBeliefs; belId++) {
				double bestActionVal = Double.NEGATIVE_INFINITY;
				double[] Gamma_b = null;
				for (int a = 0; a < pomdp._numA; a++) {
					// for all observations
					Arrays.fill(Gamma_ab, 0.0);
					for (int o = 0; o < pomdp._numObs; o++) {
						// get best alpha vector out of alpha_o^i for the current observation
						double[] bestAlpha_ao = null;
						double bestVal = Double.NEGATIVE_INFINITY;
						for (int alphai = 0; alphai < numBeliefs; alphai++) {			
							if (Gamma[alphai] != null) {
								// Backprojects each vector through action a and observation o with
								// discount; the best one at this belief is cloned because
								// alphai_ao is reused.
								pomdp._TORow[a][o].mult(pomdp._gamma, Gamma[alphai], alphai_ao);
								double alpha_b = beliefSet[belId].dot(alphai_ao);
								if (alpha_b > bestVal) {
									bestVal = alpha_b;
									bestAlpha_ao = alphai_ao.clone();
								}
							}
						}
						MDPUtils.add(bestAlpha_ao, Gamma_ab);
					}
					// Gamma_ab is the sum of the best backprojections plus the reward of a; it is
					// cloned when best because the next action refills it.
					MDPUtils.add(pomdp._R[a], pomdp._nonZeroR[a], Gamma_ab);
					// evaluate the vector
					double actionVal = beliefSet[belId].dot(Gamma_ab);
					if (actionVal > bestActionVal) {
						bestActionVal = actionVal;
						Gamma_b = Gamma_ab.clone();
					}
				}
				
				// at this point you've got the best Gamma_b
				// now compare it to the oldGamma_b and then to newGamma
				
				PairDoubleObj<double[]> oldVal = evaluateAndBestAlpha(beliefSet[belId], Gamma);
				// Value given to this belief by vectors already placed in newGamma earlier in this
				// sweep; negative infinity for the first belief.
				double currentNewVal = evaluateBeliefPoint(beliefSet[belId], newGamma);
				
				double newVal;
				// Ties fall to the later branches: old 5.0, backup 5.0 and newGamma 4.0 keep the
				// old vector, and if newGamma also gives 5.0 the belief is marked useless and its
				// slot stays null.
				if (bestActionVal > currentNewVal && bestActionVal > oldVal.first) {
					newVal = bestActionVal;
					newGamma[belId] = Gamma_b;
				} else
				if (oldVal.first > currentNewVal) {
					newGamma[belId] = oldVal.second;
					newVal = oldVal.first;
				} else {
					uselessBeliefs.add(belId);
					newVal = currentNewVal;
				}
				
				// Error is measured against the old value; e.g. 5.0 before and 5.3 now gives 0.3.
				final double diff = Math.abs(oldVal.first - newVal);
				if (diff > error) {
					error = diff;
				}
			}
			
			// swap oldGamma, newGamma
			double[][] tmpGamma = Gamma;
			// After the swap, newGamma is the previous array, whose slots are nulled at the start
			// of the next sweep.
			Gamma = newGamma;
			newGamma = tmpGamma;
			
		} while (error > epsilon);
		
		Set<AlphaVector> res = new HashSet<>();
		for (int v = 0; v < numBeliefs; v++) {
			if (Gamma[v] != null) {
				res.add(new AlphaVector(Gamma[v]));
			}
		}
		
		Set<SparseVector> uselessBels = new HashSet<>();
		// The useless set is cleared every sweep, so only the final sweep's beliefs are returned.
		TIntIterator iter = uselessBeliefs.iterator();
		while (iter.hasNext()) {
			int i = iter.next();
			uselessBels.add(beliefSet[i]);
		}
		
		return new Pair<Set<AlphaVector>, Set<SparseVector>> (res, uselessBels);
	}	
	
	/**
	 * Returns negative infinity when every slot is null or the array is empty.
	 */
	public static double evaluateBeliefPoint (SparseVector belief, double[][] alphaVectors) {
		double bestVal = Double.NEGATIVE_INFINITY;
		for (int alphai = 0; alphai < alphaVectors.length; alphai++) {
			if (alphaVectors[alphai] != null) {
				final double val = belief.dot(alphaVectors[alphai]);
				if (val > bestVal) {
					bestVal = val;
				}
			}
		}
		return bestVal;
	}
	
	/**
	 * Returns the array itself, not a copy, and null with negative infinity when no vector is
	 * present.
	 */
	public static PairDoubleObj<double[]> evaluateAndBestAlpha (SparseVector belief, double[][] alphaVectors) {
		double bestVal = Double.NEGATIVE_INFINITY;
		double[] bestAlpha = null;
		for (int alphai = 0; alphai < alphaVectors.length; alphai++) {
			if (alphaVectors[alphai] != null) {
				final double val = belief.dot(alphaVectors[alphai]);
				if (val > bestVal) {
					bestVal = val;
					bestAlpha = alphaVectors[alphai];
				}
			}
		}
		return new PairDoubleObj<double[]>(bestVal, bestAlpha);
	}
	
	public static void main (String[] args) throws Exception {
	}

}
