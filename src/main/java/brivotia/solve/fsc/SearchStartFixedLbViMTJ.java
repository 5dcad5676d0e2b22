/*
 * Finds a finite-state controller with a fixed number of nodes for a flat POMDP by depth-first
 * branch and bound, keeping the best controller found so far and its value as a lower bound `_lb`.
 * Each partial assignment of actions and edges in the shared `_currController` is checked by
 * `_bound.solveLPInit`, which reports whether the branch can be pruned against `_lb`. Once every
 * action and edge is set, the controller is evaluated from the Vmin policy state; if it beats
 * `_lb`, it replaces `_bestController` and its value state becomes the new warm start
 * `_lbPolicyState`. `search` assigns all actions first and then the edges.
 * `searchInterleaveActEdg` instead picks the next (node, observation) edge from sampled
 * occupancies and sets a node's action when the node is first reached. Every recursive step undoes
 * its writes to `_currController` before returning, so callers see the controller unchanged.
 */
package brivotia.solve.fsc;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import fenrotro.CHeurSearchStats;
import fenrotro.PairDoubleObj;
import fenrotro.PairIntDouble;
import fenrotro.PairIntInt;

import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;
import brivotia.common.jPOMDPRuntimeConfig;
import brivotia.solve.bounds.FIBMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

public class SearchStartFixedLbViMTJ extends SearchStartFixed {
  
  /**
   * Controller being built in place by the recursion; entries of -1 in its action and edge arrays
   * mark parts not yet assigned.
   */
  public FSController _currController;
  /**
   * Best fully specified controller so far; improvements are copied into it with reload, so the
   * object passed to a search is the one overwritten.
   */
  public FSController _bestController;
  protected double _tolerance;
  /**
   * Value of `_bestController` at the initial belief; `solveLPInit` prunes against it and each
   * improvement raises it.
   */
  public double _lb;
  
  /**
   * Bound-solver state copied from the last improving controller; it is restored before each
   * pruning check as a warm start.
   */
  protected IFSCBoundMTJ.PolicyState _lbPolicyState;
  /**
   * Bound-solver state taken from the heuristic at construction; it is restored before each full
   * evaluation of a complete controller.
   */
  protected IFSCBoundMTJ.PolicyState _VMinPolicyState;





  FSCOccupancy _occupancy;


  public boolean _pruneOneActionControllers;
  public boolean _detectJointEdges;
  /**
   * Actions whose observation matrix has equal minimum and maximum entries, so observations after
   * them carry no information and all out-edges of such a node may share one target.
   */
  protected TIntSet _actionsWithJointEdges;
  public SearchPruningType _pruning;

  CHeurSearchStats _tmpStats;
  /**
   * Smallest action the next node may take in `bbdfs_actions`, which keeps the actions of nodes 1
   * and up in nondecreasing order.
   */
  int _tmpNextAvailableAction;
  /**
   * Per-action count of nodes using that action, refilled before the stringSameColour edge search
   * and read by its symmetry test.
   */
  int[] _tmpActions2NumNodes;

  protected static String _resultsPrefix;
  protected static int _requiredNumNodes;
  protected static String _pomdpPath;
  protected static double _initGamma;

  protected SearchStartFixedLbViMTJ() {
    super();
  }

  /**
   * A gammaRatio of -1 leaves the discount as is; any other value scales `_pomdp._gamma` in place
   * and keeps the old value so the search can restore it at the end. For example, a ratio of 0.5
   * turns 0.95 into 0.475.
   */
  public SearchStartFixedLbViMTJ(double gammaRatio, POMDPFlatMTJ pomdp, int numNodes, FSCHeuristicType h_type) throws Exception {
    _gammaRatio = gammaRatio;
    _pomdp = pomdp;
    if (_gammaRatio != -1) {
      _originalGamma = _pomdp._gamma;
      _pomdp._gamma *= _gammaRatio;
      System.out.println("Temporal gamma " + _pomdp._gamma);
    }
    _numNodes = numNodes;
    switch (h_type) {
    case qmdp:
      _bound = new FSCBoundQMDPMTJ(_pomdp, _numNodes);
      break;
    case fib:
      _bound = new FSCBoundFIBMTJ(_pomdp, _numNodes);
      break;
    default:
      throw new Exception("ERROR: unknown heuristic type " + h_type);
    }
    // Convergence tolerance of 10^-(digits+1); with 6 significant digits this is 1e-7.
    _tolerance = Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS - 1);
    _pruning = SearchPruningType.actionsOnly;
    _detectJointEdges = false;
    _tmpActions2NumNodes = new int[_pomdp._numA];


