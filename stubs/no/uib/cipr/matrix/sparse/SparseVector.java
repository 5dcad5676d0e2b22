/*
 * Stand-in: the project's own small replacement of the modified sparse-vector class of the
 * sparse-matrix library the code was written against. Only the members the project calls.
 * Entries are kept as sorted index/value arrays; set(i, 0) stores a zero, compact() drops them.
 */
package no.uib.cipr.matrix.sparse;

import java.io.Serializable;
import java.util.Arrays;

public class SparseVector implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _size;
	private int[] _index = new int[0];
	private double[] _data = new double[0];
	private int _used;

	public SparseVector(int size) {
		_size = size;
	}

	public int size() {
		return _size;
	}

	public int[] getIndex() {
		return Arrays.copyOf(_index, _used);
	}

	private int find(int i) {
		return Arrays.binarySearch(_index, 0, _used, i);
	}

	public double get(int i) {
		final int k = find(i);
		return k >= 0 ? _data[k] : 0.0;
	}

	public void set(int i, double v) {
		if (i < 0 || i >= _size)
			throw new IndexOutOfBoundsException("index " + i + " not in [0, " + _size + ")");
		int k = find(i);
		if (k >= 0) {
			_data[k] = v;
			return;
		}
		k = -k - 1;
		if (_used == _index.length) {
			_index = Arrays.copyOf(_index, Math.max(4, 2 * _used));
			_data = Arrays.copyOf(_data, _index.length);
		}
		System.arraycopy(_index, k, _index, k + 1, _used - k);
		System.arraycopy(_data, k, _data, k + 1, _used - k);
		_index[k] = i;
		_data[k] = v;
		_used++;
	}

	private void add(int i, double v) {
		set(i, get(i) + v);
	}

	public void zero() {
		_used = 0;
	}

	public SparseVector copy() {
		final SparseVector c = new SparseVector(_size);
		c.initFrom(this);
		return c;
	}

	/** Takes b's entries; this may be longer than b. */
	public void initFrom(SparseVector b) {
		_index = Arrays.copyOf(b._index, b._used);
		_data = Arrays.copyOf(b._data, b._used);
		_used = b._used;
	}

	public SparseVector set(SparseVector y) {
		initFrom(y);
		return this;
	}

	public SparseVector scale(double alpha) {
		for (int k = 0; k < _used; k++)
			_data[k] *= alpha;
		return this;
	}

	/** this += alpha * y */
	public SparseVector add(double alpha, SparseVector y) {
		for (int k = 0; k < y._used; k++)
			add(y._index[k], alpha * y._data[k]);
		return this;
	}

	public double dot(double[] x) {
		double r = 0;
		for (int k = 0; k < _used; k++)
			r += _data[k] * x[_index[k]];
		return r;
	}

	double dot(SparseVector y) {
		double r = 0;
		for (int k = 0; k < _used; k++)
			r += _data[k] * y.get(_index[k]);
		return r;
	}

	public double sum() {
		double r = 0;
		for (int k = 0; k < _used; k++)
			r += _data[k];
		return r;
	}

	/** Sum over the indices of the mask. */
	public double sum(SparseVectorMask m) {
		double r = 0;
		for (int k = 0; k < m._used; k++)
			r += get(m._index[k]);
		return r;
	}

	/** Largest entry, implicit zeros included. */
	public double max() {
		double r = _used < _size ? 0.0 : Double.NEGATIVE_INFINITY;
		for (int k = 0; k < _used; k++)
			r = Math.max(r, _data[k]);
		return r;
	}

	/** Smallest entry, implicit zeros included. */
	public double min() {
		double r = _used < _size ? 0.0 : Double.POSITIVE_INFINITY;
		for (int k = 0; k < _used; k++)
			r = Math.min(r, _data[k]);
		return r;
	}

	/** The indices this vector stores. */
	public SparseVectorMask getMask() {
		return new SparseVectorMask(getIndex());
	}

	/** The largest c with this - c * bi >= 0: min over s with bi[s] > 0 of this[s] / bi[s]. */
	public double computeC(SparseVector bi) {
		double c = Double.POSITIVE_INFINITY;
		for (int k = 0; k < bi._used; k++)
			if (bi._data[k] > 0)
				c = Math.min(c, get(bi._index[k]) / bi._data[k]);
		return c;
	}

	/** As computeC with the roles swapped: min over s with this[s] > 0 of b[s] / this[s]. */
	public double computeC2(SparseVector b) {
		return b.computeC(this);
	}

	/** this += x - c * y, over the union of x's and y's indices. */
	public void addDiffScale(SparseVector x, double c, SparseVector y) {
		add(1.0, x);
		add(-c, y);
	}

	/** this += x - c * y, over the indices of m. */
	public void addDiffScale(SparseVector x, double c, SparseVector y, SparseVectorMask m) {
		for (int k = 0; k < m._used; k++) {
			final int i = m._index[k];
			add(i, x.get(i) - c * y.get(i));
		}
	}

	/** this -= c * y, over the indices of m. */
	public void minusScale(double c, SparseVector y, SparseVectorMask m) {
		for (int k = 0; k < m._used; k++)
			add(m._index[k], -c * y.get(m._index[k]));
	}

	/** Drops stored entries with |v| < t. */
	public void hideSmallValues(double t) {
		int n = 0;
		for (int k = 0; k < _used; k++) {
			if (Math.abs(_data[k]) >= t) {
				_index[n] = _index[k];
				_data[n++] = _data[k];
			}
		}
		_used = n;
	}

	public void hideExplicitZeros() {
		compact();
	}

	public void compact() {
		hideSmallValues(Double.MIN_VALUE);
	}

	public boolean explicitZerosExist() {
		for (int k = 0; k < _used; k++)
			if (_data[k] == 0.0)
				return true;
		return false;
	}

	/** Every entry. */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < _size; i++)
			sb.append(i == 0 ? "" : ", ").append(get(i));
		return sb.append("]").toString();
	}

	/** The stored entries only, as index:value. */
	public String toStr() {
		final StringBuilder sb = new StringBuilder("[");
		for (int k = 0; k < _used; k++)
			sb.append(k == 0 ? "" : ", ").append(_index[k]).append(":").append(_data[k]);
		return sb.append("]").toString();
	}

	/** Equal by content: same size and entries, stored zeros ignored. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SparseVector))
			return false;
		final SparseVector y = (SparseVector) other;
		if (y._size != _size)
			return false;
		for (int k = 0; k < _used; k++)
			if (y.get(_index[k]) != _data[k])
				return false;
		for (int k = 0; k < y._used; k++)
			if (get(y._index[k]) != y._data[k])
				return false;
		return true;
	}

	@Override
	public int hashCode() {
		int h = _size;
		for (int k = 0; k < _used; k++)
			if (_data[k] != 0.0)
				h += _index[k] * 31 ^ Double.hashCode(_data[k]);
		return h;
	}
}
