/*
 * Computes upper and lower bounds on the value that a partly specified finite state controller can
 * reach from the initial belief, by growing a search tree rooted at that belief. Max nodes hold a
 * belief and a controller node, while and nodes fix one action and branch on observations,
 * weighting each child by its observation probability and the discount. Leaves take their starting
 * bounds from externally supplied bound data and alpha vectors. Where the controller leaves an
 * action or successor undefined, the tree branches over every choice and records it in a linked
 * assignment chain, so deeper nodes on that branch reuse it. solve repeatedly takes the fringe
 * leaf cached at the root, expands it, and back-propagates bounds and priorities to the root;
 * _gmUBData, _lbAlphas and _ubLongAlphas must be set before solve, as main does.
 */
package brivotia.solve.fsc;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.DecimalFormat;

import fenrotro.CRandomSingleton;
import fenrotro.Pair;

import brivotia.common.POMDPFlatMTJ;
import brivotia.common.jPOMDPRuntimeConfig;
import brivotia.solve.GapMin;
import brivotia.solve.bounds.FIBMTJ;
import brivotia.solve.bounds.LBData;
import brivotia.solve.bounds.UBData;
import brivotia.solve.bounds.UpperBound;
import brivotia.solve.pbvi;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * bound of a finite state controller computed by forward search over a tree of max and and nodes
 * 
 */
public class FSCBoundFS implements IFSCBoundMTJ {
	/**
	 * Max nodes take the maximum over their children (a choice of action or of successor node);
	 * and nodes add the immediate reward to the discounted, probability-weighted sum of their
	 * observation children.
	 */
	static enum NodeType {max, and};
	/**
	 * Shared by all instances and never reset, so every Node gets a distinct id, which is used as
	 * its vertex name in the DOT output.
	 */
	static int _nextNodeId = 0;
	
	// problem structure
	public POMDPFlatMTJ _pomdp;
	/** number of actions */
	public int _numA;
	/** number of observations */
	public int _numObs;
	/** number of controller nodes */
	public int _numContrNodes;
	
	/** import for getting the initial values for the upper bound and for getting the lower bound */
	public UBData _gmUBData;
	/** import for getting the initial values for the upper bound and for getting the lower bound */
	public LBData _gmLBData;
	/** lower bound vectors */
	public double[][] _lbAlphas;
	/** upper bound vectors */
	public double[][] _ubLongAlphas;
	
	/**
	 * Created on the first solve call and kept afterwards, so a later solve keeps expanding the
	 * same tree unless this is set back to null.
	 */
	public Node _root;
	
	FSCBoundFS(POMDPFlatMTJ pomdp){
		_pomdp = pomdp;
		_numA = pomdp._numA;
		_numObs = pomdp._numObs;
		_tmpNextBelief = new SparseVector(pomdp._numS);
	}
	
	/**
	 * One link of a per-branch list of choices, newest first. An entry either fixes action _a for
	 * controller node _n (with _np left at -1), or fixes successor _np of node _n after
	 * observation _o (with _a at -1). Children share their parent's list and prepend new choices,
	 * so each branch sees only the choices made by its ancestors.
	 */
	public class ContrAssignments{
		public ContrAssignments _prev;
		public int _a=-1;
		public int _n;
		public int _o;
		public int _np = -1;
		
		ContrAssignments(int a, int n, int o, int np, ContrAssignments prev){
			_a = a;
			_n = n;
			_o = o;
			_np = np;
			_prev= prev;
		}
	}
	
	/**
	 * _b is null for and nodes, which use their parent's belief instead. _prob is the reach
	 * probability, and _bestFringeChild is the leaf to expand next within this subtree, with
	 * _priority copied from that leaf.
	 */
	public class Node{
		public NodeType _nodeType;
		public Node[] _children;
		public double[] _child2prob;
		/** parent action */
		public int _action;
		public double _ub;
		public double _lb;
		public Node _parent;
		public SparseVector _b;
		public Node _bestFringeChild;
		public int _depth;
		public double _prob;
		public NodePriority _priority;
		public boolean _leaf;
		public int _contrNode;
		private int _id;
		public ContrAssignments _assignment;
		
