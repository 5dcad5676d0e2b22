package brivotia.solve.fsc;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;

import fenrotro.CCommon;
import fenrotro.CHeurSearchStats;
import fenrotro.PairIntDouble;
import fenrotro.PairIntInt;

import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;
import brivotia.common.jPOMDPRuntimeConfig;
import brivotia.solve.bounds.FIBMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

public class SearchStartFixedMTJ extends SearchStartFixed {
    /**
     * Partial controller changed in place by the DFS, where -1 marks an unset action or edge. Each
     * frame unsets what it assigned before returning.
     */
    public FSController _currController;
    
    public FSController _bestController; // best controller found so far
    public double _lb; // its value at the initial state (best value found so far)
    
    public boolean _vi_early_stop; // stop VI early if current controller's value is already < best controller

    FSCOccupancy _occupancy;
    public int _searchDepth;
    
    public PrintWriter _depthStats = null;
    /**
     * Static, so every search object writes to the same file. Opening it with FileWriter truncates
     * earlier logs.
     */
    public static String _depthLogFile = System.getProperty("java.io.tmpdir") + "/depthlog.txt";
    
    //--------------------------------------------
    
    // =========== pruning ===========
    
    public boolean _pruneOneActionControllers; // prune 1 action graphs e.g. 0->0 0->0
    public boolean _detectJointEdges; // for stringSameColour: fix all edges of a node together when its action's observations are uninformative
    protected TIntSet _actionsWithJointEdges;
    public SearchPruningType _pruning; // various types of pruning
    
    //////////////////////////////////
    // ====== INTERNAL OBJECTS ======
    
    // statistics of the current search
    CHeurSearchStats _tmpStats;
    
    //////////
    // for subclasses
    protected SearchStartFixedMTJ() {}

