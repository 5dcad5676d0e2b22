package brivotia.solve.bounds;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * MDP upper bound: b·V with V = max_a Q of the underlying MDP.
 */
public class MDPMTJ extends QMDPMTJ {

	@Override
	public double getBound(SparseVector b) {
		return b.dot(maxOverActions(_Q));
	}
}