		/**
		 * The child inherits the parent's assignment list by reference; callers that make a new
		 * choice replace _assignment afterwards.
		 */
		Node(SparseVector initBelief, Node parent, NodeType type){
			_b=initBelief;
			_parent = parent;
			_nodeType=type;
			if(parent != null) _assignment = parent._assignment;
			_id = _nextNodeId++;
		}
		/** constuctor for intermadiate nodes - no belief */
		Node(Node parent, NodeType type){
			_parent = parent;
			_nodeType=type;
			if(_parent != null) _assignment = parent._assignment;
			_id = _nextNodeId++;
		};
	}
	
	public class NodePriority{
		public double _ubReduction;
		public double _lbReduction;
		public double _prob;
		
		NodePriority(double ubRed, double lbRed, double pr){
			_ubReduction = ubRed;
			_lbReduction = lbRed;
			_prob = pr;
		}
		
		/**
		 * Only _prob is compared, and the two reduction fields are ignored. Values closer than the
		 * sparsity threshold count as equal; otherwise, for example, 0.3 against 0.5 gives -1.
		 */
		int compareTo(NodePriority other) throws NullPointerException{
			if(Math.abs(_prob-other._prob) < jPOMDPRuntimeConfig._SPARSITYTHRESHOLD) return 0;
			if(_prob < other._prob) return -1;
			if(_prob > other._prob) return 1;
			return 0;
		};
	}

	public PolicyState getVmaxPolicyState() {
		return null;
	}

	public PolicyState getVminPolicyState() {
		return null;
	}

	public PolicyState getCopyOfPolicyState() {
		return null;
	}


	public PolicyState getCopyOfPolicyStateVOnly() {
		return null;
	}

	public void setInitFromPolicyState(PolicyState policyState) throws Exception {
		return;
		
	}

	public void printPolicyState(PolicyState policyState) {
	}
	
	public void solve(FSController controller, double epsilon, int verbose, double lb, boolean vi_early_stop) throws Exception {
	}
	/**
	 * endNode is the highest controller node index that an undefined successor may branch to, so
	 * endNode 4 gives five candidates. The root is a leaf for controller node 0 at the initial
	 * belief, with depth 0 and probability 1.
	 */
	public void solve(FSController controller, int endNode, double tolerance, int verbose, double lb, boolean lb_pruning, boolean vi_early_stop) throws Exception {
		_numContrNodes = controller.getNumNodes();
		if(_root==null){
			_root = createLeaf(controller, _pomdp._initBelief, 0, null, 0, 1d);
		}
		int numIter = 0;
		if(verbose>0)System.out.println("current UB(b0)="+_root._ub+", current LB(b0)="+_root._lb+" after iterations="+numIter);
		// Writes tree.dot into the working directory and opens the rendered picture; this happens
		// again after every expansion.
		print_dot("tree", null, null, true);
		// With the post-increment the condition holds for numIter 0 and 1 only, so at most two
		// expansions run per call, and the counter reads 3 when the limit ends the loop. stop
		// returns false, so only the limit ends it.
		while(numIter++ < 2 && !stop(tolerance, lb, lb_pruning, vi_early_stop)){
				Node node = findBestFringeNode(_root);
				if(verbose>0)System.out.println("processing "+node+", "+node._contrNode+" belief "+node._b.toStr());
				expandNode(node, controller, endNode);
				backPropagate(node);
				print_dot("tree", null, null, true);
		}
		if(verbose>0)System.out.println("num iterations "+numIter);
		print_dot("tree", null, null, false);
	}
	
	/**
	 * Prints the probability priority of every leaf reached through non-null children; each leaf
	 * has a priority because createLeaf always sets one.
	 */
	void printPriorities(Node n){
		if(n._leaf) {System.out.println(n._priority._prob); return;}
		else{
			for(Node ch:n._children) {if(ch != null) printPriorities(ch);}
		}
	}

