/*
 * Computes values V[n][s] and action values Q[n][s][a] for a controller in which -1 in
 * _node2action or _node2obs2node marks an unset choice, by repeated backups until the largest
 * change falls to epsilon. initVns seeds _Vns, either from values stored with
 * setInitFromPolicyState or from a constant Rmax/(1-gamma) state. backup then runs repeatedly and
 * fills _Vns and _Qns. getBound, getMaxBoundNode and getBestAction read those arrays at a belief,
 * so they reflect whatever the last solve or evaluate left. Subclasses supply unsetEdge, the
 * successor value used for an observation with no set edge. greedyController and glsController
 * re-solve after each trial change and keep the change that raises the bound at the initial
 * belief.
 */
package brivotia.solve.fsc;

import java.text.DecimalFormat;
import java.util.Arrays;

import brivotia.common.POMDPFlatMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

public abstract class FSCBoundMTJ implements IFSCBoundMTJ{	
	/**
	 * Input 
	 */
	POMDPFlatMTJ _pomdp;
	/**
	 * Filled by backup only for actions allowed at node n; when a node's action is fixed, the
	 * other actions' entries keep older values, and getBestAction skips them.
	 */
	public double [][][] _Qns; // [n][s][a]
	public double [][][] _initQns; // [n][s][a]
	public double [][] _initVns; // [n][s]
	public boolean _vi_prune_lb; // whether to prune alphas with values lower than the best possible lb

	public static double _viMaxRatio = 1.5;
	
	int _numNodes;
	public double [][] _Vns; // [n][s]
	/**
	 * backup reads successor values only from this copy, so every node in one sweep is updated
	 * from the same previous iterate rather than from partly updated rows.
	 */
	double [][] _oldVns; // [n][s], the values before the current backup
	/**
	 * The controller of the last solve; FIB's lookahead in getBound follows it.
	 */
	FSController _controller;
	/**
	 * Scratch rows reused for every action and observation; they are not safe to share across
	 * concurrent backups.
	 */
	double [] _q, _tmp; // [s]
	
	FSCBoundMTJ(POMDPFlatMTJ pomdp, int numNodes) {
		_pomdp = pomdp;
		_numNodes = numNodes;
		_Qns = new double[numNodes][pomdp._numS][pomdp._numA];
		_Vns = new double[numNodes][pomdp._numS];
		_oldVns = new double[numNodes][pomdp._numS];
		_q = new double[pomdp._numS];
		_tmp = new double[pomdp._numS];
	}
	
	/**
	 * target[s] = sum over s' of TO[a][o][s][s'] times the value of the best successor of an unset
	 * edge, given the node values V.
	 */
	protected abstract void unsetEdge(int a, int o, double [][] V, double [] target);
	
	/**
	 * Starts value iteration from the state set by setInitFromPolicyState, or from Vmax.
	 */
	void initVns(FSController controller) {
		_controller = controller;
		// The rows are copied, so backups never write into the stored initial values. Example:
		// Rmax 1 and gamma 0.9 start every entry at 10.
		double [][] init = _initVns!=null ? _initVns : getVmaxPolicyState()._Vns;
		for (int n=0;n<_numNodes;++n)
			System.arraycopy(init[n], 0, _Vns[n], 0, _pomdp._numS);
	}
	
