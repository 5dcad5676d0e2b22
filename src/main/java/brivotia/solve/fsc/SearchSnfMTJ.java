/*
 * Finds a finite-state controller with a fixed number of nodes by depth-first branch and bound.
 * The search first gives every node an action in bbdfs_actions, then sets the successor node for
 * each (node, observation) edge in bbdfs_edges. After each assignment it scores the partial
 * controller with the chosen bound at the initial belief, and it cuts any branch whose score is
 * not above _lb. The two phases share _currController, which is filled in place, together with
 * _lb, _bestController and _tmpStats. With a gamma ratio the POMDP's discount is scaled until
 * search ends, and then it is restored.
 */
package brivotia.solve.fsc;

import fenrotro.CHeurSearchStats;

import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;
import brivotia.common.jPOMDPRuntimeConfig;

public class SearchSnfMTJ extends Search {

    /**
     * Controller under construction; each action or edge entry is set back to -1 when the search
     * backtracks past it.
     */
    public FSController _currController;
    public FSController _bestController; //keep locally the best controller
    //be careful, remember to update it whenever lower bound gets updated
    protected double _lb;

    /**
     * When set, an action assignment whose first and last nodes share an action is skipped.
     * Actions are assigned in non-decreasing order, so that means every node has the same action.
     */
    public boolean _pruneOneActionControllers;
    public boolean _detectJointEdges; //indentify edges with tied transitions

    CHeurSearchStats _tmpStats;

    /**
     * The lowest action the next node may take. Keeping it at the current node's action restricts
     * action assignments to sorted sequences.
     */
    int _tmpNextAvailableAction;

    /**
     * A gammaRatio other than -1 scales the discount of the caller's POMDP object itself; for
     * example, 0.95 with ratio 0.9 runs the search at 0.855.
     */
    public SearchSnfMTJ(double gammaRatio_, POMDPFlatMTJ pomdp_, int numNodes_, FSCHeuristicType h_type) throws Exception {
        _gammaRatio = gammaRatio_;
        _pomdp = pomdp_;
        if (_gammaRatio != -1) {
            _originalGamma = _pomdp._gamma;
            _pomdp._gamma *= _gammaRatio;
            System.out.println("Temporal gamma " + _pomdp._gamma);
        }

        _numNodes = numNodes_;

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

    }

    /**
     * Returns initFullController itself, which is overwritten through reload whenever a better
     * complete controller is found.
     */
    public FSController search(FSController initFullController, int verbose, CHeurSearchStats stats) throws Exception {
        _tmpStats = stats;

        _tmpStats._nStates = MDPUtils.dfsTreeSize(_pomdp._numA, _pomdp._numObs, _numNodes);

        _bestController = initFullController;

        double tolerance = MDPUtils.tolerance(_pomdp.computeVmax(), _pomdp.computeVmin(), _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);

        // The tolerance is capped at a tenth of the significant-digit precision and then halved;
        // with 3 digits it is at most 0.0001 / 2 = 0.00005.
        _lb = improveInitController(initFullController, Math.min(tolerance, Math.pow(0.1, FSCParams.SIGNIFICANT_DIGITS + 1)) / 2.0);

        if (verbose > 0) {
            System.out.println("Initial lower bound is: " + _lb);
        }

        _currController = new FSController(_numNodes, _pomdp._numObs);


        _tmpNextAvailableAction = 0;
        // Vmax serves as the parent bound of the root, because no assignment has been scored yet.
        bbdfs_actions(0, _pomdp.computeVmax());
        // A bound found under the scaled discount is not the value at the true discount, so the
        // best controller is re-solved at the restored gamma to report its real lower bound.
        if (_gammaRatio != -1) {

            _pomdp._gamma = _originalGamma;
            double tmp = Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS - 1);

            if (tolerance > tmp) {
                tolerance = tmp;
            }

            _bound.solve(_bestController, tolerance / 2, 0, Double.POSITIVE_INFINITY, false);
            _lb = _bound.getBound(_pomdp._initBelief);
        }

        if (verbose > 0) {
            System.out.println("Final lower bound is: " + _lb);
        }