	protected boolean stop(double tolerance, double lb, boolean lb_pruning, boolean vi_early_stop){
		return false;
	}
	
	/**
	 * Walks the chain newest first and returns the first action recorded for this controller node,
	 * or -1 if there is none. Successor entries have _a at -1 and are skipped.
	 */
	protected int checkAssignmentA(ContrAssignments assign, int node){
		for(ContrAssignments curr = assign; curr!=null; curr = curr._prev){
			if(curr._a != -1 && curr._n==node) return curr._a;
		}
		return -1;
	}
	
	/**
	 * Returns the newest successor recorded for this controller node and observation, or -1 if the
	 * branch has made no such choice.
	 */
	protected int checkAssignmentNp(ContrAssignments assign, int node, int obs){
		for(ContrAssignments curr = assign; curr!=null; curr = curr._prev){
			if(curr._np != -1 && curr._n==node && curr._o == obs) return curr._np;
		}
		return -1;
	}
	
	/**
	 * Turns a fringe leaf into an internal max node. A fixed action, taken from the controller or
	 * the branch's assignments, creates one and child and leaves the other action slots null; a
	 * free action creates an and child for every action. Each and node gets b·R[a] + gamma·Σ_o
	 * P(o)·child. For example, reward 1, gamma 0.9 and two observations with probabilities 0.4 and
	 * 0.6 whose children have ub 10 and 5 give 1 + 0.9·(4 + 3) = 7.3.
	 */
	protected void expandNode(Node node, FSController controller, int endNode) throws Exception {
		// Slots are indexed by action, so a null entry marks an action that was not expanded.
		node._children = new Node[_numA];
		node._leaf = false;
		int action = controller._node2action[node._contrNode];
		
		// check if action previously assigned on this branch to the same contr node
		if(action == -1) {
			action = checkAssignmentA(node._assignment, node._contrNode);
		}
		
		if(action != -1){ // we already have action defined for the given node
			Node andNode = new Node(node, NodeType.and);
			andNode._children = new Node[_numObs];
			andNode._child2prob = new double[_numObs];
			
			andNode._action = action;
			andNode._prob = node._prob;
			andNode._depth = node._depth;
			node._children[action] = andNode;
			for(int o=0; o<_numObs; o++) // expand observations from the given andNode
				expandNodesAO(node, controller, endNode, action, o, andNode);
			andNode._priority = null;
			// And nodes carry no belief, so the reward is taken against the parent's belief.
			andNode._ub =  andNode._parent._b.dot(_pomdp._R[andNode._action]);
			andNode._lb =  andNode._parent._b.dot(_pomdp._R[andNode._action]);
			// compute ubs and lbs by summing over children
			for(int o=0; o<_numObs; o++) {
				Node childo = andNode._children[o];
				if(childo != null){
					andNode._ub += _pomdp._gamma * andNode._child2prob[o] * childo._ub;
					andNode._lb += _pomdp._gamma * andNode._child2prob[o] * childo._lb;
					// Keeps the child with the highest priority. On an exact tie a coin flip
					// decides, and the first non-null child seeds the value while _priority is
					// still null.
					if(andNode._priority != null && childo._priority.compareTo(andNode._priority) <= 0){
						if(childo._priority.compareTo(andNode._priority) == 0 && CRandomSingleton.getInstance().getGenerator().nextBoolean()){
							andNode._priority = childo._priority;
							andNode._bestFringeChild = childo._bestFringeChild;
						}
					}
					else{
						andNode._priority = childo._priority;
						andNode._bestFringeChild = childo._bestFringeChild;
					}
				}
			}
			
		}
		else{
			for(int a=0; a<_numA; a++){ // for each action initialise an and child
				Node andNode = new Node(node, NodeType.and);
				// Records action a for this controller node, so a deeper visit to the same
				// controller node on this branch reuses a instead of branching again.
				andNode._assignment = new ContrAssignments(a, node._contrNode,  -1, -1, node._assignment);
				andNode._children = new Node[_numObs];
				andNode._child2prob = new double[_numObs];
				
				andNode._action = a;
				andNode._prob = node._prob;
				andNode._depth = node._depth;
				node._children[a] = andNode;
				for(int o=0; o<_numObs; o++) // expand observations from the given andNode
					expandNodesAO(node, controller, endNode, a, o, andNode);
				andNode._priority = null;
				andNode._ub =  andNode._parent._b.dot(_pomdp._R[andNode._action]);
				andNode._lb =  andNode._parent._b.dot(_pomdp._R[andNode._action]);
				// compute ubs and lbs by summing over children
				for(int o=0; o<_numObs; o++) {
					Node childo = andNode._children[o];
					if(childo != null){
						andNode._ub += _pomdp._gamma * andNode._child2prob[o] * childo._ub;
						andNode._lb += _pomdp._gamma * andNode._child2prob[o] * childo._lb;
						// A child that has just replaced the priority also compares equal below,
						// and the coin flip then re-assigns the same values. Only a tie with an
						// earlier child changes the result.
						if(andNode._priority == null || childo._priority.compareTo(andNode._priority) > 0){
							andNode._priority = childo._priority;
							andNode._bestFringeChild = childo._bestFringeChild;
						}
						if(childo._priority.compareTo(andNode._priority) == 0){
							if(CRandomSingleton.getInstance().getGenerator().nextBoolean()){
								andNode._priority = childo._priority;
								andNode._bestFringeChild = childo._bestFringeChild;
							}
						}
					}
				}
			}
		
		
		}
			// The best fringe leaf and priority follow the child with the highest upper bound, not
			// the highest priority. The lower bound is a separate maximum.
			node._ub = Double.NEGATIVE_INFINITY;
			for(Node ch:node._children){
				if(ch!=null && ch._ub > node._ub) {
					node._ub=ch._ub;
					node._bestFringeChild = ch._bestFringeChild;
					node._priority = ch._priority;
				}
			}
			node._lb = Double.NEGATIVE_INFINITY;
			for(Node ch:node._children){
				if(ch!=null && ch._lb > node._lb) {
					node._lb=ch._lb;
				}
			}
		

	
	}
	
