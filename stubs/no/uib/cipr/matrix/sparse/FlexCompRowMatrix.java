/*
 * Stand-in: the project's own small replacement of the row-major sparse matrix of the
 * modified sparse-matrix library the code was written against. Only the members the project calls.
 */
package no.uib.cipr.matrix.sparse;

public class FlexCompRowMatrix extends FlexCompMatrix {
	private static final long serialVersionUID = 1L;

	public FlexCompRowMatrix(int rows, int cols) {
		super(rows, cols, true);
	}

	public FlexCompRowMatrix(FlexCompRowMatrix m) {
		super(m, true);
	}

	public FlexCompRowMatrix(FlexCompColMatrix m) {
		super(m, true);
	}

	public void setRow(int i, SparseVector v) {
		_vecs[i].initFrom(v);
	}

	/** y = alpha * A * x */
	public double[] mult(double alpha, double[] x, double[] y) {
		for (int i = 0; i < _rows; i++)
			y[i] = alpha * _vecs[i].dot(x);
		return y;
	}

	/** Smallest entry, implicit zeros included. */
	public double minValue() {
		double r = Double.POSITIVE_INFINITY;
		for (SparseVector v : _vecs)
			r = Math.min(r, v.min());
		return r;
	}

	/** Largest entry, implicit zeros included. */
	public double maxValue() {
		double r = Double.NEGATIVE_INFINITY;
		for (SparseVector v : _vecs)
			r = Math.max(r, v.max());
		return r;
	}
}
