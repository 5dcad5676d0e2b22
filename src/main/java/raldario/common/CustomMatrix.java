package raldario.common;

import no.uib.cipr.matrix.sparse.FlexCompColMatrix;

/**
 * A matrix of the model (transitions s x s', observations s' x o), stored sparse by columns:
 * no zero is stored.
 */
public class CustomMatrix {
	
	private FlexCompColMatrix _data;
	
	public CustomMatrix(FlexCompColMatrix data) {
		_data = data;
	}
	
	public FlexCompColMatrix getRawData() {
		return _data;
	}
	
	@Override
	public String toString() {
		String rep = "";
		for (int i = 0; i < _data.numRows(); i++) {
			for (int j = 0; j < _data.numColumns(); j++)
				rep += _data.get(i, j) + " ";
			rep = rep.trim() + "\n";
		}
		return rep;
	}
}