	/** expands children of 'node' for action 'action' and observation 'obs' creating andNode in node._children at position obs */
	protected void expandNodesAO(Node node, FSController controller, int endNode, int action, int obs, Node andNode) throws Exception{
				// Writes the unnormalised next belief into the shared scratch vector, whose sum is
				// P(o|b,a). The scratch vector is reused, so every stored belief must be a copy.
				_pomdp._TO[action][obs].transMult(node._b, _tmpNextBelief);
				double obsProb = _tmpNextBelief.sum();
				andNode._child2prob[obs] = obsProb;
				
				// Observations at or below the threshold get no child. Their probability is still
				// stored, but the sums skip null children.
				if(obsProb> jPOMDPRuntimeConfig._SPARSITYTHRESHOLD){
					_tmpNextBelief.scale(1/obsProb); // normalise
					int nextNode = controller._node2obs2node[node._contrNode][obs];
					if(nextNode == -1){ // the controller doesn't have next node defined check the assignments
						nextNode = checkAssignmentNp(node._assignment, node._contrNode, obs);
					}
					// With a known successor, the child is a leaf one level deeper, with reach
					// probability node._prob·obsProb.
					if(nextNode != -1){ // s.t. we have been here - kind of stop expanding here
						Node orNode = createLeaf(controller, _tmpNextBelief.copy(), nextNode, andNode, node._depth+1, node._prob*obsProb); 
						andNode._children[obs] = orNode;
					}
					else{ // the obs leads to undefined next node - create an intermediate node and branch now
						// With an unknown successor, an intermediate max node keeps the and node's
						// depth and probability, and branches over the candidate successors
						// 0..endNode, each a leaf one level deeper.
						Node orNode = new Node(_tmpNextBelief.copy(), andNode, NodeType.max);
						orNode._depth = andNode._depth;
						orNode._prob = andNode._prob;
						orNode._children = new Node[endNode+1];
						for(int np=0; np<=endNode; np++){
							Node orNode2 = createLeaf(controller, _tmpNextBelief.copy(), np, orNode, orNode._depth+1, orNode._prob*obsProb); 
							// Each candidate records its successor choice on top of the and node's
							// chain, which already includes the action choice when the action was
							// free.
							orNode2._assignment = new ContrAssignments(-1, node._contrNode, obs, np, andNode._assignment);
							orNode._children[np] = orNode2;
						}
						andNode._children[obs] = orNode;
						// compute ubs and lbs for the intermediate node
						orNode._ub = Double.NEGATIVE_INFINITY;
						for(Node ch:orNode._children){
							if(ch!=null && ch._ub > orNode._ub) {
								orNode._ub=ch._ub;
								orNode._bestFringeChild = ch._bestFringeChild;
								orNode._priority = ch._priority;
							}
						}
						orNode._lb = Double.NEGATIVE_INFINITY;
						for(Node ch:orNode._children){
							if(ch!=null && ch._lb > orNode._lb) {
								orNode._lb=ch._lb;
							}
						}
					}

				}
	}
	