    // full-controller search constructor
    public SearchStartFixedMTJ(double gammaRatio, POMDPFlatMTJ pomdp, int numNodes, FSCHeuristicType h_type) throws Exception
    {   
        _gammaRatio = gammaRatio;
        _pomdp = pomdp;
        
        // -1 means no scaling. The original discount is saved first so it can be restored after
        // the search. For example, gamma 0.95 with ratio 0.5 searches with 0.475.
        if(_gammaRatio != -1) {
            _originalGamma = _pomdp._gamma;
            _pomdp._gamma *= _gammaRatio;
            System.out.println("Temporal gamma " + _pomdp._gamma);
        }
        
        _numNodes = numNodes;
        switch(h_type)
        {
            case qmdp:
                _bound = new FSCBoundQMDPMTJ(_pomdp, _numNodes);
                break;
            case fib:
                _bound = new FSCBoundFIBMTJ(_pomdp, _numNodes);
                break;
            default:
                throw new Exception("ERROR: unknown heuristic type " + h_type);
        }

        // default pruning
        _pruning = SearchPruningType.actionsOnly; // other options: stringNoDisconnected, stringSameColour
        _detectJointEdges = false; // could be set to true for stringSameColour
        
        // Indexed by action; counts are filled at each action leaf before the edge enumeration.
        _tmpActions2NumNodes = new int[_pomdp._numA]; // used by stringSameColour
        
        // for computing occupancy-based heuristic
        _occupancy = new FSCOccupancy(_pomdp, _numNodes);
        
        if(FSCParams._SEARCH_DEPTH_LOGS) {
            FileWriter fw = new FileWriter(_depthLogFile);
            BufferedWriter bw = new BufferedWriter(fw);
            _depthStats = new PrintWriter(bw);
        }
        
        // FIB upper bound, its alpha vectors are used for sorting actions in the search
        FIBMTJ fib = new FIBMTJ();
        // FIB is solved to tolerance 10^-(SIGNIFICANT_DIGITS+1), e.g. 0.0001 for 3 digits. Its Q
        // vectors are kept only for ranking actions and next nodes.
        fib.solve(_pomdp, Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS-1), 0);
        _longUBAlphas = fib._Q;
    }
    
    /**
     * Marks actions whose observation matrix has all entries equal within 1e-9. Used only when
     * _detectJointEdges is set with stringSameColour pruning.
     */
    protected void initActionsWithJointEdges() {
        _actionsWithJointEdges = new TIntHashSet();
        for(int a = 0; a < _pomdp._numA; a++) {
            // all observation probabilities are equal, so all outgoing edges can be fixed together
            if(Math.abs(_pomdp._O[a].minValue() - _pomdp._O[a].maxValue()) < 1e-9)
                _actionsWithJointEdges.add(a);
        }
    }
    
    //////////////////////////////////
    // ====== FULL-CONTROLLER DFS ======
    
    public FSController search(FSController initFullController, int verbose, CHeurSearchStats stats) throws Exception
    {
        _tmpStats = stats;
        _tmpStats._nStates = MDPUtils.dfsTreeSize(_pomdp._numA, _pomdp._numObs, _numNodes);

        _bestController = initFullController;
        
        double tolerance = MDPUtils.tolerance(_pomdp.computeVmax(), _pomdp.computeVmin(), _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
        
        // compute initial lower bound with local search and initial FSC
        _lb = improveInitController(initFullController, Math.min(tolerance, Math.pow(0.1, FSCParams.SIGNIFICANT_DIGITS+1)) / 2.0);
        // _LBInit replaces the computed bound with a fixed value, but the local search above still
        // runs and still fills the initial controller.
        if(FSCParams._LBInit) {
            _lb = FSCParams._LBInitVal;
        }
        if(verbose > 0) // Search verbosity  
            System.out.println("Initial lower bound is: " + _lb);
        
        // joint edge detection is allowed only with stringSameColour pruning
        if(_detectJointEdges) {
            if(_pruning != SearchPruningType.stringSameColour) {
                throw new Exception("detection of joint edges was implemented with stringSameColour pruning only");
            }
            initActionsWithJointEdges();
        }
        
        // start search
        _currController = new FSController(_numNodes, _pomdp._numObs);
        
        // Taken once. Every root action restarts from this state, so one root's solution never
        // warm-starts another.
        IFSCBoundMTJ.PolicyState policyState = _bound.getVmaxPolicyState();
        
        // enumerate trees
        for(int a = 0; a < _pomdp._numA; a++)
        {
            _currController._node2action[0] = a;
            _tmpNextAvailableAction = 0;

            _bound.setInitFromPolicyState(policyState);
            
            // solve current controller
            _bound.solve(_currController, tolerance, 0, _lb, _vi_early_stop);
            _tmpStats._nHeurEvalsOfStates++;
            
            // Value of node 0 at the initial belief; the whole search compares this against _lb.
            double ub = _bound.getBound(_pomdp._initBelief, 0);

            if(FSCParams._SEARCH_DEPTH_LOGS) {
                _depthStats.write(_tmpStats._nHeurEvalsOfStates + " 0 " + ub + " " + _lb + "\n");
            }

            // No controller with this root action can exceed the best value, so none of its action
            // and edge assignments are enumerated.
            if(ub < _lb) { // prune whole tree
                continue;
            }

            _searchDepth = 1;

            // search
            bbdfs_actions(1, ub);
        }
        
        // The search ran with the scaled discount. The best controller is re-evaluated with the
        // original one, and _lb becomes that value.
        if(_gammaRatio != -1){ //after search restore gamma and find final lowerbound
            _pomdp._gamma = _originalGamma;
            getOriginalPOMDP()._gamma = _originalGamma;

            // Tolerance is 10^(ceil(log10(max|V|)) - SIGNIFICANT_DIGITS) * (1-gamma)/2, capped at
            // 10^-(SIGNIFICANT_DIGITS+1). For example, |V|=250, 3 digits and gamma=0.95 give
            // 1*0.05/2=0.025, capped to 0.0001.
            tolerance = Math.pow(10, Math.ceil(Math.log10(
                    Math.max(Math.abs(_pomdp.computeVmax()), Math.abs(_pomdp.computeVmin()))))-FSCParams.SIGNIFICANT_DIGITS) 
                    * (1 - _pomdp._gamma) / 2.0;
            double tmp = Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS-1);
            if(tolerance > tmp)
                tolerance = tmp;
            // No lower bound and no early stop, so this solve is never cut short by pruning.
            _bound.solve(_bestController, tolerance, 0, Double.POSITIVE_INFINITY, false);

            // now compute lower bound
            _lb = _bound.getBound(_pomdp._initBelief);
        }
        if(verbose > 0)
            System.out.println("Final lower bound is: " + _lb);

        if(FSCParams._SEARCH_DEPTH_LOGS) {
            _depthStats.flush();
        }

        return _bestController;
    }
    
    //////////////////////////////////
    // ==== CONNECTED CONTROLLER, INTERLEAVED ACTIONS AND EDGES SEARCH ====
    
    public FSController searchInterleaveActEdg(FSController initFullController, int verbose, CHeurSearchStats stats) throws Exception
    {
        _tmpStats = stats;
        _tmpStats._nStates = MDPUtils.dfsTreeSize(_pomdp._numA, _pomdp._numObs, _numNodes);

        _bestController = initFullController;
        
        double tolerance = MDPUtils.tolerance(_pomdp.computeVmax(), _pomdp.computeVmin(), _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
        
        // compute initial lower bound with local search and initial FSC
        _lb = improveInitController(initFullController, Math.min(tolerance, Math.pow(0.1, FSCParams.SIGNIFICANT_DIGITS+1)) / 2.0);
        if(FSCParams._LBInit) {
            _lb = FSCParams._LBInitVal;
        }
        
        // log improvements in the search
        _searchLog = new SearchLog(_lb);
        _searchLog.logImprovement(_lb, _gapminPolicy, _tmpStats, _pomdp, initFullController);
        
        if(verbose > 0) // Search verbosity  
            System.out.println("Initial lower bound is: " + _lb);
        
        // joint edge detection is allowed only with stringSameColour pruning
        if(_detectJointEdges) {
            if(_pruning != SearchPruningType.stringSameColour) {
                throw new Exception("detection of joint edges was implemented with stringSameColour pruning only");
            }
            initActionsWithJointEdges();
        }
        
        // start search
        _currController = new FSController(_numNodes, _pomdp._numObs);
        _currController.initBeliefMap();
        
        IFSCBoundMTJ.PolicyState policyState = _bound.getVmaxPolicyState();
        
        // enumerate trees
        PairIntDouble[] actionOrder = _currController.orderActionsLongAlpha(-1, -1, 0, _pomdp, null, _longUBAlphas);
        // Root actions are taken in the order of their ranking. Beam width -1 means all actions
        // are tried; otherwise only the first _beamWidth are tried.
        for(int i = 0; i < _pomdp._numA && (FSCParams._beamWidth == -1 || FSCParams._beamWidth > i); i++) // limit actions being expanded
        {
            // Roots whose ranking value is already below _lb are skipped without solving.
            if(actionOrder[i].second < _lb) {
                continue;
            }
            int a = actionOrder[i].first;
            
            _currController._node2action[0] = a;
            _tmpNextAvailableAction = 0;

            _bound.setInitFromPolicyState(policyState);
            
            // solve current controller
            _bound.solve(_currController, tolerance, 0, _lb, _vi_early_stop);
            _tmpStats._nHeurEvalsOfStates++;
            
            double ub = _bound.getBound(_pomdp._initBelief, 0);

            if(FSCParams._SEARCH_DEPTH_LOGS) {
                _depthStats.write(_tmpStats._nHeurEvalsOfStates + " 0 " + ub + " " + _lb + "\n");
            }

            if(ub < _lb) { // prune subtree
                continue;
            }
            
            checkUB(ub, _currController);
            _searchDepth = 1;

            // _maxNumEdges 0 means no edge limit. Otherwise each node needs at least one edge,
            // hence the minimum. The edge count and merge flag are reset for every root action.
            if(_maxNumEdges != 0) {
                if(_maxNumEdges < _numNodes) {
                    throw new Exception("ERROR: the max number of edges has to be higher than the number of nodes");
                } else {
                    _numDefinedEdges = 0;
                    _mergeObsDownTheTree = false;
                }
            }

            // search
            if(_valRankType == Search.ValueRankType._default_ocf || _valRankType == Search.ValueRankType._naive_np_ub) {
                // Both of these rank types use the two-step search; the NPUB variants also get the
                // current bound state to warm-start from.
                bbdfs_2stepsConnected(1, ub, ub);
            } else if(_valRankType == Search.ValueRankType._np_ub) {
                bbdfs_2stepsConnectedNPUB_AOCF(1, ub, ub, _bound.getCopyOfPolicyState());
            } else if(_valRankType == Search.ValueRankType._npxa_ub) {
                bbdfs_2stepsConnectedNPUB_AUB(1, ub, ub, _bound.getCopyOfPolicyState());
            } else {
                throw new Exception("unknown value rank type, see --value-rank-type");
            }
        }
        
        if(_gammaRatio != -1){ //after search restore gamma and find final lowerbound
            _pomdp._gamma = _originalGamma;
            getOriginalPOMDP()._gamma = _originalGamma;

            tolerance = Math.pow(10, Math.ceil(Math.log10(
                    Math.max(Math.abs(_pomdp.computeVmax()), Math.abs(_pomdp.computeVmin()))))-FSCParams.SIGNIFICANT_DIGITS) 
                    * (1 - _pomdp._gamma) / 2.0;
            double tmp = Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS-1);
            if(tolerance > tmp)
                tolerance = tmp;
            _bound.solve(_bestController, tolerance, 0, Double.POSITIVE_INFINITY, false);

            // now compute lower bound
            _lb = _bound.getBound(_pomdp._initBelief);
        }
        if(verbose > 0)
            System.out.println("Final lower bound is: " + _lb);

        if(FSCParams._SEARCH_DEPTH_LOGS) {
            _depthStats.flush();
        }
        
        // Below numNodes*numObs edges, the best controller contains merged edges. Local search is
        // then run on it, and _lb is raised only if that gives a higher value.
        if(_maxNumEdges != 0 && _maxNumEdges < _numNodes*_pomdp._numObs) {
            // use the original POMDP for the names in the image
            POMDPFlatMTJ pomdp = getOriginalPOMDP();
            _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_beforeLS", pomdp._observationToName, pomdp._actionToName);
            
            ((FSCBoundMTJ)_bound).glsController(_bestController, Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS-1), 1);
            _bound.solve(_bestController, Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS-1), 0,
                    Double.POSITIVE_INFINITY, false);
            double tmp = _bound.getBound(_pomdp._initBelief, 0);
            System.out.println("The lower bound after doing local search is: " + tmp);
            if(tmp > _lb) {
                _lb = tmp;
            }
        }

        return _bestController;
    }

    // two steps ahead, using connected controllers with action-pruning heuristic
    // endNode: the first node that has not been reached yet
    
    protected void bbdfs_2stepsConnected(int endNode, double ub, double prevUB) throws Exception
    {   
        // The state is copied before any edge of this frame is set, so every child evaluation
        // restarts from the parent's solution and not from a sibling's.
        IFSCBoundMTJ.PolicyState policyState = _bound.getCopyOfPolicyState();
        
        // sample node occupancies (k=50) and pick the next free node-observation pair
        SparseVector[] nodes2occupancy = _currController.sampleOccupancyBFS(_pomdp, _bound, 50);
        PairIntInt nodeObs = _currController.getBestPair(_pomdp, _bound, nodes2occupancy, true);
        
        if(nodeObs == null) { // no free edges
            // Only when the first component equals 1 is the completed controller evaluated as a
            // candidate; otherwise this branch ends here.
            if(_currController.canPartialBeFullySpecified().first != 1) {
                return;
            }
            // re-solve without early stop to get the value of the complete controller
            
            if(_vi_early_stop) {
                // An early-stopped solve can end before convergence. The complete controller is
                // re-solved without early stop at half the tolerance before its value may replace
                // _lb.
                double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
                _bound.solve(_currController, tolerance/2.0, 0, _lb, false);
                ub = _bound.getBound(_pomdp._initBelief, 0);
            } 
            
            // Strict comparison: a controller that only ties the best value never replaces it.
            if(ub > _lb) {
                double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
                tolerance = CCommon.pruneToSignificantFigures(tolerance, FSCParams.SIGNIFICANT_DIGITS + 5);
                System.out.println("The lower bound improved (tolerance=" + tolerance + ") from " + _lb + " to " + ub + " after => " + _tmpStats._nHeurEvalsOfStates + " <= evals, n=" +
                        _currController.canPartialBeFullySpecified().second);

                _lb = ub;
                _bestController.reload(_currController);

                _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);
                
                _tmpStats._nImproved++;
                if(_searchLog != null) {
                    _searchLog.logImprovement(_lb, _gapminPolicy, _tmpStats, _pomdp, _currController);
                }
            }
            return;
        }

        // This method is only entered for _default_ocf and _naive_np_ub, the two cases that fill
        // npOrder.
        int[] npOrder = null;
        if(_valRankType == Search.ValueRankType._default_ocf) {
            // gives np order for the chosen node and observation in the controller
            npOrder = _currController.orderNextNodes(nodeObs.first, nodeObs.second, endNode, _pomdp, _bound, nodes2occupancy, _longUBAlphas);
        } else if(_valRankType == Search.ValueRankType._naive_np_ub) {
            double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
            npOrder = _currController.orderNextNodesNaiveDONOTUSE(nodeObs.first, nodeObs.second, endNode, _pomdp, _bound, policyState, 
                    tolerance, _lb, _vi_early_stop);
        }
        boolean[] merged = null;
        if(_mergeObsDownTheTree) {
            merged = new boolean[_pomdp._numObs];
        }
        
        // for each next node 
        for(int inp = 0; inp < _numNodes && inp <= endNode; inp++)
        {
            // Candidate next nodes are limited to 0..endNode, where endNode is the first unreached
            // node. Reusing a reached node or reaching exactly one new node keeps the controller
            // connected and fixes the node labelling. For example, endNode=2 with 5 nodes tries 0,
            // 1 and 2.
            int np = npOrder[inp];

            // set value for nextState
            _currController._node2obs2node[nodeObs.first][nodeObs.second] = np;
            if(_mergeObsDownTheTree) {
                for(int o = 0; o < _pomdp._numObs; o++) {
                    // Observations that are still free, or that were merged in an earlier
                    // iteration, follow the current n'. merged[] records exactly which ones, so
                    // the cleanup below resets only those.
                    if((_currController._node2obs2node[nodeObs.first][o] == -1 || merged[o])
                            && o != nodeObs.second) {
                        _currController._node2obs2node[nodeObs.first][o] = np;
                        merged[o] = true;
                    }
                }
            }
            
            // skip partial controllers with repeated trees
            if(!_currController.RepeatedTreesPartialIncremental()) {
                // stage 2: fix action for node n' if not already done
                int newEndNode = endNode;
                // Choosing the first unreached node reaches it, so the frontier moves one node
                // further for the deeper search.
                if(np == newEndNode) newEndNode++;

                if(_currController._node2action[np] == -1) // no action defined for node n'
                {
                    // rank the actions for node n', then try them in that order
                    PairIntDouble[] actionOrder = _currController.orderActions(nodeObs.first, nodeObs.second, np, _pomdp, _bound, nodes2occupancy, _longUBAlphas);
                    
                    for(int i = 0; i < _pomdp._numA; i++)
                    {
                        int ap = actionOrder[i].first;
                        _currController._node2action[np] = ap;
                        if(_currController.pruneSameActions())
                            continue;

                        // evaluate current controller and search next edge
                        bbdfs_2steps_stage2(policyState, newEndNode, ub);
                    }
                    // The action of n' is unset again, so sibling edges and the caller see the
                    // node as having no action.
                    _currController._node2action[np] = -1;
                } else {
                    // search next edge
                    bbdfs_2steps_stage2(policyState, newEndNode, ub);
                }
            }
        }
        
        // delete partial controller from tree
        _currController._node2obs2node[nodeObs.first][nodeObs.second] = -1;
        if(_mergeObsDownTheTree) {
            for(int o = 0; o < _pomdp._numObs; o++) {
                if(merged[o])
                    _currController._node2obs2node[nodeObs.first][o] = -1;
            }
        }
    }
    
    // ranks the next nodes by their upper bound, then fixes actions of new nodes in the occupancy-based order
    // policyState: bound state the evaluations start from
    protected void bbdfs_2stepsConnectedNPUB_AOCF(int endNode, double ub, double prevUB, IFSCBoundMTJ.PolicyState policyState) throws Exception
    {   
        // sample node occupancies (k=50) and pick the next free node-observation pair
        SparseVector[] nodes2occupancy = _currController.sampleOccupancyBFS(_pomdp, _bound, 50);
        PairIntInt nodeObs = _currController.getBestPair(_pomdp, _bound, nodes2occupancy, true);
        
        if(nodeObs == null) { // no free edges
            if(_currController.canPartialBeFullySpecified().first != 1) {
                return;
            }
            // re-solve without early stop to get the value of the complete controller
            
            if(_vi_early_stop) {
                double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
                _bound.solve(_currController, tolerance/2.0, 0, _lb, false);
                ub = _bound.getBound(_pomdp._initBelief, 0);
            } 
            
            if(ub > _lb) {
                double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
                tolerance = CCommon.pruneToSignificantFigures(tolerance, FSCParams.SIGNIFICANT_DIGITS + 5);
                System.out.println("The lower bound improved (tolerance=" + tolerance + ") from " + _lb + " to " + ub + " after => " 
                        + _tmpStats._nHeurEvalsOfStates + " <= evals, n="
                        + _currController.canPartialBeFullySpecified().second);

                _lb = ub;
                _bestController.reload(_currController);

                _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);
                
                _tmpStats._nImproved++;
                if(_searchLog != null) {
                    _searchLog.logImprovement(_lb, _gapminPolicy, _tmpStats, _pomdp, _currController);
                }
            }
            return;
        }
        
        boolean[] merged = null;
        if(_mergeObsDownTheTree) {
            merged = new boolean[_pomdp._numObs];
        }
        
        NPEntry[] npOrder = new NPEntry[_numNodes];
        int numNPs = 0, np;
        
        // for each next node 
        for(np = 0; np < _numNodes && np <= endNode; np++)
        {   
            // set value for nextState
            _currController._node2obs2node[nodeObs.first][nodeObs.second] = np;
            if(_mergeObsDownTheTree) {
                for(int o = 0; o < _pomdp._numObs; o++) {
                    if((_currController._node2obs2node[nodeObs.first][o] == -1 || merged[o])
                            && o != nodeObs.second) {
                        _currController._node2obs2node[nodeObs.first][o] = np;
                        merged[o] = true;
                    }
                }
            }
            
            // skip partial controllers with repeated trees
            if(!_currController.RepeatedTreesPartialIncremental()) {
                // Each surviving n' is evaluated from the parent's state, and the bound state
                // right after its solve is kept in its entry. The second pass and the recursion
                // then warm-start from that n''s own solution.
                double tmp = evalPartialController(policyState, ub);

                if(tmp > _lb) {
                    IFSCBoundMTJ.PolicyState tmpPS = _bound.getCopyOfPolicyState();
                    npOrder[numNPs++] = new NPEntry(tmp, np, tmpPS);
                }
            }
        }
        // Sorts by bound descending; ties go to the higher node index first.
        Comparator<NPEntry> comparator = new Comparator<NPEntry>() {
            @Override
            public int compare(NPEntry o1, NPEntry o2) {
                if(o1._val < o2._val) return 1;
                if(o1._val > o2._val) return -1;
                if(o1._np < o2._np) return 1;
                if(o1._np > o2._np) return -1;
                return 0;
            }
        };
        Arrays.sort(npOrder, 0, numNPs, comparator);

        // explore in the order, prune with ub < lb
        for(int inp = 0; inp < numNPs; inp++) {
            // _lb can rise during recursion into earlier candidates, so a candidate kept in the
            // first pass may fall below it by now.
            if(npOrder[inp]._val < _lb) {
                continue;
            }

            np = npOrder[inp]._np;
            
            // set value for nextState
            _currController._node2obs2node[nodeObs.first][nodeObs.second] = np;
            // merged[] already marks every observation filled in the first pass. These entries are
            // no longer -1, so this only redirects the merged set to the new n'.
            if(_mergeObsDownTheTree) {
                for(int o = 0; o < _pomdp._numObs; o++) {
                    if((_currController._node2obs2node[nodeObs.first][o] == -1 || merged[o])
                            && o != nodeObs.second) {
                        _currController._node2obs2node[nodeObs.first][o] = np;
                    }
                }
            }

            // stage 2: fix action for node n' if not already done
            int newEndNode = endNode;
            if(np == newEndNode) newEndNode++;

            if(_currController._node2action[np] == -1) // no action defined for node n'
            {
                // rank the actions for node n', then try them in that order
                _bound.setInitFromPolicyState(policyState);
                PairIntDouble[] actionOrder = _currController.orderActions(nodeObs.first, nodeObs.second, np, _pomdp, _bound, nodes2occupancy, _longUBAlphas);
                
                for(int i = 0; i < _pomdp._numA; i++)
                {
                    int ap = actionOrder[i].first;
                    _currController._node2action[np] = ap;
                    if(_currController.pruneSameActions()) {
                        continue;
                    }
                    // Evaluated from n''s stored state, not the parent's, because the edge to n'
                    // is part of this controller.
                    double tmp = evalPartialController(npOrder[inp]._policyState, ub);
                    if(tmp > _lb) {
                        // also copy for next depth recursion
                        IFSCBoundMTJ.PolicyState tmpPS = _bound.getCopyOfPolicyState();
                        // search next edge
                        // setInitFromPolicyState(tmpPS) happens at evalPartialController(.)
                        // also update UB with the current FIB solution
                        bbdfs_2stepsConnectedNPUB_AOCF(newEndNode, _bound.getBound(_pomdp._initBelief, 0), ub, tmpPS);
                    }
                }
                _currController._node2action[np] = -1;
            } else {
                // search next edge
                bbdfs_2stepsConnectedNPUB_AOCF(newEndNode, npOrder[inp]._val, ub, npOrder[inp]._policyState);
            }
        }

        // delete partial controller from tree
        _currController._node2obs2node[nodeObs.first][nodeObs.second] = -1;
        if(_mergeObsDownTheTree) {
            for(int o = 0; o < _pomdp._numObs; o++) {
                if(merged[o])
                    _currController._node2obs2node[nodeObs.first][o] = -1;
            }
        }
    }
    
    // ranks the next nodes and the actions of new nodes by their upper bound, with beam search
    // policyState: bound state the evaluations start from
    protected void bbdfs_2stepsConnectedNPUB_AUB(int endNode, double ub, double prevUB, IFSCBoundMTJ.PolicyState policyState) throws Exception
    {   
        // sample node occupancies (k=50) and pick the next free node-observation pair
        SparseVector[] nodes2occupancy = _currController.sampleOccupancyBFS(_pomdp, _bound, 50);
        PairIntInt nodeObs = _currController.getBestPair(_pomdp, _bound, nodes2occupancy, true);
        
        if(nodeObs == null) { // no free edges
            if(_currController.canPartialBeFullySpecified().first != 1) {
                return;
            }
            // re-solve without early stop to get the value of the complete controller
            
            if(_vi_early_stop) {
                double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
                _bound.solve(_currController, tolerance/2.0, 0, _lb, false);
                ub = _bound.getBound(_pomdp._initBelief, 0);
            } 
            
            if(ub > _lb) {
                double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
                tolerance = CCommon.pruneToSignificantFigures(tolerance, FSCParams.SIGNIFICANT_DIGITS + 5);
                System.out.println("The lower bound improved (tolerance=" + tolerance + ") from " + _lb + " to " + ub + " after => " 
                        + _tmpStats._nHeurEvalsOfStates + " <= evals, n="
                        + _currController.canPartialBeFullySpecified().second);

                _lb = ub;
                _bestController.reload(_currController);

                _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);
                
                _tmpStats._nImproved++;
                if(_searchLog != null) {
                    _searchLog.logImprovement(_lb, _gapminPolicy, _tmpStats, _pomdp, _currController);
                }
            }
            return;
        }
        
        boolean[] merged = null;
        if(_mergeObsDownTheTree) {
            merged = new boolean[_pomdp._numObs];
        }
        
        NPEntry[] npOrder = new NPEntry[_numNodes];
        int numNPs = 0, np;
        
        // for each next node 
        for(np = 0; np < _numNodes && np <= endNode; np++)
        {   
            // set value for nextState
            _currController._node2obs2node[nodeObs.first][nodeObs.second] = np;
            if(_mergeObsDownTheTree) {
                for(int o = 0; o < _pomdp._numObs; o++) {
                    if((_currController._node2obs2node[nodeObs.first][o] == -1 || merged[o])
                            && o != nodeObs.second) {
                        _currController._node2obs2node[nodeObs.first][o] = np;
                        merged[o] = true;
                    }
                }
            }
            
            // skip partial controllers with repeated trees
            if(!_currController.RepeatedTreesPartialIncremental()) {
                double tmp = evalPartialController(policyState, ub);

                if(tmp > _lb) {
                    // also copy for next depth recursion
                    IFSCBoundMTJ.PolicyState tmpPS = _bound.getCopyOfPolicyState();
                    npOrder[numNPs++] = new NPEntry(tmp, np, tmpPS);
                }
            }
        }
        Comparator<NPEntry> comparator = new Comparator<NPEntry>() {
            @Override
            public int compare(NPEntry o1, NPEntry o2) {
                if(o1._val < o2._val) return 1;
                if(o1._val > o2._val) return -1;
                if(o1._np < o2._np) return 1;
                if(o1._np > o2._np) return -1;
                return 0;
            }
        };
        Arrays.sort(npOrder, 0, numNPs, comparator);

        // explore in the order, with beam search, prune with ub < lb
        for(int inp = 0; inp < numNPs && (FSCParams._beamWidth == -1 || FSCParams._beamWidth > inp); inp++) {
            if(npOrder[inp]._val < _lb) {
                continue;
            }

            np = npOrder[inp]._np;
            
            // set value for nextState
            _currController._node2obs2node[nodeObs.first][nodeObs.second] = np;
            if(_mergeObsDownTheTree) {
                for(int o = 0; o < _pomdp._numObs; o++) {
                    if((_currController._node2obs2node[nodeObs.first][o] == -1 || merged[o])
                            && o != nodeObs.second) {
                        _currController._node2obs2node[nodeObs.first][o] = np;
                    }
                }
            }

            // stage 2: fix action for node n' if not already done
            int newEndNode = endNode;
            if(np == newEndNode) newEndNode++;

            if(_currController._node2action[np] == -1) // no action defined for node n'
            {
                // evaluate every action for node n'
                AEntry[] actionOrder = new AEntry[_pomdp._numA];
                for(int ap = 0; ap < _pomdp._numA; ap++)
                {
                    _currController._node2action[np] = ap;
                    if(_currController.pruneSameActions()) {
                        continue;
                    }
                    double tmp = evalPartialController(npOrder[inp]._policyState, ub);

                    // also copy for next depth recursion
                    IFSCBoundMTJ.PolicyState tmpPS = _bound.getCopyOfPolicyState();
                    actionOrder[ap] = new AEntry(tmp, ap, tmpPS);
                }
                
                Comparator<AEntry> aComparator = new Comparator<AEntry>() {
                    @Override
                    public int compare(AEntry o1, AEntry o2) {
                        if(o1 == null) return o2 == null ? 0 : 1; // pruned actions leave null entries, sorted last
                        if(o2 == null) return -1;
                        if(o1._val < o2._val) return 1;
                        if(o1._val > o2._val) return -1;
                        return 0;
                    }
                };
                Arrays.sort(actionOrder, 0, _pomdp._numA, aComparator);

                for(int i = 0; i < _pomdp._numA; i++)
                {
                    if(actionOrder[i] == null) { // pruned action
                        continue;
                    }
                    
                    // Beam width -1 means no limit; otherwise only the first _beamWidth sorted
                    // positions are expanded.
                    if(FSCParams._beamWidth != -1 && FSCParams._beamWidth <= i){
                        break;
                    }
                    int ap = actionOrder[i]._ap;
                    _currController._node2action[np] = ap;
                    if(_currController.pruneSameActions()) {
                        continue;
                    }
                    
                    // Strict comparison: an action whose bound only equals _lb is not expanded.
                    if(actionOrder[i]._val > _lb) { // prune
                        // search next edge
                        // setInitFromPolicyState(tmpPS) happens at evalPartialController(.)
                        bbdfs_2stepsConnectedNPUB_AUB(newEndNode, actionOrder[i]._val, 
                                ub, actionOrder[i]._policyState);
                    }
                }
                _currController._node2action[np] = -1;
            } else {
                // search next edge
                bbdfs_2stepsConnectedNPUB_AUB(newEndNode, npOrder[inp]._val, ub, npOrder[inp]._policyState);
            }
        }

        // delete partial controller from tree
        _currController._node2obs2node[nodeObs.first][nodeObs.second] = -1;
        if(_mergeObsDownTheTree) {
            for(int o = 0; o < _pomdp._numObs; o++) {
                if(merged[o])
                    _currController._node2obs2node[nodeObs.first][o] = -1;
            }
        }
    }
    
    /**
     * Warm-starts from the given state, solves the current controller and counts one evaluation.
     * It returns the bound at the initial belief in node 0. The bound keeps this solution, so
     * callers can copy the policy state right after the call.
     */
    protected double evalPartialController(IFSCBoundMTJ.PolicyState policyState, double prevUB) throws Exception {
        _bound.setInitFromPolicyState(policyState);

        // solve current controller
        double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
        _bound.solve(_currController, tolerance, 0, _lb, _vi_early_stop);
        _tmpStats._nHeurEvalsOfStates++;

        return _bound.getBound(_pomdp._initBelief, 0);
    }

    int _tmpMaxID = 0; // number of printed controllers that reached the max number of edges
    int _tmpNextAvailableAction; // lowest action to try when enumerating node actions
    int[] _tmpActions2NumNodes; // used by stringSameColour to store the number of nodes with each action

    ///////

    // prefix for printing results
    protected static String _resultsPrefix;

    // controller size when running main
    protected static int _requiredNumNodes;

    // cassandra pomdp file
    protected static String _pomdpPath;

    // gamma used to find the initial controller
    protected static double _initGamma;
    
    /**
     * Evaluates the current partial controller and, if it is not pruned, continues with the next edge
     * 
     * @param policyState bound state the evaluation starts from
     * @param endNode the first node that has not been reached yet
     * @param prevUB upper bound of the parent search node
     * @throws Exception 
     */
    protected void bbdfs_2steps_stage2(IFSCBoundMTJ.PolicyState policyState, int endNode, double prevUB) throws Exception {
        _bound.setInitFromPolicyState(policyState);
        
        // solve current controller
        double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
        _bound.solve(_currController, tolerance, 0, _lb, _vi_early_stop);
        _tmpStats._nHeurEvalsOfStates++;

        double ub = _bound.getBound(_pomdp._initBelief, 0);
        
        if(FSCParams._SEARCH_DEPTH_LOGS) {
            _depthStats.write(_tmpStats._nHeurEvalsOfStates + " " + _searchDepth
                    + " " + ub + " " + _lb + "\n");
        }

        // Ties with the lower bound are pruned here, since equal value cannot improve the best
        // controller.
        if(ub <= _lb) { // prune subtree
            // Clears the warm start so later solves do not reuse this evaluation's state.
            _bound.setInitFromPolicyState(null);
            return;
        }
        
        checkUB(ub, _currController);
        _searchDepth++; // whenever we proceed with the search we should increase depth, whenever we 'return' we should decrement
        
        // _numDefinedEdges counts edges fixed along the current path and is decremented again on
        // return.
        _numDefinedEdges++;
        boolean here = false;
        // Once the defined edges reach _maxNumEdges minus the nodes that still have free edges,
        // merging is switched on. Each such node's remaining observations then share one edge. For
        // example, with _maxNumEdges=10 and 3 nodes with free edges, merging starts at 7 defined
        // edges.
        if(_maxNumEdges != 0 && 
                !_mergeObsDownTheTree && 
                _numDefinedEdges == (_maxNumEdges - _currController.numNodesWithFreeEdges())) {
            _mergeObsDownTheTree = true;
            here = true;
            
            // At most five such snapshots are written per search object.
            if(_tmpMaxID < 5) {
                // use the original POMDP for the names in the image
                POMDPFlatMTJ pomdp = getOriginalPOMDP();
                _currController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_MaxReached" + (_tmpMaxID++), pomdp._observationToName, pomdp._actionToName);
            }
        }

        // consider all types of connected controllers, just start with partial controller and keep adding new nodes
        bbdfs_2stepsConnected(endNode, ub, prevUB);

        _searchDepth--;
        _numDefinedEdges--;
        
        // Only the frame that switched merging on switches it off, so deeper frames leave the flag
        // as their caller set it.
        if(here) {
            _mergeObsDownTheTree = false;
        }

        _bound.setInitFromPolicyState(null);
    }

    // =========================================
    // ======= enumerate all controllers =======
    // =========================================

    // current state of the tree: controller, nextActionNode (tree at nextActionNode has no actions taken yet)
    protected void bbdfs_actions(int nextActionNode, double prevUB) throws Exception {
        // we reached the leaf, i.e., all actions have been already taken
        if(nextActionNode >= _numNodes)
        {
            // Returns when nodes 0, 1 and _numNodes-1 all share one action.
            if(_pruneOneActionControllers) {
                if(_currController._node2action[1] == _currController._node2action[_numNodes-1] && 
                    _currController._node2action[0] == _currController._node2action[1]) { 
                    return;
                }
            }
            
            // Actions are fully fixed here; the pruning type chooses how edges are enumerated.
            switch(_pruning) {
                case actionsOnly:
                    bbdfs_edges(0, 0, prevUB);
                    break;
                case stringNoDisconnected:
                    TIntList bfsQueue = new TIntLinkedList();
                    TIntSet added = new TIntHashSet();
                    bfsQueue.add(0);
                    added.add(0);
                    // nodes are visited in bfs order, so that only connected controllers are enumerated
                    bbdfs_edges_connected(-1, 0, bfsQueue, added, 0, prevUB);
                    break;
                case stringSameColour:
                    bfsQueue = new TIntLinkedList();
                    added = new TIntHashSet();
                    bfsQueue.add(0);
                    added.add(0);
                    // count nodes per action
                    for(int a = 0; a < _pomdp._numA; a++) {
                        _tmpActions2NumNodes[a] = 0;
                    }
                    for(int i = 0; i < _numNodes; i++) {
                        // At a leaf every node has an action, so each node adds one to its
                        // action's count; stringSameColour uses these counts for symmetry pruning.
                        _tmpActions2NumNodes[_currController._node2action[i]]++;
                    }
                    // nodes are visited in bfs order, so that only connected controllers are enumerated
                    bbdfs_edges_connected2(-1, 0, bfsQueue, added, 0, prevUB);
                    break;
                default:
                    throw new Exception("ERROR: unknown pruning type " + _pruning.toString());
            }
        } else {
            // Actions are enumerated in non-decreasing order from node 1 on, because a child
            // starts from max(a, old start). This cuts relabelled duplicates. With 3 actions and
            // nodes 1..2 the tried pairs are (0,0) (0,1) (0,2) (1,1) (1,2) (2,2). The old start is
            // restored after every child.
            int oldNextAvailableAction = _tmpNextAvailableAction;
            IFSCBoundMTJ.PolicyState policyState = _bound.getCopyOfPolicyState();

            for(int a = _tmpNextAvailableAction; a < _pomdp._numA; a++)
            {   
                if(a > _tmpNextAvailableAction) {
                    _tmpNextAvailableAction = a;
                }

                _currController._node2action[nextActionNode] = a;
                
                // solve current controller
                _bound.setInitFromPolicyState(policyState);
                double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
                _bound.solve(_currController, tolerance, 0, _lb, _vi_early_stop);
                _tmpStats._nHeurEvalsOfStates++;
                
                double ub = _bound.getBound(_pomdp._initBelief, 0);
                
                if(FSCParams._SEARCH_DEPTH_LOGS) {
                    _depthStats.write(_tmpStats._nHeurEvalsOfStates + " " + _searchDepth
                            + " " + ub + " " + _lb + "\n");
                }

                // Children are only searched when the bound is strictly above _lb.
                if(ub > _lb) { // else prune subtree
                    _searchDepth++; // whenever we proceed with the search we should increase depth, whenever we 'return' we should decrement
                    // search
                    bbdfs_actions(nextActionNode+1, ub);
                    _searchDepth--;
                }

                // undo previous assignment and restore the next available action, the same as backtracking
                _tmpNextAvailableAction = oldNextAvailableAction;
                // Unset so that this node is unassigned again for the next action and for the
                // caller.
                _currController._node2action[nextActionNode] = -1;
            }
            
            _bound.setInitFromPolicyState(null);
        }
    }

    // =========================================
    // ======== enumerate edges/policy =========
    // =========================================
    
    // DFS
    protected void bbdfs_edges(int nextNode, int nextObs, double prevUB) throws Exception {
        IFSCBoundMTJ.PolicyState policyState = _bound.getCopyOfPolicyState();

        // Edges are fixed node by node, observation by observation. With 2 observations the order
        // is (0,0) (0,1) (1,0) (1,1) ... A leaf is the last observation of the last node.
        for(int np = 0; np < _numNodes; np++)
        {
            _currController._node2obs2node[nextNode][nextObs] = np;

            // solve current controller
            _bound.setInitFromPolicyState(policyState);
            double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
            _bound.solve(_currController, tolerance, 0, _lb, _vi_early_stop);
            _tmpStats._nHeurEvalsOfStates++;
            
            double ub = _bound.getBound(_pomdp._initBelief, 0);

            // record improvement if found
            if(ub > _lb) {
                // go next observation
                if(nextObs == (_pomdp._numObs-1)) {
                    // go to the next node (DFS)
                    if(nextNode == (_numNodes-1)) {
                        // set lower bound
                        if(_vi_early_stop) {
                            // Re-solve without early stop at half the tolerance before a complete
                            // controller's value is compared with _lb.
                            _bound.solve(_currController, tolerance/2.0, 0, _lb, false);
                            ub = _bound.getBound(_pomdp._initBelief, 0);
                        } 
                        if(ub > _lb) {
                            System.out.println("The lower bound improved (tolerance=" + tolerance + ") from " + _lb + " to " + ub + " after => " + _tmpStats._nHeurEvalsOfStates + " <= evals, n=" +
                                    _currController.canPartialBeFullySpecified().second);

                            _lb = ub;
                            _bestController.reload(_currController);

                            _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);
                            
                            _tmpStats._nImproved++;
                            if(_searchLog != null) {
                                _searchLog.logImprovement(_lb, _gapminPolicy, _tmpStats, _pomdp, _currController);
                            }
                        }
                    } else {
                        bbdfs_edges(nextNode+1, 0, ub);
                    }
                } 
                else // go to the next observation 
                {
                    bbdfs_edges(nextNode, nextObs+1, ub);
                }
            }
        }
        // The warm start is cleared and the edge is unset, so the caller's controller is as before
        // this call.
        _bound.setInitFromPolicyState(null);

        // undo assignment xyz -> x' when backtracking
        _currController._node2obs2node[nextNode][nextObs] = -1;
    }
    
    // enumerates edges of connected controllers only
    // bfsQueue: the queue for bfs where we get the next node whose edges are fixed
    protected void bbdfs_edges_connected(int currNode, int currObs, TIntList bfsQueue, TIntSet added, int numProcessedNodes, double prevUB) throws Exception {
        // When currObs is 0, a new node is taken from the front of the BFS queue and the passed
        // currNode is ignored; callers pass -1 there. An empty queue here means the enumeration
        // order is broken.
        if(currObs == 0) {
            if(bfsQueue.isEmpty()) {
                throw new Exception("ERROR: bfsQueue cannot be empty here");
            }
            
            currNode = bfsQueue.get(0);
            bfsQueue.removeAt(0);
        }
        
        IFSCBoundMTJ.PolicyState policyState = _bound.getCopyOfPolicyState();

        for(int np = 0; np < _numNodes; np++)
        {
            _currController._node2obs2node[currNode][currObs] = np;

            // solve current controller
            _bound.setInitFromPolicyState(policyState);
            double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
            _bound.solve(_currController, tolerance, 0, _lb, _vi_early_stop);
            _tmpStats._nHeurEvalsOfStates++;
            
            double ub = _bound.getBound(_pomdp._initBelief, 0);

            // record improvement if found
            if(ub > _lb) {
                // make copies to be passed on to the next nodes
                TIntList newBfsQueue = new TIntLinkedList(bfsQueue);
                // The queue and set are copied per child so that sibling values of n' start from
                // the same BFS state. The next check prunes when all of these hold: the node's
                // last edge is being fixed, the queue would be empty, n' was already reached, and
                // fewer than _numNodes-1 nodes are processed. In that case some node can never be
                // reached.
                TIntSet newAdded = new TIntHashSet(added);
                // check connectivity
                if(!added.contains(np)) {
                    newBfsQueue.add(np);
                    newAdded.add(np);
                }
                
                // prune when the last edge of the node leaves the bfs queue empty while not all nodes are processed (disconnected controller)
                if(!(currObs == (_pomdp._numObs-1) &&
                        newBfsQueue.isEmpty() &&
                        added.contains(np) &&
                        numProcessedNodes < (_numNodes-1)
                   )) {
                    // go next observation
                    if(currObs == (_pomdp._numObs-1)) {
                        // go to the next node (DFS)
                        if(numProcessedNodes == (_numNodes-1)) {
                            // set lower bound
                            if(_vi_early_stop) {
                                _bound.solve(_currController, tolerance/2.0, 0, _lb, false);
                                ub = _bound.getBound(_pomdp._initBelief, 0);
                            } 
                            if(ub > _lb) {
                                System.out.println("The lower bound improved (tolerance=" + tolerance + ") from " + _lb + " to " + ub + " after => " + _tmpStats._nHeurEvalsOfStates + " <= evals, n=" +
                                        _currController.canPartialBeFullySpecified().second);

                                _lb = ub;
                                _bestController.reload(_currController);

                                _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);

                                _tmpStats._nImproved++;
                                if(_searchLog != null) {
                                    _searchLog.logImprovement(_lb, _gapminPolicy, _tmpStats, _pomdp, _currController);
                                }
                            }
                        } else {
                            bbdfs_edges_connected(-1, 0, newBfsQueue, newAdded, numProcessedNodes+1, ub);
                        }
                    } else {
                        bbdfs_edges_connected(currNode, currObs+1, newBfsQueue, newAdded, numProcessedNodes, ub);
                    }
                }
            }
        }
        _bound.setInitFromPolicyState(null);

        // undo assignment xyz -> x' when backtracking
        _currController._node2obs2node[currNode][currObs] = -1;
    }
    
    // enumerates edges of connected controllers, with symmetry pruning among nodes that have the same action
    // and optional joint fixing of all edges of nodes whose action has uninformative observations
    // bfsQueue: the queue for bfs where we get the next node whose edges are fixed
    protected void bbdfs_edges_connected2(int currNode, int currObs, TIntList bfsQueue, TIntSet added, int numProcessedNodes, double prevUB) throws Exception {
        if(currObs == 0) {
            if(bfsQueue.isEmpty()) {
                throw new Exception("ERROR: bfsQueue cannot be empty here");
            }
            
            currNode = bfsQueue.get(0);
            bfsQueue.removeAt(0);
        }
        
        // detect joint edges
        boolean jointEdges = false;
        // For an action whose observations carry no information, all remaining edges of the node
        // are fixed together. The node then finishes in one step instead of one step per
        // observation.
        if(_detectJointEdges && _actionsWithJointEdges.contains(_currController._node2action[currNode])) {
            jointEdges = true;
        }
        
        // for each action store a list of states that was searched
        TIntList[] equiv_classes = new TIntList[_pomdp._numA];
        
        // copy the heuristic policy right before fixing the edge
        IFSCBoundMTJ.PolicyState policyState = _bound.getCopyOfPolicyState();

        for(int np = 0; np < _numNodes; np++)
        {
            _currController._node2obs2node[currNode][currObs] = np;
            
            // The remaining observations point to the same n' and are reset together in the
            // cleanup at the end.
            if(jointEdges) {
                // all remaining observations go to n' as well
                for(int o = currObs+1; o < _pomdp._numObs; o++) {
                    _currController._node2obs2node[currNode][o] = np;
                }
            }
            
            // Symmetry pruning. Unless both the current node's action and n''s action are used by
            // exactly one node, n' is skipped when the list for n''s action holds a node that is
            // not yet reached and n' is not yet reached either. Two unreached nodes with the same
            // action can be swapped without changing the controller, so only one of them needs a
            // subtree.
            boolean prune = false;
            // symmetry pruning among nodes with the same action
            if(!(_tmpActions2NumNodes[_currController._node2action[currNode]] == 1
               && _tmpActions2NumNodes[_currController._node2action[np]] == 1)) {
                // if same action is used
                TIntList list = equiv_classes[_currController._node2action[np]];
                if(list != null) {
                    // traverse the list
                    for(int i = 0; i < list.size(); i++) {
                        if(!added.contains(list.get(i))
                           && !added.contains(np)) {
                            prune = true;
                            break;
                        }
                    }
                }
            }
            if(prune) {
                continue;
            }
            
            // solve current controller
            _bound.setInitFromPolicyState(policyState);
            
            double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
            _bound.solve(_currController, tolerance, 0, _lb, _vi_early_stop);
            _tmpStats._nHeurEvalsOfStates++;
            
            double ub = _bound.getBound(_pomdp._initBelief, 0);
            if(FSCParams._SEARCH_DEPTH_LOGS) {
                _depthStats.write(_tmpStats._nHeurEvalsOfStates + " " + _searchDepth
                        + " " + ub + " " + _lb + "\n");
            }

            // record improvement if found
            if(ub > _lb) {
                // store new equivalent class for action
                TIntList tmp = equiv_classes[_currController._node2action[np]];
                // Records n' under its action; the pruning test above reads this list for later
                // values of n'.
                if(tmp != null) {
                    tmp.add(np);
                } else {
                    tmp = new TIntArrayList();
                    equiv_classes[_currController._node2action[np]] = tmp;
                }
                
                // make copies to be passed on to the next nodes
                TIntList newBfsQueue = new TIntLinkedList(bfsQueue);
                // Same copy-per-child rule and disconnection test as the plain connected
                // enumeration, with joint edges treated as the node's last edge.
                TIntSet newAdded = new TIntHashSet(added);
                // check connectivity
                if(!added.contains(np)) {
                    newBfsQueue.add(np);
                    newAdded.add(np);
                }
                
                // prune when the last edge of the node leaves the bfs queue empty while not all nodes are processed (disconnected controller)
                if(!((currObs == (_pomdp._numObs-1) || jointEdges) &&
                        newBfsQueue.isEmpty() &&
                        added.contains(np) &&
                        numProcessedNodes < (_numNodes-1)
                   )) {
                    // go next observation
                    if(currObs == (_pomdp._numObs-1) || jointEdges) {
                        // go to the next node (DFS)
                        if(numProcessedNodes == (_numNodes-1)) {
                            // set lower bound
                            if(_vi_early_stop) {
                                _bound.solve(_currController, tolerance/2.0, 0, _lb, false);
                                ub = _bound.getBound(_pomdp._initBelief, 0);
                            } 
                            if(ub > _lb) {
                                System.out.println("The lower bound improved (tolerance=" + tolerance + ") from " + _lb + " to " + ub + " after => " + _tmpStats._nHeurEvalsOfStates + " <= evals, n=" +
                                        _currController.canPartialBeFullySpecified().second);

                                _lb = ub;
                                _bestController.reload(_currController);

                                _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);

                                _tmpStats._nImproved++;
                                if(_searchLog != null) {
                                    _searchLog.logImprovement(_lb, _gapminPolicy, _tmpStats, _pomdp, _currController);
                                }
                            }
                        } else {
                            _searchDepth++;
                            bbdfs_edges_connected2(-1, 0, newBfsQueue, newAdded, numProcessedNodes+1, ub);
                            _searchDepth--;
                        }
                    } else {
                        _searchDepth++;
                        bbdfs_edges_connected2(currNode, currObs+1, newBfsQueue, newAdded, numProcessedNodes, ub);
                        _searchDepth--;
                    }
                }
            }
        }
        
        // undo all previous assignments
        _bound.setInitFromPolicyState(null);
        _currController._node2obs2node[currNode][currObs] = -1;
        if(jointEdges) {
            for(int o = currObs+1; o < _pomdp._numObs; o++) {
                _currController._node2obs2node[currNode][o] = -1;
            }
        }
    }

    // ========================================================================================================
    // ============================================ some CLI parsing ==========================================
    // ========================================================================================================

    // prints usage message
    public static void help(String []args) {
        if(args.length > 0 && (args[0].compareTo("-h") == 0 || args[0].compareTo("-help") == 0 || args[0].compareTo("--help") == 0))
        {
            System.out.println("parameters: <results prefix> <number of nodes> <pomdp path> <init_gamma>");
            System.exit(1);
        }
    }

    /**
     * Arguments are positional; any missing trailing argument keeps its default.
     */
    protected static void parseCommandLine(String[] args){
        // results prefix
        if(args.length >= 1){
            _resultsPrefix = args[0];
        } else {
            _resultsPrefix = System.getProperty("java.io.tmpdir") + "/";
        }
        System.out.println("prefix: " + _resultsPrefix);
        
        // max fixed memory
        _requiredNumNodes = 6;
        if(args.length >= 2){
            _requiredNumNodes = Integer.parseInt(args[1]);
        }
        System.out.println("num nodes:" + _requiredNumNodes);
        
        // POMDP to use
        if(args.length >= 3){
            _pomdpPath = args[2];
        } else{
            _pomdpPath = "data/tiger.75.POMDP";
        } 
        System.out.println("pomdp file: " + _pomdpPath);
        
        // gamma for quick controllers
        _initGamma = 0.01;
        if(args.length >= 4){
            _initGamma = Double.parseDouble(args[3]);
        }
        System.out.println("gamma for initialisation is: " + _initGamma);
    }
    
    // =========================================================================================================
    // ======================================== TESTING ========================================================
    // =========================================================================================================

    public static void main(String[] args) throws Exception {
        help(args); // prints usage info
        parseCommandLine(args); // parses cmd input, see above
        brivotia.apps.FSCSolver.Common_OptGr._pomdp = _pomdpPath; // SearchLog names the results after it

        long start = System.currentTimeMillis();
        System.out.println("\nStarted...\n");

        // Load Cassandra POMDP
        POMDPFlatMTJ pomdp = new POMDPFlatMTJ(_pomdpPath, 0);
        
        // print POMDP
        if(pomdp._numS <= 10){
           System.out.println(pomdp.toString());
        } else {
           System.out.println(pomdp.toStr());
        }
        
        // make sure gamma is set in the POMDP, otherwise use 0.999
        if(pomdp._gamma == -1.0 || pomdp._gamma == 1.0) {
            System.out.println("gamma was not set in this POMDP or was set to 1.0, using 0.999 by default\n");
            pomdp._gamma = 0.999;
        }
        
        // The initial controller is found with a smaller discount, so _initGamma may not exceed
        // the problem's discount.
        if(pomdp._gamma < _initGamma) {
            throw new Exception("gamma for initialisation should be lower than gamma in the POMDP");
        }
        
        FSCParams.setSigDigits(3);
        
        // Create the BB object
        SearchStartFixedMTJ bbdfs = new SearchStartFixedMTJ(-1, pomdp, _requiredNumNodes, FSCHeuristicType.fib);
        System.out.println("BB object created in: " + ((System.currentTimeMillis() - start) / 1000.0) + " seconds.");

        // set search options
        bbdfs._pruneOneActionControllers = true;
        bbdfs._pruning = SearchPruningType.stringSameColour;
        bbdfs._detectJointEdges = true;
        bbdfs._bound.setViPruneLB(true);
        bbdfs._vi_early_stop = true;
        bbdfs._valRankType = brivotia.apps.FSCSolver.Common_OptGr._valRankType;

        CHeurSearchStats stats = new CHeurSearchStats();
        
        // find a more quick controller as a good kick-off
        // random controller
        FSController random = new FSController(_requiredNumNodes, pomdp._numObs);
        random.randomInit(pomdp._numA);
        
        // A quick search under _initGamma gives the starting controller; the discount is put back
        // before the real search. The search object holds the same POMDP, so this changes pomdp as
        // well.
        double oldGamma = bbdfs._pomdp._gamma;
        bbdfs._pomdp._gamma = _initGamma;
        CHeurSearchStats tmpStats = new CHeurSearchStats();
        random = bbdfs.searchInterleaveActEdg(random, 1, tmpStats);
        System.out.println("Num Heuristic Evaluations for initial controller: " + tmpStats._nHeurEvalsOfStates);
        System.out.println("Init time: " + ((System.currentTimeMillis() - start) / 1000.0) + " seconds.");
        bbdfs._pomdp._gamma = oldGamma;
        
        random.print_dot(_resultsPrefix+"bbdfs_initial", pomdp._observationToName, pomdp._actionToName);
        
        // search
        FSCParams.setSigDigits(3);
        
        // The same object is searched again. _lb and _bestController are set again at the start of
        // the call from the controller passed in.
        FSController controller = bbdfs.searchInterleaveActEdg(random, 1, stats);
        long end = System.currentTimeMillis();
        controller.print_dot(_resultsPrefix+"bbdfs_controller", pomdp._observationToName, pomdp._actionToName);

        System.out.println("Total time: " + ((end - start) / 1000.0) + " seconds.");

        System.out.println("Num Heuristic Evaluations: " + stats._nHeurEvalsOfStates);
        System.out.println("Num Solutions Improved: " + stats._nImproved);
        System.out.println("Num of All States without any symmetry reduction: " + stats._nStates.toString());
    }
    
    /**
     * Candidate next node from the first pass: its bound, its index, and the bound state right
     * after its evaluation, used to warm-start the second pass.
     */
    class NPEntry {

        public double _val;
        public int _np;
        public IFSCBoundMTJ.PolicyState _policyState;

        public NPEntry(double value, int npnode, IFSCBoundMTJ.PolicyState policyState) { 
            _val = value;
            _np = npnode;
            _policyState = policyState;
        }
    }
    
    /**
     * Candidate action for a new node: its bound, the action, and the bound state after its
     * evaluation, passed to the recursion.
     */
    class AEntry {

        public double _val;
        public int _ap;
        public IFSCBoundMTJ.PolicyState _policyState;

        public AEntry(double value, int action, IFSCBoundMTJ.PolicyState policyState) { 
            _val = value;
            _ap = action;
            _policyState = policyState;
        }
    }
}
