package brivotia.solve.fsc;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import fenrotro.PairIntInt;

import brivotia.common.POMDPFlatMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * Compute occupancy measures of the controller's nodes.
 */
public class FSCOccupancy {
	/**
	 * Occupancy for each of the nodes conditioned on the initial belief.
	 */
	public SparseVector [] _node2occupancy; // [n], sparse vector

	/**
	 * Problem definition.
	 */
	public POMDPFlatMTJ _pomdp;
	
	/**
	 * The number of nodes of the controller.
	 */
	public int _numNodes;
	
	/**
	 * A controller that fills in the unspecified (-1) elements of the controller passed to solve.
	 * It is overwritten on every call to solve.
	 */
	public FSController _fakeController;
	
	/**
	 * For each node n', the list of (n,o) pairs: node n moves to n' on observation o.
	 */
	public List<PairIntInt> [] _nodes2predecessors;
	
	/**
	 * Temp: intermediate values, reused between iterations. 
	 */
	public SparseVector _tmpNext;
	public SparseVector _tmpNextOccupancy;
	public SparseVector _tmpErrorEval;
	
	/**
	 * Build the object and allow for computation of occupancy measures.
	 * @param pomdp
	 * @param numNodes
	 */
	public FSCOccupancy(POMDPFlatMTJ pomdp, int numNodes) {
		_pomdp = pomdp;
		_numNodes = numNodes;
		_node2occupancy = new SparseVector[_numNodes];
		
		// Java cannot create generic arrays, so a raw array is used.
		_nodes2predecessors = new List[_numNodes];
		for(int n=0;n<_numNodes;++n)
			_nodes2predecessors[n] = new LinkedList<>();
				
		// Starting occupancies equal the initial belief. The first solve call reads them to pick
		// fake actions and successors before they are zeroed.
		for (int n=0;n<_numNodes;++n)
			_node2occupancy[n] = _pomdp._initBelief.copy();
		
		_fakeController = new FSController(_numNodes, _pomdp._numObs);
		
		_tmpNext = new SparseVector(_pomdp._numS);
		_tmpNextOccupancy = new SparseVector(_pomdp._numS);
		_tmpErrorEval = new SparseVector(_pomdp._numS);
	}
	
	/**
	 * The function computes the occupancy measures. Unspecified elements of the controller are filled into the fake controller using the bound.
	 * @param controller the current controller for which values are sought.
	 * @param bound an already computed bound, used to choose actions and successor nodes for the unspecified elements.
	 * @param precision the precision required
	 * @return occupancy measures.
	 */
	public SparseVector[] solve(FSController controller, IFSCBoundMTJ bound, double precision) throws Exception{
		/**
		 * set the fake controller
		 */
		for (int n=0;n<_numNodes;++n) {
			// an action in the fake controller
			if (controller._node2action[n]==-1)
				_fakeController._node2action[n] = bound.getBestAction(_node2occupancy[n], controller, n);
			else
				_fakeController._node2action[n] = -1; // disallow
			
			// a (np,o) in the fake controller
			for(int o=0;o<_pomdp._numObs;++o) {
				if (controller._node2obs2node[n][o]==-1)
					_fakeController._node2obs2node[n][o] = bound.getMaxBoundNode(_node2occupancy[n]);
				else 
					_fakeController._node2obs2node[n][o] = -1;
			}
			
			// clear predecessors
			_nodes2predecessors[n].clear();
		}
			
		// Predecessors are built after the fake controller is filled, so unspecified edges also
		// carry flow.
		for (int n=0;n<_numNodes;++n) {
			for (int o=0;o<_pomdp._numObs;++o) {
				if (controller._node2obs2node[n][o]!=-1)
					_nodes2predecessors[controller._node2obs2node[n][o]].add(new PairIntInt(n,o));
				else if (_fakeController._node2obs2node[n][o]!=-1)
					_nodes2predecessors[_fakeController._node2obs2node[n][o]].add(new PairIntInt(n,o));
			}
		}
		
		// Zeroing comes after the fake choices because those choices read the previous
		// occupancies.
		for (int n=0;n<_numNodes;++n)
			_node2occupancy[n].zero(); // no value for any states
				
		double error = 0;
		int numIter = 0;
		do {
			numIter++;
						
			error = 0;
			
			for (int np=0;np<_numNodes;++np) {
				// init
				if (np==0) {
					_tmpNextOccupancy.set(_pomdp._initBelief);
				}
				else {
					_tmpNextOccupancy.zero();
				}
				// incoming flows
				Iterator<PairIntInt> iter = _nodes2predecessors[np].iterator();
				while(iter.hasNext()) {
					PairIntInt p = iter.next();
					int n = p.first;
					int o = p.second;
					
					int a = controller._node2action[n];
					if (a==-1)
						a = _fakeController._node2action[n];
					
					// Predecessors with a lower index were already updated in this sweep, so their
					// new values feed in at once.
					_pomdp._TO[a][o].transMult(_node2occupancy[n], _tmpNext); // occupancy of s' includes the probabilities of leading there from all s as weighted by _TO[s][a](s')
					// Each step is discounted, so mass t steps away counts gamma^t times. For
					// example, with gamma 0.9, two steps count 0.81.
					_tmpNextOccupancy.add(_pomdp._gamma, _tmpNext);
				}
				
				_tmpErrorEval.zero();
				_tmpErrorEval.addDiffScale(_node2occupancy[np], 1, _tmpNextOccupancy);
				// The change is measured with the max norm over states.
				double tmp = Math.max(Math.abs(_tmpErrorEval.max()),Math.abs(_tmpErrorEval.min()));
				if (tmp > error) 
					error = tmp;
				
				_node2occupancy[np].set(_tmpNextOccupancy);
			}
		} while (error > precision && numIter<50); // at most 50 iterations
		
		
		// This returns the internal array, which the next call overwrites.
		return _node2occupancy;
	}
}
