/*
 * Runs the inherited lower-bound search on an augmented POMDP built from GapMin's solution of the
 * given model. The constructor solves the model with GapMin, builds or reuses the augmented model
 * and then constructs the bound on it. It also derives _tolerance from GapMin's gap and takes
 * _VMinPolicyState from the bound. checkUB compares later upper bounds with GapMin's upper bound
 * using that tolerance. main searches once at _initGamma and then again at the model's discount,
 * starting from the first result.
 */
package brivotia.solve.fsc;

import gnu.trove.set.hash.TIntHashSet;

import fenrotro.CHeurSearchStats;

import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.GapMin;

import no.uib.cipr.matrix.sparse.SparseVector;

public class SearchStartFixedLbViAugMTJ extends SearchStartFixedLbViMTJ {
    /**
     * Model as passed in; getOriginalPOMDP and the joint-edge test use it instead of the augmented
     * _pomdp.
     */
    private POMDPFlatMTJ _nonAugPomdp;


    public SearchStartFixedLbViAugMTJ(double gammaRatio_, POMDPFlatMTJ pomdp_, int requiredNumNodes_, FSCHeuristicType h_type) throws Exception {
        _gammaRatio            = gammaRatio_;
        _nonAugPomdp                = pomdp_;

        if (_gammaRatio != -1) {
            _originalGamma  = pomdp_._gamma;
            pomdp_._gamma *= _gammaRatio;
            System.out.println("Temporal gamma " + pomdp_._gamma);
        }


        // GapMin runs on the caller's model, at the scaled discount when a ratio is given.
        GapMin gapMin = new GapMin(pomdp_);
        gapMin._timeLimitSeconds = FSCParams._GapMin_Max_Time;
        _gapminPolicy = gapMin.solve(0);
        _longUBAlphas = gapMin._lastLongAlphas;
        _referenceUB  = _gapminPolicy.second._ub;

        SparseVector[] beliefs  = _gapminPolicy.second._beliefs;
        double[]       values  = _gapminPolicy.second._values;
        double[][] alphaVectors  = _gapminPolicy.second._alphaVectors;

        // Reused unless missing or larger than the original states plus one per GapMin belief
        // point, in which case it is rebuilt from those beliefs, values and alpha vectors.
        POMDPFlatMTJ fib_pomdp = gapMin._fib_pomdp;

        // FIBMDP reuse

        if (fib_pomdp == null || gapMin._fib_pomdp._numS > pomdp_._numS + _gapminPolicy.second._beliefs.length)
            fib_pomdp = POMDPFlatMTJ.constructAugmentedPOMDP(pomdp_, beliefs, values, alphaVectors);

        if (fib_pomdp == null)
            fib_pomdp = POMDPFlatMTJ.constructAugmentedPOMDP(pomdp_, beliefs, values, alphaVectors);

        _pomdp = fib_pomdp;

        _numNodes = requiredNumNodes_;

        switch (h_type) {
            case qmdp: _bound = new FSCBoundQMDPMTJ(_pomdp, _numNodes); break;
            case fib:  _bound = new FSCBoundFIBMTJ( _pomdp, _numNodes); break;
            default: throw new Exception("ERROR: unknown heuristic type " + h_type);
        }

        // Computed from GapMin's upper and lower bounds at the augmented model's discount; it is
        // the margin checkUB allows.
        _tolerance = MDPUtils.tolerance(_gapminPolicy.second._ub, _gapminPolicy.first._lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);

        _pruning = SearchPruningType.actionsOnly; // By default action only (no symmetry breaking)
        _detectJointEdges = false;

        _tmpActions2NumNodes = new int[_pomdp._numA];

        // Read only after the bound exists on the augmented model.
        _VMinPolicyState = _bound.getVminPolicyState();

    }

    @Override
    public POMDPFlatMTJ getOriginalPOMDP(){
        return _nonAugPomdp;
    }

    /**
     * An action whose observation matrix in the original model is constant to within 1e-9 gives
     * the same observation distribution everywhere, so its edges can be handled jointly.
     */
    @Override
    protected void initActionsWithJointEdges(){
        _actionsWithJointEdges = new TIntHashSet();
        for(int a = 0; a < _nonAugPomdp._numA; a++){
            if (Math.abs(_nonAugPomdp._O[a].minValue() - _nonAugPomdp._O[a].maxValue()) < 1e-9) //if a row has values the same in all columns
                _actionsWithJointEdges.add(a);
        }
    }

    /**
     * Warns whenever ub exceeds GapMin's upper bound by more than _tolerance, whatever the bound
     * type.
     */
    @Override
    public void checkUB(double ub, FSController controller) throws Exception {
        if(ub - _referenceUB > _tolerance) {
            System.err.println("ub is larger than gap min ub by " + (ub - _referenceUB));
        }
    }



    /**
     * Command-line driver that loads the model, fixes gamma, builds the searcher with the FIB
     * bound and runs two searches with search.
     */
    public static void main(String[] args) throws Exception {

        help(args);
        parseCommandLine(args);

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

        SearchStartFixedLbViAugMTJ bbdfs = new SearchStartFixedLbViAugMTJ(-1, pomdp, _requiredNumNodes, FSCHeuristicType.fib);

        System.out.println("BB object created in: " + ((System.currentTimeMillis() - start) / 1000.0) + " seconds.");

        bbdfs._pruneOneActionControllers = true;
        bbdfs._pruning = SearchPruningType.stringSameColour;
        bbdfs._detectJointEdges = true;

        bbdfs._bound.setViPruneLB(true);


        CHeurSearchStats stats = new CHeurSearchStats();


        FSController random = new FSController(_requiredNumNodes, pomdp._numObs);
        random.randomInit(pomdp._numA);

        //init
        double oldGamma = bbdfs._pomdp._gamma;
        // The warm-up discount is set on the augmented model, and tmpStats keeps its counts out of
        // the final totals.
        bbdfs._pomdp._gamma = _initGamma;

        CHeurSearchStats tmpStats = new CHeurSearchStats();
        random = bbdfs.search(random, 1, tmpStats);

        System.out.println("Num Heuristic Evaluations for initial controller: " + tmpStats._nHeurEvalsOfStates);
        System.out.println("Init time: " + (System.currentTimeMillis() - start) / 1000.0 + " seconds.");

        //end of init

        bbdfs._pomdp._gamma = oldGamma;
        random.print_dot(_resultsPrefix + "bbdfs_initial", pomdp._observationToName, pomdp._actionToName);
        FSCParams.setSigDigits(3);

        // Main search at the restored discount, starting from the warm-up controller.
        FSController controller = bbdfs.search(random, 1, stats);

        long end = System.currentTimeMillis();


        controller.print_dot(_resultsPrefix + "bbdfs_controller", pomdp._observationToName, pomdp._actionToName);


        System.out.println("Total time: " + ((end - start) / 1000.0) + " seconds.");
        System.out.println("Num Heuristic Evaluations: " + stats._nHeurEvalsOfStates);
        System.out.println("Num Solutions Improved: " + stats._nImproved);
        System.out.println("Num of All States without any symmetry reduction: " + stats._nStates.toString());
    }

}