	/**
	 * creates a new leaf node with bounds computed according to ubData and
	 * lbData
	 */
	protected Node createLeaf(FSController controller, SparseVector belief, int np, Node parent, int depth, double prob) throws Exception{
		// create a leaf and initialize the upper and lower bounds
		Node res = new Node(belief, parent, NodeType.max);
		res._depth = depth;
		res._prob = prob;
		res._leaf = true;
		// Takes the second element of the pair returned by UpperBound.getBound as vector c. The
		// upper bounds below evaluate c against the long alpha vectors, while the lower bounds use
		// the belief itself.
		SparseVector c = UpperBound.getBound(res._b, _gmUBData._beliefs, _gmUBData._values,
				_gmUBData._alphaVectors).second;
		double bestUB = pbvi.evaluateBeliefPoint(c, _ubLongAlphas);
		double bestLB = pbvi.evaluateBeliefPoint(res._b, _lbAlphas);
		// A controller node with a fixed action takes that action's vector, so its bounds can lie
		// below the best over all vectors. A free node takes the best value.
		if(controller._node2action[np] != -1){
			res._ub = c.dot(_ubLongAlphas[controller._node2action[np]]);
			res._lb = res._b.dot(_lbAlphas[controller._node2action[np]]);
		}
		else{
			res._ub = bestUB;
			res._lb = bestLB;
		}
		
		// A leaf is its own best fringe child; this is how the cached pointer at the root reaches
		// it.
		res._bestFringeChild = res;
		res._contrNode = np;
		
		// create metrics for each leaf
		double p = res._prob * Math.pow(_pomdp._gamma, res._depth);
		res._priority = new NodePriority(p*(bestUB-res._ub), p*(bestLB-res._lb), p);
		
		return res;
	}
	
	/**
	 * propagates bounds and priorities from the given node up to the root
	 */
	protected void backPropagate(Node node){
		for(Node current=node._parent; current!=null; current=current._parent){
			if(current._nodeType == NodeType.and){
				current._ub =  current._parent._b.dot(_pomdp._R[current._action]);
				current._lb =  current._parent._b.dot(_pomdp._R[current._action]);
				for(int o=0; o<_numObs; o++) {
					Node childo = current._children[o];
					if(childo != null){
						current._ub += _pomdp._gamma * current._child2prob[o] * childo._ub;
						current._lb += _pomdp._gamma * current._child2prob[o] * childo._lb;
					}
				}
				// Lets the first non-null child replace the stale priority that the and node still
				// holds from before the expansion.
				boolean initialised=false;
				for(int c=0; c<current._children.length; c++) {
					Node ch = current._children[c];
					if(ch == null) continue;
					if(!initialised || ch._priority.compareTo(current._priority) > 0){
						initialised=true;
						current._priority = ch._priority;
						current._bestFringeChild = ch._bestFringeChild;
					}
					if(ch._priority.compareTo(current._priority) == 0){
						if(CRandomSingleton.getInstance().getGenerator().nextBoolean()){
							current._priority = ch._priority;
							current._bestFringeChild = ch._bestFringeChild;
						}
					}
				}
			}
			else if(current._nodeType == NodeType.max){
				current._ub = Double.NEGATIVE_INFINITY;
				for(Node ch:current._children){
					if(ch!=null && ch._ub > current._ub) {
						current._ub=ch._ub;
						current._bestFringeChild = ch._bestFringeChild;
						current._priority = ch._priority;
					}
				}
				current._lb = Double.NEGATIVE_INFINITY;
				for(Node ch:current._children){
					if(ch!=null && ch._lb > current._lb) {
						current._lb=ch._lb;
					}
				}
			}
		}
	}

