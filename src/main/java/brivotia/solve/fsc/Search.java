/*
 * Holds shared state for a controller search over _pomdp: the bound evaluator, search log, node
 * count and value-ranking option. improveInitController evaluates a given full controller and
 * compares its bound at node 0 with the best single action's computeQmin. If that action is better
 * by more than tolerance, it replaces the controller with a one-action controller, writes it as a
 * dot file and re-evaluates it. initialise returns a randomly initialised controller.
 */
package brivotia.solve.fsc;

import fenrotro.Pair;

import brivotia.common.POMDPFlatMTJ;
import brivotia.common.jPOMDPRuntimeConfig;
import brivotia.solve.bounds.LBData;
import brivotia.solve.bounds.UBData;

public abstract class Search {
	public POMDPFlatMTJ _pomdp;
	
	protected int _numNodes;
	
	/**
	 * The original discount factor.
	 */
	public double _originalGamma;
	/**
	 * The value of _gammaRatio. If not set is remains set to -1.
	 */
	public double _gammaRatio = -1;
			
	public static enum ValueRankType {
		_default_ocf,
		_naive_np_ub,
		_np_ub,
		_npxa_ub;
	}
	public ValueRankType _valRankType;
	
	public Pair<LBData, UBData> _gapminPolicy;
	
	public double [][] _longUBAlphas; 
		
	public IFSCBoundMTJ _bound;
	
	public SearchLog _searchLog;
	
	public POMDPFlatMTJ getOriginalPOMDP() {
		return _pomdp;
	}
	
	public double improveInitController(FSController initFullController, double tolerance) throws Exception{
		/**
		 * Make sure its value is no worse than the initial bound on the best single action
		 */
		double bestQ = Double.NEGATIVE_INFINITY;
		int bestA = -1;
		for (int a=0;a<_pomdp._numA;++a) {
			double tmp = _pomdp.computeQmin(a);
			if (tmp > bestQ) {
				bestQ = tmp;
				bestA = a;
			}
		}
		_bound.solve(initFullController,tolerance,0,Double.POSITIVE_INFINITY,false);
		// Node 0 is read directly, since it is the start node whose value at the initial belief is
		// the controller's bound.
		double lb = _bound.getBound(_pomdp._initBelief,0);
		System.out.println("LB of the initial controller: " + lb + " whereas Qmaxmin of the best action is " + bestQ);
		// Example: bestQ 5, lb 4.9 and tolerance 0.01 give a gap of 0.1, so the controller is
		// replaced.
		if (bestQ-lb>tolerance) {
			initFullController.randomInitOneAction(bestA);
			System.out.println("One action controller is better than the initialisation provided");
			initFullController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "bbdfs_initial2", getOriginalPOMDP()._observationToName, getOriginalPOMDP()._actionToName);
			
			_bound.solve(initFullController,tolerance,0,Double.POSITIVE_INFINITY,false);
			lb = _bound.getBound(_pomdp._initBelief,0);
		}
		return lb;
	}
	
	protected FSController initialise() {
		FSController random = new FSController(_numNodes,_pomdp._numObs);
		random.randomInit(_pomdp._numA);
		return random;
	}
}
