package brivotia.solve.fsc;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * Implementations hold the results of the last solve or evaluate. getBound, getMaxBoundNode and
 * getBestAction read those results, so one of those must run first.
 */
public interface IFSCBoundMTJ {
	/**
	 * A class to contain the most relevant, policy specific information. This can be used to reconstruct the Q values of each state and node
	 */
	static public class PolicyState {
		public  double [][][] _Qns; // [n][s][a]; or empty
		/**
		 * Per-node, per-state values. Both arrays are indexed by node first.
		 */
		public  double [][] _Vns; // [n][s]
	}
	
	/**
	 * Returns a PolicyState that provides a node with the HIGHEST value for a specific state (the value must be based on the last computed policy)
	 * @return
	 */
	PolicyState getVmaxPolicyState();
	
	/**
	 * Returns a PolicyState that provides a node with the LOWEST value for a specific state (the value must be based on the last computed policy)
	 * @return
	 */
	PolicyState getVminPolicyState();
	
	/**
	 * Accessor that gives us a deep copy of the values for the evaluation of each state under each node.
	 * NB: it may only make sense AFTER the solve is invoked. 
	 * @return
	 */
	PolicyState getCopyOfPolicyState(); //[n][s][a]
	
	/**
	 * The same as getCopyOfPolicyState but does not copy the Q values.
	 * @return
	 */
	PolicyState getCopyOfPolicyStateVOnly();
	
	/**
	 * The initial state for bound computation.
	 * @param initVnsQns
	 * @throws Exception
	 */
	void setInitFromPolicyState(PolicyState initVnsQns) throws Exception;
	
	/**
	 * @param polState a valid PolicyState
	 */
	void printPolicyState(PolicyState polState);
	
	/**
	 * Compute the V(n,s) for each node-state pair.
	 * @param controller
	 * @param epsilon
	 * @param depth
	 * @param lb
	 * @param viEarlyStop
	 * @throws Exception
	 */
	void solve(FSController controller, double epsilon, int depth, double lb, boolean viEarlyStop) throws Exception;
	
	/**
	 * Solve with an LP based initialisation.
	 * @param controller
	 * @param epsilon
	 * @param depth
	 * @param lb
	 * @return
	 * @throws Exception
	 */
	boolean solveLPInit(FSController controller, double epsilon, int depth, double lb) throws Exception;
	
	/**
	 * Computes the bound with policy selection for the unspecified elements of the controller.
	 * @param controller
	 * @param epsilon
	 * @param depth
	 * @param lb
	 * @param viEarlyStop
	 * @param startNode
	 * @throws Exception
	 */
	void solvePS(FSController controller, double epsilon, int depth, double lb, boolean viEarlyStop, int startNode) throws Exception;
	
	/**
	 * Evaluate the controller.
	 * @param controller
	 * @param epsilon
	 * @param depth
	 */
	void evaluate(FSController controller, double epsilon, int depth);
	
	
	/**
	 * Meant to extract the value information from evaluate or solve...
	 * @param belief
	 * @return
	 */
	double getBound(SparseVector belief);
	/**
	 * Index of the node with the highest bound at this belief. FSCOccupancy uses it to fill
	 * unspecified successor nodes, passing a node's occupancy as the belief.
	 */
	int getMaxBoundNode(SparseVector belief);
	
	/**
	 * The bound of the belief at a specific node.
	 * @param belief
	 * @param node
	 * @return
	 */
	double getBound(SparseVector belief, int node);
	
	/**
	 * FSCOccupancy calls this for nodes whose action is -1, passing that node's occupancy as the
	 * belief.
	 */
	int getBestAction(SparseVector belief, FSController controller, int node)  throws Exception;
	
	/**
	 * Builds an initial controller greedily.
	 * @param numNodes
	 * @param epsilon
	 * @return
	 */
	FSController greedyController(int numNodes, double epsilon) throws Exception;
	
	/**
	 * Returns true if the controller can be improved.
	 * @return
	 */
	boolean canBeImproved(FSController controller);
	
	/**
	 * Set the bound to prune alphas below best possible initState policy value.
	 */
	void setViPruneLB(boolean val);
		
}
