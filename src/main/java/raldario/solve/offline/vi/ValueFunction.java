package raldario.solve.offline.vi;

import java.util.ArrayList;
import java.util.List;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * A value function as a set of alpha vectors, each with the action it starts with (-1 for none).
 */
public class ValueFunction {
	
	public List<double[]> _alphas = new ArrayList<double[]>();
	public List<Integer> _actions = new ArrayList<Integer>();
	
	public void add(double[] alpha, int action) {
		_alphas.add(alpha);
		_actions.add(action);
	}
	
	public int size() {
		return _alphas.size();
	}
	
	/** The value at belief b: the largest b . alpha. */
	public double value(SparseVector b) {
		double v = Double.NEGATIVE_INFINITY;
		for (double[] alpha : _alphas)
			v = Math.max(v, b.dot(alpha));
		return v;
	}
	
	@Override
	public String toString() {
		String rep = "value function, " + size() + " vectors:\n";
		for (int i = 0; i < size(); i++) {
			rep += "action " + _actions.get(i) + ":";
			for (double x : _alphas.get(i))
				rep += " " + x;
			rep += "\n";
		}
		return rep;
	}
}
