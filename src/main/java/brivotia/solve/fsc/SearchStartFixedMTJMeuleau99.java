/*
 * Searches for a finite-state controller with a fixed number of nodes that gives a POMDP the
 * highest value, using branch and bound depth-first search. search first sets a lower bound from
 * an initial controller. It then fixes node 0's action, then the other nodes' actions in
 * bbdfs_actions, then every node-observation successor in bbdfs_edges. After each assignment the
 * bound object solves the partial controller, and the branch goes on only while its upper bound
 * stays above that lower bound (at node 0, not below it). A complete controller that beats the
 * bound replaces _bestController and raises _lb. _currController, _lb, _tmpNextAvailableAction and
 * the bound's warm-start state are shared across the recursion and restored on backtrack.
 */
package brivotia.solve.fsc;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import fenrotro.CHeurSearchStats;

import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;
import brivotia.common.jPOMDPRuntimeConfig;

/** Branch and bound depth-first-search with improvement move
 */
public class SearchStartFixedMTJMeuleau99 extends SearchStartFixed {

	/**
	 * Partial controller being filled in; actions and edges are reset to -1 when the search
	 * backtracks past them.
	 */
	public FSController _currController;
	/**
	 * Best complete controller so far; starts as the caller's initial controller and is
	 * overwritten in place through reload.
	 */
	public FSController _bestController;
	
	/**
	 * Value of _bestController at the initial belief; any branch whose upper bound does not exceed
	 * it is cut.
	 */
	public double _lb;
	/**
	 * When true, partial controllers may be solved with an early stop against _lb; complete
	 * controllers are re-solved without it before they are accepted.
	 */
	public boolean _vi_early_stop;

	FSCOccupancy _occupancy;
	public int _searchDepth;
	/**
	 * Each line holds evaluation count, depth, upper bound and lower bound; FileWriter without
	 * append truncates the log on every construction.
	 */
	public PrintWriter _depthStats = null;
	public static String _depthLogFile = System.getProperty("java.io.tmpdir") + "/depthlog.txt";

	/**
	 * When true, complete action assignments where nodes 0, 1 and the last node share one action
	 * skip the edge search.
	 */
	public boolean _pruneOneActionControllers;
	public boolean _detectJointEdges; /* is supported only with stringSameColour pruning */
	protected TIntSet _actionsWithJointEdges;
	public SearchPruningType _pruning;

	CHeurSearchStats _tmpStats;

	/**
	 * Lowest action index the next node may take; see bbdfs_actions.
	 */
	int _tmpNextAvailableAction;
	int[] _tmpActions2NumNodes;

	// /////////////////////////////////////////////////////////////////
	// / CONSTRUCTORS
	// /////////////////////////////////////////////////////////////////
	protected SearchStartFixedMTJMeuleau99() {
	}

	/**
	 * A gammaRatio other than -1 scales the POMDP's discount in place and keeps the original for
	 * search to restore, e.g. 0.95 with ratio 0.5 gives 0.475. Only the qmdp and fib heuristics
	 * are accepted.
	 */
	public SearchStartFixedMTJMeuleau99(double gammaRatio, POMDPFlatMTJ pomdp,
			int numNodes, FSCHeuristicType h_type) throws Exception {

		super();

		this._gammaRatio = gammaRatio;
		this._pomdp = pomdp;
		if (_gammaRatio != -1.0) {
			this._originalGamma = _pomdp._gamma;
			this._pomdp._gamma *= _gammaRatio;
			System.out.println("Temporal gamma " + _pomdp._gamma);
		}
		this._numNodes = numNodes;
		switch (h_type) {
		case qmdp:
			this._bound = new FSCBoundQMDPMTJ(_pomdp, _numNodes);
			break;
		case fib:
			this._bound = new FSCBoundFIBMTJ(_pomdp, _numNodes);
			break;
		default:
			throw new Exception("ERROR: unknown heuristic type " + h_type);
		}

		this._pruning = SearchPruningType.actionsOnly;
		this._detectJointEdges = false;

		this._tmpActions2NumNodes = new int[_pomdp._numA];

		this._occupancy = new FSCOccupancy(_pomdp, _numNodes);

		if (FSCParams._SEARCH_DEPTH_LOGS) {
			FileWriter fw = new FileWriter(this._depthLogFile);
			BufferedWriter bw = new BufferedWriter(fw);
			this._depthStats = new PrintWriter(bw);
		}

	}