	/**
	 * Reads only the root's cached pointer and throws if it does not lead to an unexpanded leaf,
	 * which happens when bounds were not propagated after an expansion.
	 */
	protected Node findBestFringeNode(Node node) throws Exception{
		if(node._bestFringeChild._leaf && node._bestFringeChild._children==null)
			return node._bestFringeChild;
		else throw new Exception("this is not a fringe node, the best fringe node is wrong in the root "+node);
	}
	
	
	public boolean solveLPInit(FSController controller, double epsilon,
			int verbose, double lb) throws Exception {
		return false;
	}

	public void solvePS(FSController controller, double epsilon, int verbose,
			double lb, boolean vi_early_stop, int startNode) throws Exception {
	}

	
	public void evaluate(FSController controller, double epsilon, int verbose) {
	}

	/**
	 * Ignores the belief and returns the root's upper bound, which refers to the initial belief
	 * after solve.
	 */
	public double getBound(SparseVector beliefState) {
		return _root._ub;
	}
	
	public int getMaxBoundNode(SparseVector beliefState) {
		return 0;
	}
	/**
	 * The controller node argument is ignored as well.
	 */
	public double getBound(SparseVector beliefState, int node) {
		return getBound(beliefState);
	}

	public int getBestAction(SparseVector beliefState,  FSController controller, int node) throws Exception{
		return 0;
	}

	public FSController greedyController(int numNodes, double epsilon) throws Exception{
		return null;
	}

	public boolean canBeImproved(FSController controller) {
		return false;
	}
	
	public void setViPruneLB(boolean val) {};
	
	
	// convenience variables 
	SparseVector _tmpNextBelief;

	
	
	/**
	 * Builds bounds on the cheese-taxi problem, replaces the upper alpha vectors with Q-vectors
	 * from FIBMTJ on the augmented problem, and compares the forward-search bound with
	 * FSCBoundFIBMTJ. Controller node 0 sends every observation to node 1, whose successors stay
	 * undefined.
	 */
	static void testCheeseTaxi() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("/home/user/_data/Cassandra_POMDPs/gapmin_problems/cheese-taxi.POMDP", 0);
		// A discount of exactly 1 is lowered to 0.999 so that the discounted sums stay finite.
		if(pomdp._gamma == 1d){pomdp._gamma = 0.999; System.err.println("pomdp._gamma set to "+pomdp._gamma);}
		GapMin gapMin = new GapMin(pomdp);
		Pair<LBData, UBData> gmPolicy = gapMin.solve(0);
		FSCBoundFS bound = new FSCBoundFS(pomdp);
		bound._gmLBData = gmPolicy.first;
		bound._gmUBData = gmPolicy.second;
		bound._lbAlphas = gmPolicy.first._alphaVectors;
		bound._ubLongAlphas = gapMin._lastLongAlphas;
		
		POMDPFlatMTJ augPomdp = gapMin._fib_pomdp;
		FSCBoundFIBMTJ fibBound = new FSCBoundFIBMTJ(augPomdp, 10);
		FIBMTJ fibmtj = new FIBMTJ();
		fibmtj.solve(augPomdp, 0.000001, 0);
		bound._ubLongAlphas = fibmtj._Q;
		
		

		
		FSController controller = new FSController(10, 10);
		controller._node2action[0]=0;
		controller._node2action[1]=0;

