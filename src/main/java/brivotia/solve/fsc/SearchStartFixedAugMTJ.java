/*
 * Sets up the inherited controller search to run on an augmented POMDP built from GapMin's
 * upper-bound solution of the given model. The constructor runs GapMin and keeps its policy pair,
 * upper-bound alphas and upper bound. It then builds the augmented model, or reuses GapMin's own,
 * and constructs the bound on it. getOriginalPOMDP and the joint-edge test refer to the
 * unaugmented model. main runs a warm-up search at _initGamma and feeds its controller into the
 * main search at the model's discount.
 */
package brivotia.solve.fsc;

import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import fenrotro.CHeurSearchStats;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.GapMin;

import no.uib.cipr.matrix.sparse.SparseVector;

public class SearchStartFixedAugMTJ extends SearchStartFixedMTJ {
    /**
     * Model as passed in; _pomdp is replaced by the augmented one that the search and the bound
     * use.
     */
    public POMDPFlatMTJ _nonAugPomdp;

    public SearchStartFixedAugMTJ(double gammaRatio_, POMDPFlatMTJ pomdp_, int requiredNumNodes_, FSCHeuristicType h_type) throws Exception {

        _gammaRatio = gammaRatio_;
        _nonAugPomdp = pomdp_;

        if (_gammaRatio != -1) {
            _originalGamma = pomdp_._gamma;
            pomdp_._gamma *= _gammaRatio;
            System.out.println("Temporal gamma " + pomdp_._gamma);
        }

        // GapMin runs on the caller's model, already at the scaled discount when a ratio is given,
        // and under the configured time limit.
        GapMin gapMin = new GapMin(pomdp_);
        gapMin._timeLimitSeconds = FSCParams._GapMin_Max_Time;
        _gapminPolicy = gapMin.solve(0);
        _longUBAlphas = gapMin._lastLongAlphas;
        _referenceUB = _gapminPolicy.second._ub;

        SparseVector[] beliefs = _gapminPolicy.second._beliefs;
        double[] values = _gapminPolicy.second._values;
        double[][] alphaVectors = _gapminPolicy.second._alphaVectors;

        // GapMin's augmented model is reused unless it is missing or has more states than the
        // original states plus one per belief point; for example, 2 states and 5 beliefs allow at
        // most 7.
        POMDPFlatMTJ fib_pomdp = gapMin._fib_pomdp;

        // FIBMDP reuse

        if (fib_pomdp == null || gapMin._fib_pomdp._numS > pomdp_._numS + _gapminPolicy.second._beliefs.length)
            fib_pomdp = POMDPFlatMTJ.constructAugmentedPOMDP(pomdp_, beliefs, values, alphaVectors);

        if (fib_pomdp == null)
            fib_pomdp = POMDPFlatMTJ.constructAugmentedPOMDP(pomdp_, beliefs, values, alphaVectors);

        // From here on the bound, the action-count table and the occupancy are all sized on the
        // augmented model.
        _pomdp = fib_pomdp;
        _numNodes = requiredNumNodes_;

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


        _pruning = SearchPruningType.actionsOnly; // By default action only (no symmetry breaking)
        _detectJointEdges = false;

        _tmpActions2NumNodes = new int[_pomdp._numA];
        _occupancy = new FSCOccupancy(_pomdp, _numNodes);

        // With depth logging on, a buffered writer is opened on _depthLogFile for per-depth
        // statistics.
        if (FSCParams._SEARCH_DEPTH_LOGS) {
            FileWriter fw = new FileWriter(_depthLogFile);
            BufferedWriter bw = new BufferedWriter(fw);
            _depthStats = new PrintWriter(bw);
        }
    }

    @Override
    public POMDPFlatMTJ getOriginalPOMDP() {
        return _nonAugPomdp;
    }

    /**
     * Collects actions whose observation matrix in the original model is constant to within 1e-9,
     * for example every entry 0.5 with two observations. After such an action the observation
     * carries no information, so its edges can be treated as one.
     */
    @Override
    protected void initActionsWithJointEdges() {
        _actionsWithJointEdges = new TIntHashSet();
        for (int a = 0; a < _nonAugPomdp._numA; a++) {
            if (Math.abs(_nonAugPomdp._O[a].minValue() - _nonAugPomdp._O[a].maxValue()) < 1e-9) //if a row has values the same in all columns
            {
                _actionsWithJointEdges.add(a);
            }
        }
    }

