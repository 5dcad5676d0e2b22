package brivotia.solve.fsc;

import brivotia.common.POMDPFlatMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * FIB-like bound of a partial controller: an unset edge takes, for each observation, the one
 * successor node that is best in expectation over the next state.
 */
public class FSCBoundFIBMTJ extends FSCBoundMTJ {
	double [] _tmpNp; // [s]
	
	public FSCBoundFIBMTJ(POMDPFlatMTJ pomdp, int numNodes) {
		super(pomdp, numNodes);
		_tmpNp = new double[pomdp._numS];
	}
	
	/**
	 * target[s] = max over n' of (TO[a][o] V[n'])[s].
	 */
	@Override
	protected void unsetEdge(int a, int o, double [][] V, double [] target) {
		_pomdp._TORow[a][o].mult(1.0, V[0], target);
		for (int np=1;np<_numNodes;++np) {
			_pomdp._TORow[a][o].mult(1.0, V[np], _tmpNp);
			for (int s=0;s<_pomdp._numS;++s)
				target[s] = Math.max(target[s], _tmpNp[s]);
		}
	}
	
	/**
	 * With FSCParams.FIB_DEPTH > 1, looks ahead FIB_DEPTH-1 steps of the belief tree.
	 */
	@Override
	public double getBound(SparseVector belief, int node) {
		return lookahead(belief, node, FSCParams.FIB_DEPTH);
	}
	
	/**
	 * b·V[n] at depth 1; deeper, one step from b at node n through the controller of the last
	 * solve, maximising over the actions and successors it leaves unset. Beliefs stay
	 * unnormalised: each term is linear in them.
	 */
	double lookahead(SparseVector b, int n, int depth) {
		if (depth <= 1)
			return b.dot(_Vns[n]);
		SparseVector next = new SparseVector(_pomdp._numS);
		double best = Double.NEGATIVE_INFINITY;
		for (int a=0;a<_pomdp._numA;++a) {
			if (_controller._node2action[n]!=-1 && _controller._node2action[n]!=a)
				continue;
			double val = b.dot(_pomdp._R[a]);
			for (int o=0;o<_pomdp._numObs;++o) {
				_pomdp._TO[a][o].transMult(b, next);
				int np = _controller._node2obs2node[n][o];
				double v = Double.NEGATIVE_INFINITY;
				for (int m=0;m<_numNodes;++m)
					if (np==-1 || np==m)
						v = Math.max(v, lookahead(next, m, depth-1));
				val += _pomdp._gamma * v;
			}
			best = Math.max(best, val);
		}
		return best;
	}
}