	/**
	 * One backup of V[n][s] and _Qns[n][s][a]: a set action and a set edge are followed, an unset
	 * action is maximised over and an unset edge goes through unsetEdge.
	 * @return the largest change of any V[n][s]
	 */
	double backup(FSController controller) {
		double error = 0;
		for (int n=0;n<_numNodes;++n)
			System.arraycopy(_Vns[n], 0, _oldVns[n], 0, _pomdp._numS);
		for (int n=0;n<_numNodes;++n) {
			// Starting at -infinity lets the first allowed action set V; with a fixed action, V
			// equals that action's Q.
			Arrays.fill(_Vns[n], Double.NEGATIVE_INFINITY);
			for (int a=0;a<_pomdp._numA;++a) {
				if (controller._node2action[n]!=-1 && controller._node2action[n]!=a)
					continue;
				// _q receives the per-state term for a, to which the discounted successor values
				// are then added.
				_pomdp.setRaTo(a, _q);
				for (int o=0;o<_pomdp._numObs;++o) {
					int np = controller._node2obs2node[n][o];
					if (np!=-1)
						_pomdp._TORow[a][o].mult(1.0, _oldVns[np], _tmp);
					else
						unsetEdge(a, o, _oldVns, _tmp);
					// Example: gamma 0.9 and a successor value of 10 add 9 to _q[s] for that
					// observation.
					for (int s=0;s<_pomdp._numS;++s)
						_q[s] += _pomdp._gamma * _tmp[s];
				}
				for (int s=0;s<_pomdp._numS;++s) {
					_Qns[n][s][a] = _q[s];
					_Vns[n][s] = Math.max(_Vns[n][s], _q[s]);
				}
			}
			// The error is the maximum over every node and state, taken after all actions of the
			// node are backed up.
			for (int s=0;s<_pomdp._numS;++s)
				error = Math.max(error, Math.abs(_Vns[n][s] - _oldVns[n][s]));
		}
		return error;
	}
	
	/**
	 * A lower bound of +infinity means none: then neither _vi_prune_lb nor viEarlyStop stops the
	 * iteration before epsilon.
	 */
	@Override
	public void solve(FSController controller, double epsilon, int depth, double lb, boolean viEarlyStop) throws Exception {
		initVns(controller);
		double error;
		do {
			error = backup(controller);
			// Node 0 is the node whose value at the initial belief is the reported bound.
			double bound = _pomdp._initBelief.dot(_Vns[0]);
			// Example: error 0.01 and gamma 0.9 give 0.1, so viEarlyStop ends the loop once the
			// bound is more than 0.1 away from lb. With _vi_prune_lb, the loop ends as soon as the
			// bound falls below lb.
			if (lb!=Double.POSITIVE_INFINITY && ((_vi_prune_lb && bound < lb)
					|| (viEarlyStop && Math.abs(bound - lb) > error/(1-_pomdp._gamma))))
				break;
		} while (error > epsilon);
	}
	
	@Override
	public boolean solveLPInit(FSController controller, double epsilon, int depth, double lb) throws Exception {
		initVns(controller);
		double error;
		do {
			error = backup(controller);
			// Returns false as soon as the bound exceeds lb, and true only if the loop converges
			// without ever exceeding it.
			if (_pomdp._initBelief.dot(_Vns[0]) > lb)
				return false;
		} while (error > epsilon);
		return true;
	}
	
	@Override
	public void solvePS(FSController controller, double epsilon, int depth, double lb, boolean viEarlyStop, int startNode) throws Exception {
		// This class has no solvePS, so every call throws.
		throw new Exception("method not available in this class");
	}
	
	@Override
	public void evaluate(FSController controller, double epsilon, int depth) {
		// Neither lb nor early stopping applies here; the loop runs until the change is at most
		// epsilon.
		initVns(controller);
		while (backup(controller) > epsilon);
	}
	
	@Override
	public double getBound(SparseVector belief, int node) {
		return belief.dot(_Vns[node]);
	}
	
	@Override
	public double getBound(SparseVector belief) {
		return getBound(belief, getMaxBoundNode(belief));
	}
	
	@Override
	public int getMaxBoundNode(SparseVector belief) {
		// A strict comparison keeps the lowest index on ties, and 0 is returned when there are no
		// nodes.
		int best = 0;
		double max = Double.NEGATIVE_INFINITY;
		for (int n=0;n<_numNodes;++n) {
			double tmp = getBound(belief, n);
			if (tmp > max) {
				max = tmp;
				best = n;
			}
		}
		return best;
	}
	
	@Override
	public int getBestAction(SparseVector belief, FSController controller, int node) throws Exception {
		// Sums only over the belief's stored indices; -1 is returned if no action gives a value
		// above -infinity.
		int best = -1;
		double max = Double.NEGATIVE_INFINITY;
		for (int a=0;a<_pomdp._numA;++a) {
			if (controller._node2action[node]!=-1 && controller._node2action[node]!=a)
				continue;
			double tmp = 0;
			for (int s : belief.getIndex())
				tmp += belief.get(s) * _Qns[node][s][a];
			if (tmp > max) {
				max = tmp;
				best = a;
			}
		}
		return best;
	}
	
