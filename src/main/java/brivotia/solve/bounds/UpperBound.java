/*
 * Selects sawtooth or LP interpolation for the upper bound through one static setting shared by
 * every caller, and forwards the exact and approximate bound calls to the matching implementation.
 */
package brivotia.solve.bounds;

import fenrotro.PairDoubleObj;

import no.uib.cipr.matrix.sparse.SparseVector;

public class UpperBound {
	enum UBInterpol {
		SAWTOOTH,
		LP,
	};
	public static UBInterpol _ubType = UBInterpol.SAWTOOTH;
	
	public static void setUBTypeSawtooth() {
		_ubType = UBInterpol.SAWTOOTH;
	}
	
	public static void setUBTypeLP() {
		_ubType = UBInterpol.LP;
	}
	
	public static PairDoubleObj<SparseVector> getBound(SparseVector belief, SparseVector[] beliefSet, double[] values,
				                                     double[][] alphaVectors) throws Exception {
		// The sawtooth path passes 10000 as the pass cap; its greedy loop ends sooner once a
		// stored belief is picked again.
		if(_ubType == UBInterpol.SAWTOOTH)
			return SawToothUpperBound.getBoundNonZeroSIterative(belief, beliefSet, values, alphaVectors, 10000);
		if(_ubType == UBInterpol.LP)
			return LPUpperBound.getInstance().getBoundNonZeroSNoCorners(belief, beliefSet, values, alphaVectors);
		// Reached only if _ubType was set to null, since both enum values return above.
		throw new Exception("ERROR: unknown upper bound interpolation");
	}
	
	public static PairDoubleObj<SparseVector> getApprox(SparseVector belief, SparseVector[] beliefSet, double[] values,
			                                     double[][] alphaVectors, boolean[] removedBeliefs) throws Exception {
		
		if(_ubType == UBInterpol.SAWTOOTH)
			return SawToothUpperBound.getApproxNonZeroSIterative(belief, beliefSet, values, alphaVectors, 10000, removedBeliefs);
		if(_ubType == UBInterpol.LP)
			return LPUpperBound.getInstance().getApproxNonZeroSNoCorners(belief, beliefSet, values, alphaVectors, removedBeliefs);
		throw new Exception("ERROR: unknown upper bound interpolation");
	}
}
