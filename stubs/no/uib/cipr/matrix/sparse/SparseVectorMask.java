/*
 * Stand-in: the project's own small replacement of the index mask of the modified sparse-matrix
 * library the code was written against: the indices a SparseVector stores.
 */
package no.uib.cipr.matrix.sparse;

import java.io.Serializable;

public class SparseVectorMask implements Serializable {
	private static final long serialVersionUID = 1L;

	final int[] _index;
	/** the number of indices */
	public final int _used;

	SparseVectorMask(int[] index) {
		_index = index;
		_used = index.length;
	}
}