	@Override
	public boolean canBeImproved(FSController controller) {
		for (int n=0;n<controller.getNumNodes();++n) {
			// Any -1 action or edge leaves a choice open, so the controller counts as improvable.
			if (controller._node2action[n]==-1)
				return true;
			for (int o=0;o<controller.getNumObs();++o)
				if (controller._node2obs2node[n][o]==-1)
					return true;
		}
		return false;
	}
	
	@Override
	public PolicyState getCopyOfPolicyState() {
		PolicyState ps = getCopyOfPolicyStateVOnly();
		// Each row is cloned, so later backups do not change the returned copy.
		ps._Qns = new double[_numNodes][_pomdp._numS][];
		for (int n=0;n<_numNodes;++n)
			for (int s=0;s<_pomdp._numS;++s)
				ps._Qns[n][s] = _Qns[n][s].clone();
		return ps;
	}
	
	@Override
	public PolicyState getCopyOfPolicyStateVOnly() {
		PolicyState ps = new PolicyState();
		ps._Vns = new double[_numNodes][];
		for (int n=0;n<_numNodes;++n)
			ps._Vns[n] = _Vns[n].clone();
		return ps;
	}
	
	/**
	 * Every V[n][s] at val.
	 */
	PolicyState constPolicyState(double val) {
		PolicyState ps = new PolicyState();
		ps._Vns = new double[_numNodes][_pomdp._numS];
		for (double[] v : ps._Vns)
			Arrays.fill(v, val);
		return ps;
	}
	
	@Override
	public PolicyState getVmaxPolicyState() {
		return constPolicyState(_pomdp.computeRMax()/(1-_pomdp._gamma));
	}
	
	@Override
	public PolicyState getVminPolicyState() {
		return constPolicyState(_pomdp.computeRMin()/(1-_pomdp._gamma));
	}
	
	@Override
	public void setInitFromPolicyState(PolicyState ps) throws Exception {
		// Passing null clears both arrays, so the next initVns falls back to the Vmax state.
		_initQns = ps==null ? null : ps._Qns;
		_initVns = ps==null ? null : ps._Vns;
	}
	
	@Override
	public void printPolicyState(PolicyState ps) {
		// The -1 values tell printV to omit the error and the iteration count.
		printV(ps._Vns, "policy state", _numNodes, -1.0, -1);
	}
	
	public void setInitQns(double[][][] initQns) {
		this._initQns = initQns;
	}
	
	public void setInitVns(double[][] initVns) {
		this._initVns = initVns;
	}
	
	@Override
	public void setViPruneLB(boolean val) {
		this._vi_prune_lb = val;
	}
	