    /**
     * Only reports and never throws. The report requires early stopping off, the FIB bound, and an
     * excess over GapMin's upper bound above 10^-digits, for example more than 0.001 with 3
     * digits.
     */
    @Override
    public void checkUB(double ub, FSController controller) throws Exception {
        if (!_vi_early_stop && ub - _referenceUB > Math.pow(10, -FSCParams.SIGNIFICANT_DIGITS) && _bound instanceof FSCBoundFIBMTJ) {
            System.err.println("ub is larger than gap min ub by " + (ub - _referenceUB));
        }
    }

    public static void main(String[] args) throws Exception {

        help(args);
        parseCommandLine(args);
        brivotia.apps.FSCSolver.Common_OptGr._pomdp = _pomdpPath; // SearchLog names the results after it

        long start = System.currentTimeMillis();

        System.out.println("\nStarted...\n");

        POMDPFlatMTJ pomdp = new POMDPFlatMTJ(_pomdpPath, 0);


        if (pomdp._numS <= 10)
            System.out.println(pomdp.toString());
        else
            System.out.println(pomdp.toStr());

        // A discount of -1 or 1 is replaced by 0.999, and _initGamma must not exceed the result.
        if (pomdp._gamma == -1 || pomdp._gamma == 1) {
            System.out.println("gamma was not set in this POMDP or was set to 1.0, using 0.999 by default\n");
            pomdp._gamma = 0.999;
        }


        if (pomdp._gamma < _initGamma) {
            throw new Exception("gamma for initialisation should be lower than gamma in the POMDP");
        }

        FSCParams.setSigDigits(3);

        // A ratio of -1 leaves the discount unscaled, and the FIB bound is used.
        SearchStartFixedAugMTJ bbdfs = new SearchStartFixedAugMTJ(-1, pomdp, _requiredNumNodes, FSCHeuristicType.fib);

        System.out.println("BB object created in: " + ((System.currentTimeMillis() - start) / 1000.0) + " seconds.");

        bbdfs._pruneOneActionControllers = true;
        bbdfs._pruning = SearchPruningType.stringSameColour;
        bbdfs._detectJointEdges = true;

        bbdfs._bound.setViPruneLB(true);

        bbdfs._vi_early_stop = true;
        bbdfs._valRankType = brivotia.apps.FSCSolver.Common_OptGr._valRankType;

        CHeurSearchStats stats = new CHeurSearchStats();


        FSController random = new FSController(_requiredNumNodes, pomdp._numObs);
        random.randomInit(pomdp._numA);

        //init
        double oldGamma = bbdfs._pomdp._gamma;
        // The warm-up discount is set on the augmented model the searcher uses. A separate stats
        // object keeps the printed totals to the main run.
        bbdfs._pomdp._gamma = _initGamma;

        CHeurSearchStats tmpStats = new CHeurSearchStats();
        random = bbdfs.searchInterleaveActEdg(random, 1, tmpStats);

        System.out.println("Num Heuristic Evaluations for initial controller: " + tmpStats._nHeurEvalsOfStates);
        System.out.println("Init time: " + (System.currentTimeMillis() - start) / 1000.0 + " seconds.");

        //end of init

        bbdfs._pomdp._gamma = oldGamma;
        // The discount is restored before this line; the warm-up result is saved and then used as
        // the start of the main search.
        random.print_dot(_resultsPrefix + "bbdfs_initial", pomdp._observationToName, pomdp._actionToName);
        FSCParams.setSigDigits(3);

        FSController controller = bbdfs.searchInterleaveActEdg(random, 1, stats);

        long end = System.currentTimeMillis();


        controller.print_dot(_resultsPrefix + "bbdfs_controller", pomdp._observationToName, pomdp._actionToName);


        System.out.println("Total time: " + ((end - start) / 1000.0) + " seconds.");
        System.out.println("Num Heuristic Evaluations: " + stats._nHeurEvalsOfStates);
        System.out.println("Num Solutions Improved: " + stats._nImproved);
        System.out.println("Num of All States without any symmetry reduction: " + stats._nStates.toString());
    }

}
