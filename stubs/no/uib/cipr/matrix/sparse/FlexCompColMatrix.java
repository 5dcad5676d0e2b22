/*
 * Stand-in: the project's own small replacement of the column-major sparse matrix of the
 * modified sparse-matrix library the code was written against. Only the members the project calls.
 */
package no.uib.cipr.matrix.sparse;

public class FlexCompColMatrix extends FlexCompMatrix {
	private static final long serialVersionUID = 1L;

	public FlexCompColMatrix(int rows, int cols) {
		super(rows, cols, false);
	}

	public FlexCompColMatrix(FlexCompColMatrix m) {
		super(m, false);
	}

	public FlexCompColMatrix(FlexCompRowMatrix m) {
		super(m, false);
	}

	public SparseVector getColumn(int j) {
		return _vecs[j];
	}

	/** y = A^T x, overwriting y. */
	public SparseVector transMult(SparseVector x, SparseVector y) {
		y.zero();
		for (int j = 0; j < _cols; j++) {
			final double v = _vecs[j].dot(x);
			if (v != 0.0)
				y.set(j, v);
		}
		return y;
	}
}
