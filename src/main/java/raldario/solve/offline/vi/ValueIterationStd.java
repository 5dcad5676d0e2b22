package raldario.solve.offline.vi;

import java.util.ArrayList;
import java.util.List;

import no.uib.cipr.matrix.sparse.SparseVector;

import raldario.common.std.PomdpStd;
import raldario.solve.offline.StopCriteria;

/**
 * What the offline value iterations share: the model as dense arrays, the loop, the stop
 * criteria (the loop ends after the first iteration at which one of them says stop) and the
 * statistics. A subclass gives the first value function and one backup.
 */
public abstract class ValueIterationStd {
	
	protected int _numS, _numA, _numO;
	protected double _gamma;
	protected double[][] _R; // _R[a][s]
	protected double[][][] _T; // _T[a][s][s']
	protected double[][][] _O; // _O[a][s'][o]
	public SparseVector _b0;
	
	protected ValueFunction _V, _oldV;
	protected ValueIterationStats _stats = new ValueIterationStats();
	private List<StopCriteria> _criteria = new ArrayList<StopCriteria>();
	
	public ValueIterationStd(PomdpStd pomdp) {
		_numS = pomdp.nrStates();
		_numA = pomdp.nrActions();
		_numO = pomdp.nrObservations();
		_gamma = pomdp.getGamma();
		_b0 = pomdp.getInitialBeliefState().getPoint().getRawData();
		_R = new double[_numA][_numS];
		_T = new double[_numA][_numS][_numS];
		_O = new double[_numA][_numS][_numO];
		for (int a = 0; a < _numA; a++)
			for (int s = 0; s < _numS; s++) {
				_R[a][s] = pomdp.getR()[a].getRawData().get(s);
				for (int s2 = 0; s2 < _numS; s2++)
					_T[a][s][s2] = pomdp.getT()[a].getRawData().get(s, s2);
				for (int o = 0; o < _numO; o++)
					_O[a][s][o] = pomdp.getO()[a].getRawData().get(s, o);
			}
	}
	
	protected abstract ValueFunction initialValueFunction();
	
	protected abstract ValueFunction backup(ValueFunction V) throws Exception;
	
	public void addStopCriteria(StopCriteria criteria) {
		_criteria.add(criteria);
	}
	
	public void run() throws Exception {
		long start = System.currentTimeMillis();
		_V = initialValueFunction();
		boolean stop = false;
		while (!stop) {
			_oldV = _V;
			_V = backup(_oldV);
			_stats._iterations++;
			_stats._time = (System.currentTimeMillis() - start) / 1000.0;
			_stats._lastChange = ValueConvergenceCriteria.change(_oldV, _V, 2, _b0);
			_stats._nrVectors = _V.size();
			System.out.println("iteration " + _stats._iterations + ": " + _stats._nrVectors + " vectors, change " + _stats._lastChange);
			for (StopCriteria c : _criteria)
				stop = stop || c.stop(this);
		}
	}
	
	/** The largest immediate reward, or the smallest when max is false, over states and actions. */
	protected double extremeReward(boolean max) {
		double r = (max ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
		for (double[] Ra : _R)
			for (double x : Ra)
				r = (max ? Math.max(r, x) : Math.min(r, x));
		return r;
	}
	
	public ValueFunction getValueFunction() {
		return _V;
	}
	
	public ValueFunction getPreviousValueFunction() {
		return _oldV;
	}
	
	public ValueIterationStats getStats() {
		return _stats;
	}
}