        return _bestController;
    }

    /**
     * prevUB is the parent's score and only feeds the solve tolerance. Recursion descends one node
     * per level and hands over to the edge phase after the last node.
     */
    protected void bbdfs_actions(int nextActionNode, double prevUB) throws Exception {
        if (nextActionNode >= _numNodes) {
            if (_pruneOneActionControllers) {
                if (_currController._node2action[0] == _currController._node2action[_numNodes - 1]) {
                    return;
                }
            }
            bbdfs_edges(0, 0, prevUB);
        } else {
            int oldNextAvailableAction = _tmpNextAvailableAction;
            // With 3 actions and 2 nodes the pairs tried are (0,0),(0,1),(0,2),(1,1),(1,2),(2,2).
            // Restoring the floor after each child lets siblings start from the same value.
            for (int a = _tmpNextAvailableAction; a < _pomdp._numA; a++) {
                if (a > _tmpNextAvailableAction) {
                    _tmpNextAvailableAction = a;
                }
                _currController._node2action[nextActionNode] = a;
                double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
                _bound.solve(_currController, tolerance, 0, Double.POSITIVE_INFINITY, false);
                ++_tmpStats._nHeurEvalsOfStates;
                double ub = _bound.getBound(_pomdp._initBelief); // TODO:  FIB bound can give the upper bound that is larger than prevUB??

                // A score equal to _lb is cut too, so only strict improvements are reached.
                if (ub > _lb) {
                    bbdfs_actions(nextActionNode + 1, ub);
                }

                _tmpNextAvailableAction = oldNextAvailableAction;
                _currController._node2action[nextActionNode] = -1;
            }
        }
    }

    /**
     * Edges are filled for all observations of a node before moving to the next node; a candidate
     * that survives on the last edge of the last node completes a controller.
     */
    protected void bbdfs_edges(int nextNode, int nextObs, double prevUB) throws Exception {
        for (int np = 0; np < _numNodes; np++) {
            _currController._node2obs2node[nextNode][nextObs] = np;


            double tolerance = MDPUtils.tolerance(prevUB, _lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
            _bound.solve(_currController, tolerance, 0, Double.POSITIVE_INFINITY, false);
            ++_tmpStats._nHeurEvalsOfStates;
            double ub = _bound.getBound(_pomdp._initBelief);    // TODO:  FIB bound can give the upper bound that is larger than prevUB??
            if (ub > _lb)
            {

                if (nextObs == _pomdp._numObs - 1) {
                    // The bound of a fully specified controller is adopted as the new _lb, which
                    // tightens pruning for the remaining siblings and for every pending branch
                    // above.
                    if (nextNode == _numNodes - 1) {    // depth limit reached
                        System.out.println("The lower bound improved (tolerance=" + tolerance + ") from " + _lb + " to " + ub +
                                " after => " + _tmpStats._nHeurEvalsOfStates + " <= evals, n=" + _currController.canPartialBeFullySpecified().second);
                        _lb = ub;
                        _bestController.reload(_currController);
                        _bestController.print_dot(jPOMDPRuntimeConfig._resultsPrefix + "_lastImpr", _pomdp._observationToName, _pomdp._actionToName);
                        ++_tmpStats._nImproved;
                    } else {
                        bbdfs_edges(nextNode + 1, 0, ub);
                    }
                } else {
                    bbdfs_edges(nextNode, nextObs + 1, ub);
                }
            }
        }

        // Clearing the edge only after the loop leaves it unset when control returns, so the
        // parent's next candidate is scored without it.
        _currController._node2obs2node[nextNode][nextObs] = -1;

    }

    /**
     * Demo run on the tiger model with 5 nodes, the QMDP bound, no discount scaling and a random
     * starting controller.
     */
    public static void main(String[] args) throws Exception {

        long start = System.currentTimeMillis();
        System.out.println("\nStarted...\n");

        String pomdpPath = "data/tiger.95.POMDP";

        POMDPFlatMTJ pomdp = new POMDPFlatMTJ(pomdpPath, 0);

        System.out.println(pomdp.toString());


        int numNodes = 5;

        SearchSnfMTJ bbdfs = new SearchSnfMTJ(-1, pomdp, numNodes, FSCHeuristicType.qmdp);

        bbdfs._pruneOneActionControllers = true;


        CHeurSearchStats stats = new CHeurSearchStats();


        FSController random = new FSController(numNodes, pomdp._numObs);
        random.randomInit(pomdp._numA);
        FSController controller = bbdfs.search(random, 1, stats);

        controller.print_dot("/tmp/bbdfs_controller", pomdp._observationToName, pomdp._actionToName);


        long end = System.currentTimeMillis();


        System.out.println("Total time: " + ((end - start) / 1000.0) + " seconds.");
        System.out.println("Num Heuristic Evaluations: " + stats._nHeurEvalsOfStates);
        System.out.println("Num Solutions Improved: " + stats._nImproved);
        System.out.println("Num of All States without any symmetry reduction: " + stats._nStates.toString());
    }

}