	/**
	 * Greedy initialisation: picks each node's action and then each transition so as to maximise the bound at the initial belief.
	 * @param numNodes
	 * @param epsilon
	 * @return the greedily built controller
	 */
	@Override
	public FSController greedyController(int numNodes, double epsilon) throws Exception{
		// Actions are chosen node by node, and each choice stays fixed while later nodes are
		// tried, so the result depends on node order. The cost is numNodes*numA solves plus
		// numNodes*numObs*numNodes solves.
		FSController controller = new FSController(numNodes,_pomdp._numObs);
				
		// optimise the actions wrt init node
		for (int n=0;n<numNodes;++n) {
			int bestA = 0;
			controller._node2action[n] = bestA;
			// An lb of +infinity turns off both early stops, so each trial runs to epsilon.
			solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
			
			double max = getBound(_pomdp._initBelief);
			
			for (int a=1;a<_pomdp._numA;++a) {
				controller._node2action[n] = a;
				
				solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
				double curr = getBound(_pomdp._initBelief);
				
				// A strict comparison keeps the lower action index when bounds tie.
				if (curr > max){
					bestA = a;
					max = curr;
				}					
			}
			controller._node2action[n] = bestA;
		}
		
		// optimise the transition for each node
		for (int n=0;n<numNodes;++n) {
			for (int o=0;o<_pomdp._numObs;++o) {
				int bestnp = 0;
				// Each edge trial starts at successor 0 and then tries the rest, keeping the best
				// bound at the initial belief.
				controller._node2obs2node[n][o] = bestnp;
				solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
				
				double max = getBound(_pomdp._initBelief);
				
				for (int np=1;np<numNodes;++np) {
					controller._node2obs2node[n][o] = np;
					
					solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
					double curr = getBound(_pomdp._initBelief);
					
					if (curr > max) {
						bestnp = np;
						max = curr;
					}
				}
				
				controller._node2obs2node[n][o] = bestnp;
			}
		}
		
		return controller;
	}
	
	
	public void glsController(FSController controller, double epsilon, int verbose) throws Exception{
		int numNodes = controller.getNumNodes();	
		
		// Hill climbing: maxBound carries over across nodes and edges, so a later change must beat
		// the bound left by changes already accepted in the sweep. The loop ends after a full
		// sweep accepts no change.
		boolean improved = false; // whether the controller has been improved
		int numIterations = 0;
		do {
			if (verbose>1) {
				System.out.println("iteration " + numIterations + " started ...");
				// The counter advances only when the iteration is printed.
				numIterations++;
			}
			
			improved = false;
			// The baseline bound is computed for the controller as it stands at the start of the
			// sweep.
			solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
			double maxBound = getBound(_pomdp._initBelief);
			
			for (int n=0;n<numNodes;++n) {
				int currA = controller._node2action[n];
				int maxA = -1;
								
				for (int a=0;a<_pomdp._numA;++a) {
					// The current action is skipped because its bound is already maxBound.
					if (a==currA)
						continue;
					controller._node2action[n] = a;
					solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
					double tmpBound = getBound(_pomdp._initBelief);
					if (verbose>1)
						System.out.println("a=" + a + " bound=" + tmpBound);
					
					if (tmpBound > maxBound) {
						if(verbose>0)
							System.out.println("GLS improves the bound from " + maxBound + " to " + tmpBound + " using action " + a);
						maxBound = tmpBound;
						maxA = a;
						improved = true;
					}
				}
				if (maxA==-1){
					// The trial loop left the last tried action in place, so the original one must
					// be written back.
					controller._node2action[n] = currA; // no improvement: restore the original action
				}
				else  
					controller._node2action[n] = maxA;
			}
			
			
			
			for (int n=0;n<numNodes;++n) {
				for (int o=0;o<_pomdp._numObs;++o) {
					int currNP = controller._node2obs2node[n][o];
					int maxNP = -1;
					
					for (int np=0;np<numNodes;++np) {
						// The current successor is skipped, as its value is already maxBound.
						if (np==currNP)
							continue;
						controller._node2obs2node[n][o] = np;
						solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
						double tmpBound = getBound(_pomdp._initBelief);
						if (verbose>1)
							System.out.println("n'=" + np + " bound=" + tmpBound);
						
						if (tmpBound > maxBound) {
							if(verbose>0)
								System.out.println("GLS improves the bound from " + maxBound + " to " + tmpBound + " using observation "+o);
							maxBound = tmpBound;
							maxNP = np;
							improved = true;
						}
					}
					if (maxNP==-1) 
						controller._node2obs2node[n][o] = currNP; // no improvement: restore the original successor node
					else 
						controller._node2obs2node[n][o] = maxNP;
				}
			}
		} while (improved);

	}

	public void printV(double [][] Vns, String msg, int numNodes, double error, int numIterations) {
		// Values are printed with at most seven decimals.
		DecimalFormat df= new DecimalFormat("#.#######");
		
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(msg + " ");
		// -1 is a sentinel that leaves out this part of the header.
		if (error!=-1.0)
			stringBuffer.append("error=" + df.format(error) + ", ");
		if (numIterations!=-1)
			stringBuffer.append("num iterations=" + numIterations);
		
		System.out.println(stringBuffer.toString());
		for (int n=0;n<numNodes;++n) {
			for (int s=0;s<_pomdp._numS;++s)
				System.out.println("V[node=" + n + ",s=" + s + "]=" + df.format(Vns[n][s]));
		}
	}


}
