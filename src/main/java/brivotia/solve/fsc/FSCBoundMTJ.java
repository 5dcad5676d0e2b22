package brivotia.solve.fsc;

import java.text.DecimalFormat;

import brivotia.common.POMDPFlatMTJ;

/**
 * Shared controller-improvement loops for concrete bounds. Each candidate change is scored by
 * running solve again and reading getBound at the initial belief, so every trial costs one full
 * solve.
 */
public abstract class FSCBoundMTJ implements IFSCBoundMTJ{	
	/**
	 * Input 
	 */
	POMDPFlatMTJ _pomdp;
	public double [][][] _Qns; // [n][s][a]
	public double [][][] _initQns; // [n][s][a]
	public double [][] _initVns; // [n][s]
	public boolean _vi_prune_lb; // whether to prune alphas with values lower than the best possible lb

	public static double _viMaxRatio = 1.5;
	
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
		FSController controller = new FSController(numNodes,_pomdp._numObs);
				
		// optimise the actions wrt init node
		for (int n=0;n<numNodes;++n) {
			// Action 0 is tried first, so its bound is the baseline. Actions are picked before any
			// transition is set, so they are scored against the transitions the new controller
			// starts with.
			int bestA = 0;
			controller._node2action[n] = bestA;
			solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
			
			double max = getBound(_pomdp._initBelief);
			
			for (int a=1;a<_pomdp._numA;++a) {
				controller._node2action[n] = a;
				
				solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
				double curr = getBound(_pomdp._initBelief);
				
				// A strict comparison means a tie keeps the lower index.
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
				// Successor 0 is tried first. Later nodes keep their initial successors while this
				// edge is scored.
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
		
		// A full pass over actions and then transitions repeats until one pass makes no strict
		// gain.
		boolean improved = false; // whether the controller has been improved
		int numIterations = 0;
		do {
			if (verbose>1) {
				System.out.println("iteration " + numIterations + " started ...");
				numIterations++;
			}
			
			improved = false;
			solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
			// maxBound carries over across nodes and into the transition pass. A change is kept
			// only if it beats the best bound reached so far in this pass.
			double maxBound = getBound(_pomdp._initBelief);
			
			for (int n=0;n<numNodes;++n) {
				int currA = controller._node2action[n];
				// -1 means no other action beat maxBound.
				int maxA = -1;
								
				for (int a=0;a<_pomdp._numA;++a) {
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
				// The loop leaves the last tried action in place, so it has to be reset
				// explicitly.
				if (maxA==-1){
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

	/**
	 * Passing -1.0 as error or -1 as numIterations leaves that part out of the header.
	 */
	public void printV(double [][] Vns, String msg, int numNodes, double error, int numIterations) {
		DecimalFormat df= new DecimalFormat("#.#######");
		
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(msg + " ");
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