		controller._node2obs2node[0][0]=1;
		controller._node2obs2node[0][1]=1;
		controller._node2obs2node[0][2]=1;
		controller._node2obs2node[0][3]=1;
		controller._node2obs2node[0][4]=1;
		controller._node2obs2node[0][5]=1;
		controller._node2obs2node[0][6]=1;
		controller._node2obs2node[0][7]=1;
		controller._node2obs2node[0][8]=1;
		controller._node2obs2node[0][9]=1;
		
		
		controller.print_dot("/tmp/search3", pomdp._observationToName, pomdp._actionToName);
		Runtime run = Runtime.getRuntime();
        String[] cmd2 = {"/usr/bin/display", "/tmp/search3.svg"};
		run.exec(cmd2);
		
		
		long start = System.currentTimeMillis();
		fibBound.solve(controller, 0.001, 0, Double.POSITIVE_INFINITY, false);
		double fibUB = fibBound.getBound(augPomdp._initBelief, 0);
		System.out.println((System.currentTimeMillis()-start)/1000d);	
		
		start = System.currentTimeMillis();
		// endNode 3 lets undefined successors branch over controller nodes 0 to 3.
		bound.solve(controller, 3, 0.001, 1, Double.POSITIVE_INFINITY, false, false);
		double fsUB = bound.getBound(pomdp._initBelief, 0);
		System.out.println((System.currentTimeMillis()-start)/1000d);	
		System.out.println("fibUB = "+fibUB+", fsUB = "+fsUB);
	}
	
 	/**
 	 * Writes one DOT vertex per node. Leaves are drawn as rectangles labelled with priority
 	 * probability, controller node and id; internal nodes are ovals labelled with their type,
 	 * priority, controller node and the id of their best fringe leaf, followed by an edge to each
 	 * non-null child and a recursive call.
 	 */
 	public void print_tree(BufferedWriter writer, Node node) throws Exception{
 		DecimalFormat df = new DecimalFormat("#.###");
 		if(node._leaf) {writer.write("	N"+node._id+" [ shape=rectangle, label=\""+df.format(node._priority._prob)+", "+node._contrNode+", "+node._id+"\" ]"); return;}
 		String type = "";
 		if(node._nodeType == NodeType.and) type="and";
 		if(node._nodeType == NodeType.max) type="max";
 		writer.write("	N"+node._id+" [ shape=oval, label=\""+type+", "+df.format(node._priority._prob)+", "+node._contrNode+", "+node._bestFringeChild._id+"\" ]");
 		for(Node ch:node._children){
 			if(ch != null){
 				writer.write("	N"+node._id+" -> N"+ch._id+" [label=\"\"]\n");
 				print_tree(writer, ch);
 			}
 		}
 	}
 	
 	/**
 	 * Writes fileStemPath.dot, then starts an external conversion to SVG and, if show is set, a
 	 * viewer. Runtime.exec does not wait for these processes, so the SVG may not exist yet when
 	 * the method returns.
 	 */
 	public void print_dot(String fileStemPath, String[] obs2name, String[] action2name, boolean show) throws Exception{
		FileWriter fstream = new FileWriter(fileStemPath+".dot");
		BufferedWriter out = new BufferedWriter(fstream);
		out.write("digraph search_tree {\n\n");
		out.write("	node [shape=oval]\n\n");
		print_tree(out, _root);
		out.write("\n}\n");
		out.close();
		Runtime run = Runtime.getRuntime();
        String[] cmd = {"/usr/bin/dot", fileStemPath+".dot", "-Tsvg", "-o", fileStemPath+".svg"};
		run.exec(cmd);
        if(show){
	        String[] cmd2 = {"/usr/bin/firefox", fileStemPath+".svg"};
			run.exec(cmd2);
        }
 	}
 	
 	

    /**
     * Runs the same comparison on the tiger problem, printing the time and upper bound of both
     * methods for one controller.
     */
    public static void main(String[] args) throws Exception {
    	
    	POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
    	if(pomdp._gamma == 1d){pomdp._gamma = 0.999; System.err.println("pomdp._gamma set to "+pomdp._gamma);}
    	GapMin gapMin = new GapMin(pomdp);
		Pair<LBData, UBData> gmPolicy = gapMin.solve(0);
		FSCBoundFS bound = new FSCBoundFS(pomdp);
		bound._gmLBData = gmPolicy.first;
		bound._gmUBData = gmPolicy.second;
		bound._lbAlphas = gmPolicy.first._alphaVectors;
		bound._ubLongAlphas = gapMin._lastLongAlphas;
		
		POMDPFlatMTJ augPomdp = gapMin._fib_pomdp;
		FSCBoundFIBMTJ fibBound = new FSCBoundFIBMTJ(augPomdp, 5);
		FIBMTJ fibmtj = new FIBMTJ();
		fibmtj.solve(augPomdp, 0.000001, 0);
		bound._ubLongAlphas = fibmtj._Q;
		

		
		// Five controller nodes: node 0 takes action 0 and goes to node 1 or node 2 depending on
		// the observation, and node 1 takes action 0 and goes to node 3 on observation 0. Other
		// successors and node 4's action stay undefined, so the search branches over them.
		FSController controller = new FSController(5, pomdp._numObs);
		controller._node2action[0]=0;
		controller._node2action[1]=0;
		controller._node2action[2]=1;
		controller._node2action[3]=0;

		controller._node2obs2node[0][0]=1;
		controller._node2obs2node[0][1]=2;

		controller._node2obs2node[1][0]=3;
		
		
		controller.print_dot("/tmp/search", pomdp._observationToName, pomdp._actionToName);
		Runtime run = Runtime.getRuntime();
        String[] cmd2 = {"/usr/bin/display", "/tmp/search.svg"};
		run.exec(cmd2);
		
		
		long start = System.currentTimeMillis();
		fibBound.solve(controller, 0.001, 0, Double.POSITIVE_INFINITY, false);
		double fibUB = fibBound.getBound(augPomdp._initBelief, 0);
		System.out.println((System.currentTimeMillis()-start)/1000d);	
		
		start = System.currentTimeMillis();
		// endNode 4 makes all five controller nodes candidates for each undefined successor.
		bound.solve(controller, 4, 0.001, 1, Double.POSITIVE_INFINITY, false, false);
		double fsUB = bound.getBound(pomdp._initBelief, 0);
		System.out.println((System.currentTimeMillis()-start)/1000d);	
		System.out.println("fibUB = "+fibUB+", fsUB = "+fsUB);
		
		System.exit(0);
		bound._root = null;
		// second controller to test the assignments 
		controller = new FSController(5, pomdp._numObs);
		controller._node2action[0]=0;
		controller._node2action[1]=0;
		controller._node2obs2node[0][0]=1;
		controller._node2obs2node[0][1]=1;
		
		controller.print_dot("/tmp/search2", pomdp._observationToName, pomdp._actionToName);
		run = Runtime.getRuntime();
        String[] cmd2b = {"/usr/bin/display", "/tmp/search2.svg"};
		run.exec(cmd2b);
		
		start = System.currentTimeMillis();
		fibBound.solve(controller, 0.001, 0, Double.POSITIVE_INFINITY, false);
		fibUB = fibBound.getBound(augPomdp._initBelief, 0);
		System.out.println((System.currentTimeMillis()-start)/1000d);	
		
		start = System.currentTimeMillis();
		bound.solve(controller, 4, 0.001, 1, Double.POSITIVE_INFINITY, false, false);
		fsUB = bound.getBound(pomdp._initBelief, 0);
		System.out.println((System.currentTimeMillis()-start)/1000d);	
		System.out.println("fibUB = "+fibUB+", fsUB = "+fsUB);
	  
     }
}