	// /////////////////////////////////////////////////////////////////
	// / DEFAULT METHODS
	// /////////////////////////////////////////////////////////////////
	protected void initActionsWithJointEdges() {
		// Collects actions whose observation table has max minus min below 1e-9, so all its
		// entries are equal.
		this._actionsWithJointEdges = new TIntHashSet();
		for (int a = 0; a < this._pomdp._numA; a++) {
			if (Math.abs(_pomdp._O[a].minValue()
					- _pomdp._O[a].maxValue())< 1e-9) {
				this._actionsWithJointEdges.add(a);
			}
		}
	}

	public FSController search(FSController initFullController, int verbose, CHeurSearchStats stats)
			throws Exception {

		this._tmpStats = stats;
		// Size of the unpruned search tree, kept for reporting only.
		this._tmpStats._nStates = MDPUtils.dfsTreeSize(this._pomdp._numA,
				this._pomdp._numObs, this._numNodes);

		this._bestController = initFullController;

		double tolerance = MDPUtils.tolerance(this._pomdp.computeVmax(),
				this._pomdp.computeVmin(), this._pomdp._gamma,
				FSCParams.SIGNIFICANT_DIGITS);

		// Half of the smaller of the general tolerance and 10^-(digits+1); with 3 digits this is
		// at most 0.00005.
		this._lb = improveInitController(initFullController,
				Math.min(tolerance, Math.pow(.1,
						FSCParams.SIGNIFICANT_DIGITS + 1)) / 2);
		if (FSCParams._LBInit) {
			this._lb = FSCParams._LBInitVal;
		}

		if (verbose > 0) {
			System.out.println("Initial lower bound is: " + this._lb);
		}

		if (this._detectJointEdges) {
			if (this._pruning != SearchPruningType.stringSameColour) {
				throw new Exception(
						"detection of joint edges was implemented with stringSameColour pruning only");
			}

			this.initActionsWithJointEdges();
		}

		this._currController = new FSController(_numNodes, _pomdp._numObs);

		// Taken once and restored before each starting action, so every root solve starts from the
		// same warm-start state.
		IFSCBoundMTJ.PolicyState policyState = _bound.getVmaxPolicyState();

		for (int starta = 0; starta < _pomdp._numA; starta++) {
			this._currController._node2action[0] = starta;
			this._tmpNextAvailableAction = 0;

			_bound.setInitFromPolicyState(policyState);
			_bound.solve(this._currController, tolerance, 0, this._lb,
					this._vi_early_stop);
			this._tmpStats._nHeurEvalsOfStates += 1;

			double ub = _bound.getBound(_pomdp._initBelief, 0);

			if (FSCParams._SEARCH_DEPTH_LOGS) {
				this._depthStats.write(this._tmpStats._nHeurEvalsOfStates
						+ " 0 " + ub + " " + _lb + "\n");
			}

			// Root prunes only when strictly below _lb, while deeper levels need strictly above
			// it, so a tie survives here but not further down.
			if (ub < _lb) {
				continue;
			}

			this._searchDepth = 1;
			bbdfs_actions(1, ub);

		}

		// Puts back the discount the constructor scaled, then solves the best controller with no
		// lower-bound cutoff and no early stop, so _lb is its value under the original discount.
		if (this._gammaRatio != -1.0) {
			this._pomdp._gamma = this._originalGamma;
			this.getOriginalPOMDP()._gamma = this._originalGamma;

			// E.g. value magnitude 100 and gamma 0.95 give 10^(2-3)*0.05/2 = 0.0025, which the cap
			// below cuts to 10^-4 for 3 digits.
			tolerance = Math.pow(
					10,
					Math.ceil(Math.log10(Math.max(
							Math.abs(_pomdp.computeVmax()),
							Math.abs(_pomdp.computeVmin()))))
							- FSCParams.SIGNIFICANT_DIGITS)
					* (1.0 - _pomdp._gamma) / 2.0;

			double tmp = Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS - 1);
			if (tolerance > tmp) {
				tolerance = tmp;
			}

			this._bound.solve(this._bestController, tolerance, 0,
					Double.POSITIVE_INFINITY, false);
			this._lb = this._bound.getBound(this._pomdp._initBelief);
		}

