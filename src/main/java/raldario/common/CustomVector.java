package raldario.common;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * A vector of the model (a reward vector, a belief), stored sparse: no zero is stored.
 */
public class CustomVector {
	
	private SparseVector _data;
	
	public CustomVector(SparseVector data) {
		_data = data;
	}
	
	public SparseVector getRawData() {
		return _data;
	}
	
	@Override
	public String toString() {
		String rep = "";
		for (int i = 0; i < _data.size(); i++)
			rep += _data.get(i) + " ";
		return rep.trim();
	}
}
