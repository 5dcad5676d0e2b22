/*
 * Stand-in: common part of the project's own small replacements of FlexCompRowMatrix and
 * FlexCompColMatrix of the modified sparse-matrix library the code was written against.
 * The matrix is kept as one SparseVector per row (row kind) or per column (column kind).
 */
package no.uib.cipr.matrix.sparse;

import java.io.Serializable;

abstract class FlexCompMatrix implements Serializable {
	private static final long serialVersionUID = 1L;

	final int _rows, _cols;
	final boolean _byRow;
	final SparseVector[] _vecs;

	FlexCompMatrix(int rows, int cols, boolean byRow) {
		_rows = rows;
		_cols = cols;
		_byRow = byRow;
		_vecs = new SparseVector[byRow ? rows : cols];
		for (int k = 0; k < _vecs.length; k++)
			_vecs[k] = new SparseVector(byRow ? cols : rows);
	}

	FlexCompMatrix(FlexCompMatrix m, boolean byRow) {
		this(m._rows, m._cols, byRow);
		for (int k = 0; k < m._vecs.length; k++) {
			final SparseVector v = m._vecs[k];
			for (int i : v.getIndex())
				if (m._byRow)
					set(k, i, v.get(i));
				else
					set(i, k, v.get(i));
		}
	}

	public int numRows() {
		return _rows;
	}

	public int numColumns() {
		return _cols;
	}

	public double get(int i, int j) {
		return _byRow ? _vecs[i].get(j) : _vecs[j].get(i);
	}

	public void set(int i, int j, double v) {
		if (_byRow)
			_vecs[i].set(j, v);
		else
			_vecs[j].set(i, v);
	}

	public boolean explicitZerosExist() {
		for (SparseVector v : _vecs)
			if (v.explicitZerosExist())
				return true;
		return false;
	}

	public void compact() {
		for (SparseVector v : _vecs)
			v.compact();
	}

	/** Column j times v[j]; entries that become zero are dropped. */
	public void scale(SparseVector v) {
		for (int k = 0; k < _vecs.length; k++) {
			final SparseVector vec = _vecs[k];
			for (int i : vec.getIndex())
				vec.set(i, vec.get(i) * v.get(_byRow ? i : k));
			vec.compact();
		}
	}
}