		if (verbose > 0) {
			System.out.println("Final lower bound is: " + this._lb);
		}

		if (FSCParams._SEARCH_DEPTH_LOGS) {
			this._depthStats.flush();
		}

		return this._bestController;

	}

	/**
	 * Assigns each allowed action to node nextActionNode and recurses to the next node; once every
	 * node has an action, edge search takes over. prevUB, the parent's bound, sets the solve
	 * tolerance together with _lb.
	 */
	protected void bbdfs_actions(int nextActionNode, double prevUB)
			throws Exception {
		if (nextActionNode >= this._numNodes) {
			if (this._pruneOneActionControllers
					&& this._currController._node2action[1] == this._currController._node2action[this._numNodes - 1]
					&& this._currController._node2action[0] == this._currController._node2action[1]) {
				// controller over only one action
				return;
			}

			// Edge search starts at node 0, observation 0.
			switch (this._pruning) {
			case actionsOnly:
				bbdfs_edges(0, 0, prevUB);
				break;
			case stringNoDisconnected:
				throw new Exception("method not available in this class");
			case stringSameColour:
				throw new Exception("method not available in this class");
			default:
				throw new Exception("ERROR: unknown pruning type "
						+ this._pruning.toString());
			}

			return;
		}

		// Saved so every sibling action starts from the same lower limit.
		final int oldNextAvailableAction = this._tmpNextAvailableAction;
		// Parent's solved state is copied once and restored before each sibling's solve, so
		// siblings do not seed one another.
		IFSCBoundMTJ.PolicyState policyState = _bound.getCopyOfPolicyState();
		// A child inherits the current a as its lower limit, so nodes 1 onward get actions in
		// nondecreasing order; with three actions and node 1 on action 2, node 2 can only take
		// action 2.
		for (int a = this._tmpNextAvailableAction; a < this._pomdp._numA; a++) {
			if (a > this._tmpNextAvailableAction) {
				this._tmpNextAvailableAction = a;
			}

			this._currController._node2action[nextActionNode] = a;
			_bound.setInitFromPolicyState(policyState);

			double tolerance = MDPUtils.tolerance(prevUB, this._lb,
					this._pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);

			_bound.solve(this._currController, tolerance, 0, this._lb,
					this._vi_early_stop);
			this._tmpStats._nHeurEvalsOfStates += 1;
			double ub = _bound.getBound(_pomdp._initBelief, 0);

			if (FSCParams._SEARCH_DEPTH_LOGS) {
				this._depthStats.write(this._tmpStats._nHeurEvalsOfStates + " "
						+ this._searchDepth + " " + ub + " " + _lb + "\n");
			}

			// A bound that only ties _lb cannot lead to an improvement, so ties are cut.
			if (ub > _lb) {
				this._searchDepth++;
				bbdfs_actions(nextActionNode + 1, ub);
				this._searchDepth--;
			}

			// Undo so the next sibling and the caller see the state as it was on entry.
			this._tmpNextAvailableAction = oldNextAvailableAction;
			this._currController._node2action[nextActionNode] = -1;
		}
		// Clears the warm-start state before handing control back to the caller.
		_bound.setInitFromPolicyState(null);
	}

	/**
	 * Sets the successor of (nextNode, nextObs) to each node in turn, advancing the observation
	 * first, then the node; with 2 nodes and 2 observations the order is (0,0), (0,1), (1,0),
	 * (1,1), and the last gives a complete controller.
	 */
	protected void bbdfs_edges(int nextNode, int nextObs, double prevUB)
			throws Exception {
		IFSCBoundMTJ.PolicyState policyState = _bound.getCopyOfPolicyState();
		for (int np = 0; np < this._numNodes; np++) {
			this._currController._node2obs2node[nextNode][nextObs] = np;
			_bound.setInitFromPolicyState(policyState);

			double tolerance = MDPUtils.tolerance(prevUB, this._lb,
					this._pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);

			_bound.solve(this._currController, tolerance, 0, this._lb,
					this._vi_early_stop);
			this._tmpStats._nHeurEvalsOfStates += 1;
			double ub = _bound.getBound(_pomdp._initBelief, 0);

			if (ub > this._lb) {

				if (nextObs == this._pomdp._numObs - 1) {
					if (nextNode == this._numNodes - 1) {
						// full controller

						if (this._vi_early_stop) {
							// An early-stopped solve may be loose, so it is re-run to completion
							// at half the tolerance before its value can replace _lb.
							this._bound.solve(this._currController,
									tolerance / 2.0, 0, this._lb, false);
							ub = this._bound.getBound(this._pomdp._initBelief,
									0);
						}

						if (ub > this._lb) {
							System.out
									.println("The lower bound improved (tolerance="
											+ tolerance
											+ ") from "
											+ this._lb
											+ " to "
											+ ub
											+ " after => "
											+ this._tmpStats._nHeurEvalsOfStates
											+ " <= evals, n="
											+ this._currController
													.canPartialBeFullySpecified().second);
							// Raising _lb tightens pruning for every remaining branch at once.
							this._lb = ub;
							this._bestController
									.reload(this._currController);
							this._bestController
									.print_dot(jPOMDPRuntimeConfig._resultsPrefix
											+ "_lastImpr",
											this._pomdp._observationToName,
											this._pomdp._actionToName);
							this._tmpStats._nImproved += 1;
						}
					} else {
						bbdfs_edges(nextNode + 1, 0, ub);
					}
				} else {
					bbdfs_edges(nextNode, nextObs + 1, ub);
				}
			}
		}
		_bound.setInitFromPolicyState(null);
		// Marks the edge unassigned so callers backtrack from a clean state.
		this._currController._node2obs2node[nextNode][nextObs] = -1;
	}

	// //////////////////////////////////////////////
	// MAIN
	// //////////////////////////////////////////////
	public static void help(String[] args) {
		// Prints usage and exits with status 1 when the first argument is a help flag.
		if (args.length > 0
				&& (args[0].compareTo("-h") == 0
						|| args[0].compareTo("-help") == 0 || args[0]
						.compareTo("--help") == 0)) {
			System.out
					.println("parameters: <results prefix> <number of nodes> <pomdp path> <init_gamma>");
			System.exit(1);
		}
	}

	protected static String _resultsPrefix;
	protected static int _requiredNumNodes;
	protected static String _pomdpPath;
	protected static double _initGamma;

	/**
	 * Positional arguments; any missing one and all after it keep their defaults. The default
	 * prefix ends in a separator because output names are appended directly.
	 */
	protected static void parseCommandLine(String[] args) {
		if (args.length >= 1) {
			_resultsPrefix = args[0];
		} else {
			_resultsPrefix = System.getProperty("java.io.tmpdir")
					+ "/";
		}
		System.out.println("prefix: " + _resultsPrefix);

		_requiredNumNodes = 6;
		if (args.length >= 2) {
			_requiredNumNodes = Integer.parseInt(args[1]);
		}
		System.out.println("num nodes:" + _requiredNumNodes);

		if (args.length >= 3) {
			_pomdpPath = args[2];
		} else {
			_pomdpPath = "data/tiger.75.POMDP";
		}
		System.out.println("pomdp file: " + _pomdpPath);

		_initGamma = 0.01;
		if (args.length >= 4) {
			_initGamma = Double.parseDouble(args[3]);
		}
		System.out.println("gamma for initialisation is: " + _initGamma);

	}

	public static void main(String[] args) throws Exception {

		help(args);

		parseCommandLine(args);

		long start = System.currentTimeMillis();

		System.out.println("\nStarted...\n");
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ(_pomdpPath, 0);
		
		// Full printout for up to 10 states, short form for more.
		if (pomdp._numS <= 10) {
			System.out.println(pomdp.toString());
		} else {
			System.out.println(pomdp.toStr());
		}

		// A discount of -1 or 1 is treated as unset and replaced with 0.999.
		if (pomdp._gamma == -1.0 || pomdp._gamma == 1.0) {
			System.out
					.println("gamma was not set in this POMDP or was set to 1.0, using 0.999 by default\n");
			pomdp._gamma = 0.999;
		}

		// An initial discount equal to the POMDP's passes this check.
		if (pomdp._gamma < _initGamma) {
			throw new Exception(
					"gamma for initialisation should be lower than gamma in the POMDP");
		}

		// set significant digits
		FSCParams.setSigDigits(3);

		// Ratio -1 leaves the discount unchanged, because main switches it itself around the two
		// search runs.
		SearchStartFixedMTJMeuleau99 bbdfs = new SearchStartFixedMTJMeuleau99(
				-1, pomdp, _requiredNumNodes, FSCHeuristicType.fib);

		System.out.println("BB object created in: "
				+ (System.currentTimeMillis() - start) / 1000.0 + " seconds.");

		bbdfs._pruneOneActionControllers = true;
		bbdfs._pruning = SearchPruningType.actionsOnly;
		bbdfs._detectJointEdges = false;
		bbdfs._bound.setViPruneLB(true);
		bbdfs._vi_early_stop = true;

		CHeurSearchStats stats = new CHeurSearchStats();
		FSController random = new FSController(_requiredNumNodes,
				pomdp._numObs);
		// Random controller gives the first run its starting lower bound.
		random.randomInit(pomdp._numA);

		// do intitial search on a simpler problem
		double oldGamma = bbdfs._pomdp._gamma;
		// First run solves the same POMDP with the discount lowered to _initGamma; its result
		// seeds the second run, and tmpStats keeps its counts out of the final report.
		bbdfs._pomdp._gamma = _initGamma;
		CHeurSearchStats tmpStats = new CHeurSearchStats();
		random = bbdfs.search(random, 1, tmpStats);
		System.out.println("Num Heuristic Evaluations for initial controller: "
				+ tmpStats._nHeurEvalsOfStates);
		System.out.println("Init time: "
				+ (System.currentTimeMillis() - start) / 1000.0 + " seconds.");
		// Discount must be restored before the second search, which again derives its starting
		// bound from the controller passed in.
		bbdfs._pomdp._gamma = oldGamma;
		random.print_dot(_resultsPrefix + "bbdfs_initial",
				pomdp._observationToName, pomdp._actionToName);

		// set significant digits
		FSCParams.setSigDigits(3);

		// start the search on the problem with original gamma, improve the
		// controller that was found for the simple problem
		FSController controller = bbdfs.search(random, 1, stats);
		// Timing covers loading, both searches and construction.
		long end = System.currentTimeMillis();
		controller.print_dot(_resultsPrefix + "bbdfs_controller",
				pomdp._observationToName, pomdp._actionToName);

		System.out.println("Total time: " + (end - start) / 1000.0
				+ " seconds.");
		System.out.println("Num Heuristic Evaluations: "
				+ stats._nHeurEvalsOfStates);
		System.out.println("Num Solutions Improved: " + stats._nImproved);
		System.out
				.println("Num of All States without any symmetry reduction: "
						+ stats._nStates.toString());

	}

}
