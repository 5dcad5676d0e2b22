package brivotia.solve.fsc;

import brivotia.common.POMDPFlatMTJ;

/**
 * QMDP-like bound of a partial controller: an unset edge takes the best successor node state by
 * state, as if the next state were observed.
 */
public class FSCBoundQMDPMTJ extends FSCBoundMTJ {
	double [] _maxV; // [s]
	
	public FSCBoundQMDPMTJ(POMDPFlatMTJ pomdp, int numNodes) {
		super(pomdp, numNodes);
		_maxV = new double[pomdp._numS];
	}
	
	/**
	 * target = TO[a][o] (max over n' of V[n']).
	 */
	@Override
	protected void unsetEdge(int a, int o, double [][] V, double [] target) {
		for (int s=0;s<_pomdp._numS;++s) {
			_maxV[s] = V[0][s];
			for (int np=1;np<_numNodes;++np)
				_maxV[s] = Math.max(_maxV[s], V[np][s]);
		}
		_pomdp._TORow[a][o].mult(1.0, _maxV, target);
	}
}