    _VMinPolicyState = _bound.getVminPolicyState();


    _occupancy = new FSCOccupancy(_pomdp, _numNodes);

    // Solves the fast informed bound once; its Q alphas are used as upper bounds when ordering
    // actions and next nodes in the interleaved search.
    FIBMTJ fib = new FIBMTJ();
    fib.solve(_pomdp, Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS-1), 0);
    _longUBAlphas = fib._Q;

  }

  /**
   * Uses a 1e-09 margin because the observation values are floating point.
   */
  protected void initActionsWithJointEdges() {
    _actionsWithJointEdges = new TIntHashSet();
    for (int a=0; a<_pomdp._numA; ++a) {
      if (Math.abs(_pomdp._O[a].minValue() - _pomdp._O[a].maxValue()) < 1e-09) {
        _actionsWithJointEdges.add(a);
      }
    }
  }

  /**
   * Assigns actions to every node first (`bbdfs_actions`) and then edges, in the order chosen by
   * `_pruning`. Returns `_bestController`, which is the same object as `initFullController`.
   */
  public FSController search(FSController initFullController, int verbose, CHeurSearchStats stats) throws Exception {
    _tmpStats = stats;
    _tmpStats._nStates = MDPUtils.dfsTreeSize(_pomdp._numA, _pomdp._numObs, _numNodes);



    _bestController = initFullController;

    double tolerance = MDPUtils.tolerance(_pomdp.computeVmax(), _pomdp.computeVmin(), _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
    _bound.setInitFromPolicyState(_VMinPolicyState);
    // The initial controller's value becomes the first lower bound. Its tolerance is the smaller
    // of the MDP-derived tolerance and 0.1^(digits+1), halved.
    _lb = improveInitController(initFullController, Math.min(tolerance, Math.pow(0.1, FSCParams.SIGNIFICANT_DIGITS+1)) / 2.0d);

    if (FSCParams._LBInit) 
      throw new Exception("LBInit cannot be used with LbVi");








    // Snapshot taken after the initial controller is solved, so the first pruning checks start
    // from its values.
    _lbPolicyState = _bound.getCopyOfPolicyStateVOnly();

    if (verbose > 0) {
      System.out.println("Initial lower bound is: " + _lb);
    }

    if (_detectJointEdges) {
      if (_pruning != SearchPruningType.stringSameColour) {
        throw new Exception("detection of joint edges was implemented with stringSameColour pruning only");
      } else {
        initActionsWithJointEdges();
      }
    }



    _currController = new FSController(_numNodes, _pomdp._numObs);
    // Node 0 is tried with every action. The counter is reset because only nodes 1 and up are held
    // in nondecreasing action order.
    for (int starta = 0; starta < _pomdp._numA; ++starta) {
      _currController._node2action[0] = starta;
      _tmpNextAvailableAction = 0;

      _bound.setInitFromPolicyState(_lbPolicyState);
      if (!_bound.solveLPInit(_currController, _tolerance, 0, _lb)) {
        bbdfs_actions(1);
      }
    }

    // The search ran under a scaled discount, so the discount is restored and the best controller
    // is re-evaluated under it to give a comparable final bound.
    if (_gammaRatio != -1) {
      _pomdp._gamma = _originalGamma;
      getOriginalPOMDP()._gamma = _originalGamma;

      // The tolerance is scaled to the magnitude of the values and the discount, then capped at
      // 10^-(digits+1). For example, a max |V| of 50 gives ceil(log10 50)=2, so
      // 10^(2-6)*(1-0.95)/2 = 2.5e-6, which is capped to 1e-7 when digits is 6.
      tolerance = Math.pow(10, Math.ceil(Math.log10(Math.max(Math.abs(_pomdp.computeVmax()), Math.abs(_pomdp.computeVmin())))) - FSCParams.SIGNIFICANT_DIGITS) * (1 - _pomdp._gamma) / 2.0d;

      double tmp = Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS-1);
      if (tolerance > tmp) tolerance = tmp;


      _bound.solve(_bestController, tolerance, 0, Double.POSITIVE_INFINITY, false);
      _lb = _bound.getBound(_pomdp._initBelief);
    }

    if (verbose > 0) {
      System.out.println("Final lower bound is: " + _lb);
    }
    return _bestController;
  }
  

  /**
   * Follows the same setup as `search`, but grows the controller from node 0 by choosing, at each
   * step, which unassigned edge to fill next from sampled occupancies. An action is set when a
   * node is first reached. Finally, local search may refine the best controller.
   */
  public FSController searchInterleaveActEdg(FSController initFullController, int verbose, CHeurSearchStats stats) throws Exception {
    _tmpStats = stats;
    _tmpStats._nStates = MDPUtils.dfsTreeSize(_pomdp._numA, _pomdp._numObs, _numNodes);



    _bestController = initFullController;

    double tolerance = MDPUtils.tolerance(_pomdp.computeVmax(), _pomdp.computeVmin(), _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
    _bound.setInitFromPolicyState(_VMinPolicyState);
    _lb = improveInitController(initFullController, Math.min(tolerance, Math.pow(0.1, FSCParams.SIGNIFICANT_DIGITS+1)) / 2.0d);

    if (FSCParams._LBInit) 
      throw new Exception("LBInit cannot be used with LbVi");








    _lbPolicyState = _bound.getCopyOfPolicyStateVOnly();

    if (verbose > 0) {
      System.out.println("Initial lower bound is: " + _lb);
    }

    if (_detectJointEdges) {
      if (_pruning != SearchPruningType.stringSameColour) {
        throw new Exception("detection of joint edges was implemented with stringSameColour pruning only");
      } else {
        initActionsWithJointEdges();
      }
    }



    _currController = new FSController(_numNodes, _pomdp._numObs);
    // Node 0 starts with the initial belief at weight 1.0; the ordering and occupancy routines
    // read this belief map.
    _currController.initBeliefMap();
    TIntHashSet bs = new TIntHashSet();
    _currController._node2belief2Probs[0].addLast(new PairDoubleObj<SparseVector>(1.0, _pomdp._initBelief.copy()));

    // Each start action is paired with an upper bound from `_longUBAlphas`; the loop tries them in
    // the returned order.
    PairIntDouble[] actionOrder = _currController.orderActionsLongAlpha(-1, -1, 0, _pomdp, null, _longUBAlphas); 


    for (int i=0; i<_pomdp._numA; ++i) {
      // skip start actions whose upper bound cannot beat the current lower bound
      if (actionOrder[i].second < _lb) {
        continue; 
      }
      int starta = actionOrder[i].first; 

      _currController._node2action[0] = starta;
      _tmpNextAvailableAction = 0;

      _bound.setInitFromPolicyState(_lbPolicyState);
      if (!_bound.solveLPInit(_currController, _tolerance, 0, _lb)) {
        bbdfs_2stepsConnected(1);
      }
    }

    if (_gammaRatio != -1) {
      _pomdp._gamma = _originalGamma;
      getOriginalPOMDP()._gamma = _originalGamma;

      tolerance = Math.pow(10, Math.ceil(Math.log10(Math.max(Math.abs(_pomdp.computeVmax()), Math.abs(_pomdp.computeVmin())))) - FSCParams.SIGNIFICANT_DIGITS) * (1 - _pomdp._gamma) / 2.0d;

      double tmp = Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS-1);
      if (tolerance > tmp) tolerance = tmp;


      _bound.solve(_bestController, tolerance, 0, Double.POSITIVE_INFINITY, false);
      _lb = _bound.getBound(_pomdp._initBelief);
    }

    if (verbose > 0) {
      System.out.println("Final lower bound is: " + _lb);
    }

    // Local search runs only when an edge limit is set below the full count of numNodes*numObs
    // edges; its result is kept only if it raises `_lb`.
    if ( (_maxNumEdges != 0) && (_maxNumEdges < _numNodes * _pomdp._numObs)) {
      POMDPFlatMTJ pomdp = getOriginalPOMDP(); 
      this._bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_beforeLS", pomdp._observationToName, pomdp._actionToName);
      ((FSCBoundMTJ)_bound).glsController(this._bestController, Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS-1), 1);


      _bound.solve(this._bestController, Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS-1), 0, Double.POSITIVE_INFINITY, false);
      double tmp = _bound.getBound(_pomdp._initBelief, 0); 
      System.out.println("The lower bound after doing local search is: " + tmp);
      if (tmp > _lb) {
        _lb = tmp;
      }


    }

    return _bestController;
  }

  /**
   * `endNode` is the index of the first node not yet used. Choosing it as a target adds a new
   * node, so fresh nodes are introduced one at a time.
   */
  protected void bbdfs_2stepsConnected(int endNode) throws Exception {
    SparseVector[] nodes2occupancy = _currController.sampleOccupancyBFS(_pomdp, _bound, 50);
    PairIntInt nodeObs = _currController.getBestPair(_pomdp, _bound, nodes2occupancy, true);
    // A null pair means no edge was chosen; the controller is evaluated only when
    // `canPartialBeFullySpecified` reports 1 as its first value.
    if (nodeObs == null) {

      if (_currController.canPartialBeFullySpecified().first == 1) {
        _bound.setInitFromPolicyState(_VMinPolicyState);
        _bound.solve(_currController, _tolerance, 0, Double.POSITIVE_INFINITY, false);
        double ub = _bound.getBound(_pomdp._initBelief, 0);
        if (ub > _lb) {
          System.out.println("The lower bound improved from " + _lb + " to " + ub + ", n=" + _currController.canPartialBeFullySpecified().second); 
          _lb = ub;
          _lbPolicyState = _bound.getCopyOfPolicyStateVOnly();
          _bestController.reload(_currController); 
          _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);
          ++_tmpStats._nImproved;
        }
      }
      return;
    }


    int[] npOrder = _currController.orderNextNodes(nodeObs.first, nodeObs.second, endNode, _pomdp, _bound, nodes2occupancy, _longUBAlphas); 
    // Only the first endNode+1 entries of the returned order are tried. With endNode 2 and 5
    // nodes, three targets are tried.
    for (int inp=0; (inp < _numNodes) && (inp <= endNode); ++inp) {
      int np = npOrder[inp]; 

      _currController._node2obs2node[nodeObs.first][nodeObs.second] = np;

      // Skips a target that makes the partial controller repeat a structure, as reported by the
      // controller itself.
      if (_currController.RepeatedTreesPartialIncremental()) {
        continue; 
      }

      // Choosing node endNode brings in a new node, so the next unused index moves up by one.
      int newEndNode = endNode;
      if (np == newEndNode) {
        ++newEndNode;
      }

      // A node reached for the first time has no action yet, so every action is tried in the
      // returned order; pruneSameActions can skip some choices.
      if (_currController._node2action[np] == -1) {
        PairIntDouble[] actionOrder = _currController.orderActions(nodeObs.first, nodeObs.second, np, _pomdp, _bound, nodes2occupancy, _longUBAlphas); 
        for (int i=0; i<_pomdp._numA; ++i) {
          int ap = actionOrder[i].first; 
          _currController._node2action[np] = ap;

          if (_currController.pruneSameActions()) {
            continue; 
          }

          bbdfs_2steps_stage2(newEndNode);
        }
        // Clears the action again so the node counts as unassigned for the next target or for the
        // caller.
        _currController._node2action[np] = -1;
      } else {
        bbdfs_2steps_stage2(newEndNode);
      }
    } 
    // Clears the edge so the caller sees this (node, observation) pair unassigned again.
    _currController._node2obs2node[nodeObs.first][nodeObs.second] = -1;
  }

  /**
   * Second half of one interleaved step: bound check, then recursion. It is called once the edge
   * and, when needed, the new node's action are set.
   */
  protected void bbdfs_2steps_stage2(int endNode) throws Exception {
    _bound.setInitFromPolicyState(_lbPolicyState);
    boolean prune = _bound.solveLPInit(_currController, _tolerance, 0, _lb);
    _tmpStats._nHeurEvalsOfStates += 1;
    if (!prune) {

      bbdfs_2stepsConnected(endNode);

    }

  }

  /**
   * Recursion over node indices that sets actions. When every node has one, it hands over to the
   * edge search chosen by `_pruning`.
   */
  protected void bbdfs_actions(int nextActionNode) throws Exception {
    // Node actions after node 0 are nondecreasing, so node 1 equal to the last node means nodes 1
    // and up all share one action; equal to node 0 as well, the whole controller uses a single
    // action.
    if (nextActionNode >= _numNodes) {
      if ( (_pruneOneActionControllers) && 
          (_currController._node2action[1] == _currController._node2action[_numNodes-1]) &&
          (_currController._node2action[0] == _currController._node2action[1]) )  {
        return;
      }

      // actionsOnly enumerates every edge in node-major order. The string variants fill edges in
      // breadth-first order from node 0 and drop choices that leave nodes unreachable.
      switch (_pruning) {
      case actionsOnly:
        bbdfs_edges(0, 0);
        break;
      case stringNoDisconnected:
      {
        TIntList bfsQueue = new TIntLinkedList();
        TIntSet added = new TIntHashSet();
        bfsQueue.add(0);
        added.add(0);

        bbdfs_edges_connected(-1, 0, bfsQueue, added, 0);
      }
      break;
      case stringSameColour:
      {
        TIntList bfsQueue = new TIntLinkedList();
        TIntSet added = new TIntHashSet();
        bfsQueue.add(0);
        added.add(0);

        // Counts nodes per action; a count of 1 marks a node whose action is unique, which the
        // symmetry test in `bbdfs_edges_connected2` treats separately.
        for (int a=0; a<_pomdp._numA; ++a) {
          _tmpActions2NumNodes[a] = 0;
        }
        for (int i=0; i<_numNodes; ++i) {
          ++_tmpActions2NumNodes[_currController._node2action[i]];
        }


        bbdfs_edges_connected2(-1, 0, bfsQueue, added, 0);
      }
      break;
      default:
        throw new Exception("ERROR: unknown pruning type " + _pruning.toString());
      }

    } else {

      // Starting at the previous node's action keeps the sequence nondecreasing. For example, if
      // node 1 takes action 2, node 2 only tries actions 2 and up.
      int oldNextAvailableAction = _tmpNextAvailableAction;
      for (int a=_tmpNextAvailableAction; a<_pomdp._numA; ++a) {
        if (a > _tmpNextAvailableAction) {
          _tmpNextAvailableAction = a;
        }
        _currController._node2action[nextActionNode] = a;

        _bound.setInitFromPolicyState(_lbPolicyState);
        boolean prune = _bound.solveLPInit(_currController, _tolerance, 0, _lb);
        _tmpStats._nHeurEvalsOfStates += 1;
        if (!prune) {

          bbdfs_actions(nextActionNode+1);

        }
        // Restores the counter and clears the action so the next value of a, and the caller, see
        // the state they had before this step.
        _tmpNextAvailableAction = oldNextAvailableAction;
        _currController._node2action[nextActionNode] = -1;
      }
    }
  }

  /**
   * Edges are set in order (node 0, obs 0), (node 0, obs 1), … ending at the last node and last
   * observation. Every target is tried, with a bound check after each one.
   */
  protected void bbdfs_edges(int nextNode, int nextObs) throws Exception {
    for (int np=0; np<_numNodes; ++np) {
      _currController._node2obs2node[nextNode][nextObs] = np;
      
      _bound.setInitFromPolicyState(_lbPolicyState);
      boolean prune = _bound.solveLPInit(_currController, _tolerance, 0, _lb);
      _tmpStats._nHeurEvalsOfStates += 1;
      if (!prune) {

        // Only after the last edge of the last node is set is the controller complete; it is then
        // solved exactly and compared to `_lb`.
        if (nextObs == _pomdp._numObs - 1) {
          if (nextNode == _numNodes - 1) {
            _bound.setInitFromPolicyState(_VMinPolicyState);
            _bound.solve(_currController, _tolerance, 0, Double.POSITIVE_INFINITY, false);
            double ub = _bound.getBound(_pomdp._initBelief, 0);
            if (ub > _lb) {
              System.out.println("The lower bound improved from " + _lb + " to " + ub + ", n=" + _currController.canPartialBeFullySpecified().second); 
              _lb = ub;
              _lbPolicyState = _bound.getCopyOfPolicyStateVOnly();
              _bestController.reload(_currController); 
              _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);
              ++_tmpStats._nImproved;
            }
          } else {
            bbdfs_edges(nextNode+1, 0);
          }
        } else {
          bbdfs_edges(nextNode, nextObs+1);
        }

      }
    } 

    // Clears the edge so an earlier recursion level sees it unassigned.
    _currController._node2obs2node[nextNode][nextObs] = -1;
  }

  /**
   * `bfsQueue` holds reached nodes whose edges are not yet set, in discovery order. `added` holds
   * every node reached so far, and `numProcessedNodes` counts nodes whose edges are all set.
   */
  protected void bbdfs_edges_connected(int currNode, int currObs, TIntList bfsQueue, TIntSet added, int numProcessedNodes) throws Exception {
    // A new node is taken from the queue at observation 0. The list is a copy made by the caller
    // for this branch, so removing from it does not affect sibling branches.
    if (currObs == 0) {
      if (bfsQueue.isEmpty()) {
        throw new Exception("ERROR: bfsQueue cannot be empty here");
      }
      currNode = bfsQueue.get(0);
      bfsQueue.removeAt(0);
    }

    for (int np=0; np<_numNodes; ++np) {
      _currController._node2obs2node[currNode][currObs] = np;

      _bound.setInitFromPolicyState(_lbPolicyState);
      boolean prune = _bound.solveLPInit(_currController, _tolerance, 0, _lb);
      _tmpStats._nHeurEvalsOfStates += 1;
      if (!prune) {

        // Copies the queue and set so each branch carries its own frontier and backtracking needs
        // no undo.
        TIntList newBfsQueue = new TIntLinkedList(bfsQueue);
        TIntSet newAdded = new TIntHashSet(added);
        if (!added.contains(np)) {
            newBfsQueue.add(np);
            newAdded.add(np);
        }

        // the controller would stay disconnected: no more nodes to expand although some are still unprocessed
        if ( (currObs==_pomdp._numObs-1) && newBfsQueue.isEmpty() && added.contains(np) && (numProcessedNodes < _numNodes - 1) ) {
          continue; 
        }

        // After the last observation of the node taken when `numProcessedNodes` equals numNodes-1,
        // every edge is set and the controller is evaluated.
        if (currObs == _pomdp._numObs-1) {
          if (numProcessedNodes == _numNodes-1) {
            _bound.setInitFromPolicyState(_VMinPolicyState);
            _bound.solve(_currController, _tolerance, 0, Double.POSITIVE_INFINITY, false);
            double ub = _bound.getBound(_pomdp._initBelief, 0);
            if (ub > _lb) {
              System.out.println("The lower bound improved from " + _lb + " to " + ub  + ", n=" + _currController.canPartialBeFullySpecified().second);
              _lb = ub;
              _lbPolicyState = _bound.getCopyOfPolicyStateVOnly();
              _bestController.reload(_currController); 
              _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);
              ++_tmpStats._nImproved;
            }

          } else {
            bbdfs_edges_connected(-1, 0, newBfsQueue, newAdded, numProcessedNodes+1);
          }
        } else {
          bbdfs_edges_connected(currNode, currObs+1, newBfsQueue, newAdded, numProcessedNodes);
        }
      }
    }
    _currController._node2obs2node[currNode][currObs] = -1;
  }

  /**
   * Same breadth-first edge search as `bbdfs_edges_connected`, with two additions: it skips
   * symmetric targets among unreached nodes sharing an action, and it sets all remaining edges of
   * an uninformative-observation node to one target in a single step.
   */
  protected void bbdfs_edges_connected2(int currNode, int currObs, TIntList bfsQueue, TIntSet added, int numProcessedNodes) throws Exception {
    if (currObs == 0) {
      if (bfsQueue.isEmpty()) {
        throw new Exception("ERROR: bfsQueue cannot be empty here");
      }
      currNode = bfsQueue.get(0);
      bfsQueue.removeAt(0);
    }

    // Joint edges apply only when detection is on and this node's action is in
    // `_actionsWithJointEdges`.
    boolean jointEdges = false;
    if ((_detectJointEdges) &&
        (_actionsWithJointEdges.contains(_currController._node2action[currNode]))) {
      jointEdges = true; 
    }

    // Per-action lists of targets already tried from this edge that passed the bound check,
    // indexed by the target's action.
    TIntList[] equiv_classes = new TIntList[_pomdp._numA];

    for (int np=0; np<_numNodes; ++np) {
      _currController._node2obs2node[currNode][currObs] = np;
      if (jointEdges) {
        for (int o=currObs+1; o<_pomdp._numObs; ++o) {
          _currController._node2obs2node[currNode][o] = np;
        }
      }
      
      // symmetry pruning among not yet reached nodes that have the same action
      boolean prune = false;
      // The test is skipped only when both this node's action and the target's action belong to
      // exactly one node each.
      if ((_tmpActions2NumNodes[_currController._node2action[currNode]] != 1) || 
          (_tmpActions2NumNodes[_currController._node2action[np]] != 1)) {
        final TIntList list = equiv_classes[_currController._node2action[np]];
        if (list != null) {
          for (int i=0; i<list.size(); ++i) {
            if ( !added.contains(list.get(i)) && !added.contains(np) ) {

              prune = true;
              break; 
            }
          }
        }
      }
      if ( !prune ) {
        _bound.setInitFromPolicyState(_lbPolicyState);
        boolean prune2 = _bound.solveLPInit(_currController, _tolerance, 0, _lb);
        _tmpStats._nHeurEvalsOfStates += 1;
        if (!prune2) {
          // Only targets that passed the bound check are recorded, so a choice pruned by the bound
          // does not cause later targets to be skipped.
          TIntList tmp = equiv_classes[_currController._node2action[np]];
          if (tmp != null) {
            tmp.add(np); 
          } else {
            tmp = new TIntArrayList(); 
            equiv_classes[_currController._node2action[np]] = tmp;
          }

          TIntList newBfsQueue = new TIntLinkedList(bfsQueue);
          TIntSet newAdded = new TIntHashSet(added);
          if (!added.contains(np)) {
            newBfsQueue.add(np);
            newAdded.add(np);
          }

          // Joint edges finish the node in one step, so the disconnection check applies to them
          // just as to the last observation.
          if ( ((currObs==_pomdp._numObs-1) || jointEdges) && newBfsQueue.isEmpty() && added.contains(np) && (numProcessedNodes < _numNodes - 1) ) {
            continue; 
          }

          // Moves to the next observation of the same node; with joint edges all observations are
          // already set, so control goes on to completion or to the next queued node.
          if ((currObs != _pomdp._numObs-1) && !jointEdges) {
            bbdfs_edges_connected2(currNode, currObs+1, newBfsQueue, newAdded, numProcessedNodes);

          } else if (numProcessedNodes == _numNodes-1) {
            _bound.setInitFromPolicyState(_VMinPolicyState);
            _bound.solve(_currController, _tolerance, 0, Double.POSITIVE_INFINITY, false);
            double ub = _bound.getBound(_pomdp._initBelief, 0);
            if (ub > _lb) {
              System.out.println("The lower bound improved from " + _lb + " to " + ub + ", n=" + _currController.canPartialBeFullySpecified().second);
              _lb = ub;
              _lbPolicyState = _bound.getCopyOfPolicyStateVOnly();
              _bestController.reload(_currController); 
              _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);
              ++_tmpStats._nImproved;
            }

          } else {
            bbdfs_edges_connected2(-1, 0, newBfsQueue, newAdded, numProcessedNodes+1);
          }
        } 
      } 
    } 
    // Resets the edge, and every joint edge set above, to -1.
    _currController._node2obs2node[currNode][currObs] = -1;
    if (jointEdges) {
      for (int o=currObs+1; o<_pomdp._numObs; ++o) {
        _currController._node2obs2node[currNode][o] = -1;
      }
    }
  }

  /**
   * Prints usage and exits with status 1 only when the first argument is -h, -help or --help.
   */
  public static void help(String[] args) {
    if ((args.length > 0) &&
        ((args[0].compareTo("-h") == 0) || (args[0].compareTo("-help") == 0) || (args[0].compareTo("--help") == 0))) {
      System.out.println("parameters: <results prefix> <number of nodes> <pomdp path> <init_gamma>");
      System.exit(1);
    }
  }

  /**
   * Reads positional arguments into static fields, falling back to a default for any missing one;
   * number parsing throws on bad input.
   */
  protected static void parseCommandLine(String[] args) {

    if (args.length >= 1) {
      _resultsPrefix = args[0];
    } else {
      _resultsPrefix = "/tmp/";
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

  /**
   * Runs the search twice. First it builds a starting controller from a random one under the small
   * `_initGamma` discount with 6 digits, then it searches again from that controller under the
   * POMDP's own discount with 3 digits.
   */
  public static void main(String[] args) throws Exception {
    help(args);
    parseCommandLine(args);

    long start = System.currentTimeMillis();
    System.out.println("\nStarted...\n");

    POMDPFlatMTJ pomdp = new POMDPFlatMTJ(_pomdpPath, 0);

    if (pomdp._numS <= 10) {
      System.out.println(pomdp.toString());
    } else {
      System.out.println(pomdp.toStr());
    }

    // A discount of -1 or 1.0 is replaced by 0.999 so that discounted values stay finite.
    if ((pomdp._gamma == -1) || (pomdp._gamma == 1.0d)) {
      System.out.println("gamma was not set in this POMDP or was set to 1.0, using 0.999 by default\n");
      pomdp._gamma = 0.999;
    }

    // Stops when the initial discount exceeds the POMDP's; equal values pass.
    if (pomdp._gamma < _initGamma) {
      throw new Exception("gamma for initialisation should be lower than gamma in the POMDP");
    }




    FSCParams.setSigDigits(6);


    // A ratio of -1 means neither search scales the discount, so the first run depends on the
    // manual change of `_gamma` below.
    SearchStartFixedLbViMTJ bbdfs = new SearchStartFixedLbViMTJ(-1, pomdp, _requiredNumNodes, FSCHeuristicType.fib);
    System.out.println("BB object created in: " + (System.currentTimeMillis()-start)/1000.0 + " seconds.");

    bbdfs._pruneOneActionControllers = true;
    bbdfs._pruning = SearchPruningType.stringSameColour; 
    bbdfs._detectJointEdges = true; 

    // Turns on lower-bound pruning inside the bound's value iteration.
    bbdfs._bound.setViPruneLB(true);




    CHeurSearchStats stats = new CHeurSearchStats();
    FSController random = new FSController(_requiredNumNodes, pomdp._numObs);
    random.randomInit(pomdp._numA);
    // The discount is lowered on the shared POMDP object for the first run and put back after it.
    double oldGamma = bbdfs._pomdp._gamma;
    bbdfs._pomdp._gamma = _initGamma;
    CHeurSearchStats tmpStats = new CHeurSearchStats();

    random = bbdfs.searchInterleaveActEdg(random, 1, tmpStats);

    System.out.println("Num Heuristic Evaluations for initial controller: " + tmpStats._nHeurEvalsOfStates);
    System.out.println("Init time: " + (System.currentTimeMillis()-start)/1000.0 + " seconds.");
    bbdfs._pomdp._gamma = oldGamma;
    random.print_dot(_resultsPrefix + "bbdfs_initial", pomdp._observationToName, pomdp._actionToName);

    // The second run uses fewer significant digits, which loosens the tolerances computed from
    // `FSCParams`.
    FSCParams.setSigDigits(3);
    FSController controller = bbdfs.searchInterleaveActEdg(random, 1, stats);
    long end = System.currentTimeMillis();

    controller.print_dot(_resultsPrefix + "bbdfs_controller", pomdp._observationToName, pomdp._actionToName);
    System.out.println("Total time: " + (end-start)/1000.0 + " seconds.");
    System.out.println("Num Heuristic Evaluations: " + stats._nHeurEvalsOfStates);
    System.out.println("Num Solutions Improved: " + stats._nImproved);
    System.out.println("Num of All States without any symmetry reduction: " + stats._nStates.toString());
  }
}
