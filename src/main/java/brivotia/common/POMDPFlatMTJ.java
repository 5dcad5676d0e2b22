package brivotia.common;

import gnu.trove.list.TIntList;
import gnu.trove.list.linked.TIntLinkedList;

import java.io.Serializable;
import java.text.DecimalFormat;

import raldario.common.CustomMatrix;
import raldario.common.std.PomdpStd;
import raldario.parser.FileParser;

import fenrotro.PairDoubleObj;

import brivotia.solve.bounds.UpperBound;

import no.uib.cipr.matrix.sparse.FlexCompColMatrix;
import no.uib.cipr.matrix.sparse.FlexCompRowMatrix;
import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * <p/>
 * Flat POMDP representation used in many solvers, stored in MTJ sparse vectors and matrices.
 * After reading, the vectors and matrices are checked to contain no explicit zeros.
 * <p/>
 */
public class POMDPFlatMTJ implements Serializable {
    private static final long serialVersionUID = 18775984769493758L;

    /*
     * States, actions and observations are identified by
     * their index.
     */
    public int _numS; // number of states
    public int _numA; // number of actions
    public int _numObs; // number of observations

    /*
     * _T[a]. States and actions are the indexes of the element.
     * The element contains the probability transitioning from state s to state s' when doing action a.
     * First index is a, second is s, third is s'
     */
    public FlexCompColMatrix[] _T;

    /*
     * Row-major copy of _T
     * _TRow[a][s] - vector of destinations for an action a at state s
     */
    public FlexCompRowMatrix[] _TRow;

    /*
     * _O[a]. The element contains the probability of observing o in state s after doing action a
     */
    public FlexCompRowMatrix[] _O;

    /*
     * The same as _O, but stored column-major.
     */
    public FlexCompColMatrix[] _OCol;

    /*
    * Vector R[a]. The double at position s is the direct (immediate) reward
    * obtained when doing action a in state s.
    */
    public double[][] _R;

    /*
     * we store non-zero indexes of _R[a], that is a vector of arrays
     * of indexes which point on non-zero enties of _R[a]
     */
    public int[][] _nonZeroR;

    /*
    * Scalar, specifying the discount factor of the POMDP
    */
    public double _gamma;

    //These vectors map integers to names.
    public String[] _actionToName;
    public String[] _observationToName;
    public String[] _stateToName;

    // the double at position s is the probability of being in state s
    public SparseVector _initBelief;

    /*
     * Additional matrices
     */

    /*
     * Sparse matrix _TO[a][o].
     * _TO[a][o] = a matrix such that at position [s][s'] is stored
     * the probability of moving to  state s', given that the initial
     * state is s, and the action a was performed, and the observation
     * o was observed in the new state.
     * _TORow is the row-major copy of _TO.
     */
    public FlexCompColMatrix[][] _TO;
    public FlexCompRowMatrix[][] _TORow;

    public POMDPFlatMTJ(){
    }

    /**
     * Creates a POMDPFlatMTJ object from a file written in Cassandra POMDP format.
     *
     * @param filePath the filename path.
     * @param dataType 0 means Cassandra.
     * @throws Exception if the format is unknown.
     */
    public POMDPFlatMTJ(String filePath, int dataType) throws Exception {
        // Only format 0 is read; any other value throws before any field is set.
        if (dataType == 0) {
            // first parse it from the file, and create a higher level representation POMDP
            long start = System.currentTimeMillis();
            PomdpStd pomdp = FileParser.loadPomdp(filePath, 0);
            long end = System.currentTimeMillis();
            System.out.println("Parsing finished, the PomdpStd object was created in " + (end - start) / 1000.0 + " seconds.");

            // print the POMDP
            if (pomdp.nrStates() <= 10) {
                System.out.println("\nPomdp in the PomdpStd object:\n\n" + pomdp.toString());
            } else {
                System.out.println("\nPomdp in the PomdpStd object is to large to print to the screen\n\n");
            }

            // copy the POMDP obtained from the file to a flat representation POMDP
            System.out.println("About to start creating POMDPFlatMTJ from PomdpStd");
            start = System.currentTimeMillis();
            _numA = pomdp.nrActions();
            _numObs = pomdp.nrObservations();
            _numS = pomdp.nrStates();
            _gamma = pomdp.getGamma();
            _actionToName = pomdp.getNamesActions();
            _observationToName = pomdp.getNamesObs();
            _stateToName = pomdp.getNamesStates();

            // One reward vector per action, copied into a dense array of _numS entries so later
            // code can index _R[a][s] directly.
            raldario.common.CustomVector[] R = pomdp.getR();
            _R = new double[R.length][];
            int i = 0;
            for (raldario.common.CustomVector r : R) {
                _R[i] = new double[_numS];
                for (int s = 0; s < _numS; s++)
                    _R[i][s] = r.getRawData().get(s);
                i++;
            }
            // Must follow the _R copy and the _numA and _numS assignments, since it scans _R[a][s]
            // for a < _numA and s < _numS.
            initialiseNonZeroR();
            System.out.println("_R done");

            CustomMatrix[] T = pomdp.getT();
            _T = new FlexCompColMatrix[T.length];
            _TRow = new FlexCompRowMatrix[T.length];
            i = 0;
            // _T[i] keeps the parser's column-major matrix, and _TRow[i] is a row-major matrix
            // built from it for access by source state s.
            for (CustomMatrix t : T) {
                _T[i] = t.getRawData();
                _TRow[i++] = new FlexCompRowMatrix(t.getRawData());
            }
            System.out.println("_T done");

            CustomMatrix[] O = pomdp.getO();
            _O = new FlexCompRowMatrix[O.length];
            _OCol = new FlexCompColMatrix[O.length];
            i = 0;
            // The roles are reversed here: the parser's column-major matrix becomes _OCol, and _O
            // is the row-major one built from it.
            for (CustomMatrix o : O) {
                _OCol[i] = o.getRawData();
                _O[i++] = new FlexCompRowMatrix(o.getRawData());
            }
            _initBelief = pomdp.getInitialBeliefState().getPoint().getRawData();
            System.out.println("_O done");

            // construct the _TO matrix
            _TO = new FlexCompColMatrix[_numA][];
            _TORow = new FlexCompRowMatrix[_numA][];
            for (int a = 0; a < _numA; a++) {
                _TO[a] = new FlexCompColMatrix[_numObs];
                _TORow[a] = new FlexCompRowMatrix[_numObs];
                for (int o = 0; o < _numObs; o++) {
                    _TO[a][o] = new FlexCompColMatrix(_T[a]);
                    _TO[a][o].scale(_OCol[a].getColumn(o));
                    _TORow[a][o] = new FlexCompRowMatrix(_TRow[a]);
                    _TORow[a][o].scale(_OCol[a].getColumn(o));
                }
            }
            System.out.println("_TO done");
            // Runs last because it also inspects _TO; any explicitly stored zero aborts
            // construction.
            dieIfNotCompact(); // to check that sparsity constraints are respected

            end = System.currentTimeMillis();
            System.out.println("POMDPFlatMTJ created in " + (end - start) / 1000.0 + " seconds and ready for use");
            return;
        } else {
            throw new Exception("ERROR: unknown data format " + dataType);
        }
    }

    /**
     * Throws on the first structure holding a stored zero. _initBelief and _TO are checked without
     * null guards, so both must be set, while _O, _OCol, _T and _TRow may be null.
     */
    public void dieIfNotCompact() throws Exception {
        if (_initBelief.explicitZerosExist())
            throw new Exception("the initial belief is not sparse after reading in, check the parser and the way you create sparse vectors and matrices!");
        if (_O != null) {
            for (int a = 0; a < _numA; a++)
                if (_O[a].explicitZerosExist())
                    throw new Exception("the _O matrix is not sparse after reading in, check the parser and the way you create sparse vectors and matrices!");
        }
        if (_OCol != null) {
            for (int a = 0; a < _numA; a++)
                if (_OCol[a].explicitZerosExist())
                    throw new Exception("the _O matrix is not sparse after reading in, check the parser and the way you create sparse vectors and matrices!");
        }
        for (int a = 0; a < _numA; a++) {
            if (_T != null && _T[a].explicitZerosExist())
                throw new Exception("the _T matrix is not sparse after reading in, check the parser and the way you create sparse vectors and matrices!");
            if (_TRow != null && _TRow[a].explicitZerosExist())
                throw new Exception("the _T matrix is not sparse after reading in, check the parser and the way you create sparse vectors and matrices!");
            for (int o = 0; o < _numObs; o++)
                if (_TO[a][o].explicitZerosExist() || _TORow[a][o].explicitZerosExist())
                    throw new Exception("the _TO matrix is not sparse after reading in, check the parser and the way you create sparse vectors and matrices!");
        }
    }

    /**
     * Drops stored zeros everywhere. Unlike dieIfNotCompact it has no null checks, so every matrix
     * array must be filled; constructAugmentedPOMDP leaves _O, _OCol, _T and _TRow null.
     */
    public void compact() {
        _initBelief.compact();
        // _O and _OCol are indexed by action
        for (int a = 0; a < _numA; a++) {
            _O[a].compact();
            _OCol[a].compact();
        }
        for (int a = 0; a < _numA; a++) {
            _T[a].compact();
            _TRow[a].compact();
            for (int o = 0; o < _numObs; o++) {
                _TO[a][o].compact();
                _TORow[a][o].compact();
            }
        }
    }

    /**
     * Rebuild after any change to _R, since addRaTo visits only the listed states. _numA and _numS
     * must already match the sizes of _R. Example: _R[a] = {0, 2.5, 0, -1} gives _nonZeroR[a] =
     * {1, 3}.
     */
    public void initialiseNonZeroR() {
        _nonZeroR = new int[_R.length][];
        TIntList tmpIntList = new TIntLinkedList();
        for (int a = 0; a < _numA; a++) {
            tmpIntList.clear();
            for (int s = 0; s < _numS; s++) {
                if (_R[a][s] != 0.0d) tmpIntList.add(s);
            }
            _nonZeroR[a] = tmpIntList.toArray();
        }
    }

    /**
     * Returns negative infinity when there are no actions or no states.
     */
    public double computeRMax() {
        double Rmax = Double.NEGATIVE_INFINITY;
        for (int a = 0; a < _numA; a++) {
            for (int s = 0; s < _numS; s++) {
                if (Rmax < _R[a][s]) {
                    Rmax = _R[a][s];
                }
            }
        }
        return Rmax;
    }

    /**
     * Returns positive infinity when there are no actions or no states.
     */
    public double computeRMin() {
        double Rmin = Double.POSITIVE_INFINITY;
        for (int a = 0; a < _numA; a++) {
            for (int s = 0; s < _numS; s++) {
                if (Rmin > _R[a][s]) {
                    Rmin = _R[a][s];
                }
            }
        }
        return Rmin;
    }

    /**
     * Value of taking this action forever at its smallest reward, summed as a geometric series,
     * e.g. minimum -2 with _gamma 0.9 gives -2 / 0.1 = -20. A zero minimum returns 0 before the
     * discount check, so _gamma >= 1 throws only for a nonzero minimum.
     */
    public double computeQmin(int action) throws Exception {
        double Ramin = Double.POSITIVE_INFINITY;
        // for a given action, get the min reward for any state
        for (int s = 0; s < _numS; s++) {
            if (Ramin > _R[action][s]) {
                Ramin = _R[action][s];
            }
        }
        if (Ramin == 0) return 0.0;
        if (_gamma < 1.0) {
            return Ramin / (1.0 - _gamma);
        } else {
            throw new Exception("ERROR: _gamma < 1 required here");
        }
    }

    /**
     * Largest reward earned at every step forever, e.g. Rmax 1 with _gamma 0.95 gives 20. Same
     * zero shortcut and discount check as computeQmin.
     */
    public double computeVmax() throws Exception {
        double Rmax = computeRMax();
        if (Rmax == 0) return 0.0;
        if (_gamma < 1.0) {
            return Rmax / (1.0 - _gamma);
        } else {
            throw new Exception("ERROR: _gamma < 1 required here");
        }
    }

    /**
     * Smallest reward earned at every step forever, e.g. Rmin -3 with _gamma 0.5 gives -6.
     */
    public double computeVmin() throws Exception {
        double Rmin = computeRMin();
        if (Rmin == 0) return 0.0;
        if (_gamma < 1.0) {
            return Rmin / (1.0 - _gamma);
        } else {
            throw new Exception("ERROR: _gamma < 1 required here");
        }
    }

    /**
     * @param action a
     * @param target r_a is set to this target
     */
    public void setRaTo(final int action, final double[] target) {
        // Overwrites target, which needs at least _numS entries.
        System.arraycopy(_R[action], 0, target, 0, _R[action].length);
    }

    /**
     * @param action a
     * @param target r_a is added to this target
     */
    public void addRaTo(final int action, final double[] target) {
        // Adds only the entries listed in _nonZeroR, so that index must be current with _R.
        for (int s : _nonZeroR[action]) {
            target[s] += _R[action][s];
        }
    }


    // niceties for printing actions and observations
    String actionToName(int a) {
        // Falls back to the bracketed index when no names were read, e.g. action 2 prints as (2).
        if (_actionToName != null)
            return _actionToName[a];
        else
            return "(" + a + ")";
    }

    String observationToName(int o) {
        if (_observationToName != null)
            return _observationToName[o];
        else
            return "(" + o + ")";
    }


    @Override
    public String toString() {
        // Prints every matrix in full, so output grows with |S| squared per action and per
        // action-observation pair; toStr leaves the matrices out.
        String rep = "----- POMDP start -----\n";
        rep += "|S|: " + _numS + ", ";
        rep += "|A|: " + _numA + ", ";
        rep += "|O|: " + _numObs + "\n";
        for (int a = 0; a < _numA; a++) {
            rep += "\nT: " + this.actionToName(a) + "\n";
            if (_T != null)
                rep += toString(_T[a]);
            else
                rep += "(null)\n";
        }
        for (int a = 0; a < _numA; a++) {
            rep += "\nO: " + this.actionToName(a) + "\n";
            if (_O != null)
                rep += toString(_O[a]);
            else
                rep += "(null)\n";
        }
        for (int a = 0; a < _numA; a++) {
            rep += "\nR:" + this.actionToName(a) + "\n";
            rep += toString(this._R[a]);
        }
        if (_TO != null) {
            for (int a = 0; a < _numA; a++) {
                for (int o = 0; o < _numObs; o++) {
                    rep += "\nTO[" + this.actionToName(a) + "," + this.observationToName(o) + "]: \n";
                    rep += toString(_TO[a][o]);
                }
            }
        }

        rep += "\nInitial belief:\n";
        rep += toString(_initBelief);

        rep += "gamma=" + _gamma + "\n";
        rep += "----- POMDP end -----\n";
        return rep;
    }

    public String toStr() {
        String rep = "----- POMDP start -----\n";
        rep += "|S|: " + _numS + ", ";
        rep += "|A|: " + _numA + ", ";
        rep += "|O|: " + _numObs + "\n";
        for (int a = 0; a < _numA; a++) {
            rep += "\nT: " + this.actionToName(a) + "\n";
        }
        for (int a = 0; a < _numA; a++) {
            rep += "\nO: " + this.actionToName(a) + "\n";
        }
        for (int a = 0; a < _numA; a++) {
            rep += "\nR:" + this.actionToName(a) + "\n";
            rep += toString(this._R[a]);
        }
        if (_TO != null) {
            for (int a = 0; a < _numA; a++) {
                for (int o = 0; o < _numObs; o++) {
                    rep += "\nTO[" + this.actionToName(a) + "," + this.observationToName(o) + "]: \n";
                }
            }
        }

        rep += "\nInitial belief:\n";
        rep += toString(_initBelief);

        rep += "gamma=" + _gamma + "\n";
        rep += "----- POMDP end -----\n";
        return rep;
    }

    public static String toString(SparseVector v) {
        StringBuffer buf = new StringBuffer();
        DecimalFormat df = new DecimalFormat("#.####");
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                buf.append(df.format(v.get(i)));
                buf.append("\n");
            }
        } else {
            buf.append("(null)\n");
        }
        return buf.toString();
    }

    public static String toString(double[] v) {
        StringBuffer buf = new StringBuffer();
        DecimalFormat df = new DecimalFormat("#.####");
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                buf.append(df.format(v[i]));
                buf.append("\n");
            }
        } else {
            buf.append("(null)\n");
        }
        return buf.toString();
    }

    public static String toString(int[] v) {
        // Entries run together on one line, each preceded by its bracketed index; only the null
        // case ends with a newline.
        StringBuffer buf = new StringBuffer();
        DecimalFormat df = new DecimalFormat("#.####");
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                buf.append(" (" + i + ")" + df.format(v[i]));
            }
        } else {
            buf.append("(null)\n");
        }
        return buf.toString();
    }

    public static String toString(FlexCompColMatrix m) {
        StringBuffer buf = new StringBuffer();
        DecimalFormat df = new DecimalFormat("#.####");
        if (m != null) {
            for (int i = 0; i < m.numRows(); i++) {
                for (int j = 0; j < m.numColumns(); j++) {
                    buf.append(df.format(m.get(i, j)));
                    buf.append(" ");
                }
                buf.append("\n");
            }
        } else {
            buf.append("(null)\n");
        }
        return buf.toString();
    }

    public static String toString(FlexCompRowMatrix m) {
        StringBuffer buf = new StringBuffer();
        DecimalFormat df = new DecimalFormat("#.####");
        if (m != null) {
            for (int i = 0; i < m.numRows(); i++) {
                for (int j = 0; j < m.numColumns(); j++) {
                    buf.append(df.format(m.get(i, j)));
                    buf.append(" ");
                }
                buf.append("\n");
            }
        } else {
            buf.append("(null)\n");
        }
        return buf.toString();
    }

    public static POMDPFlatMTJ constructAugmentedPOMDP(
            POMDPFlatMTJ pomdp,
            SparseVector[] beliefSet,
            double[] values,
            double[][] alphaVectors) throws Exception {
        // create a new POMDP
        POMDPFlatMTJ newPomdp = new POMDPFlatMTJ();

        // update the basic parameters
        int numBeliefs = beliefSet.length;
        // States are the original ones followed by one per belief in beliefSet, e.g. 3 states and
        // 2 beliefs give 5, with belief b at index 3 + b. Only _R, _nonZeroR, _TO, _TORow and
        // _initBelief are filled; _T, _O and the name arrays stay null.
        newPomdp._numS = pomdp._numS + numBeliefs;
        newPomdp._numA = pomdp._numA;
        newPomdp._numObs = pomdp._numObs;
        newPomdp._gamma = pomdp._gamma;

        // update the R matrix
        newPomdp._R = new double[newPomdp._numA][];
        for (int a = 0; a < newPomdp._numA; a++) {
            double[] tmp = new double[newPomdp._numS];
            System.arraycopy(pomdp._R[a], 0, tmp, 0, pomdp._numS);
            for (int b = 0; b < numBeliefs; b++) {
                // A belief state's reward is the expected reward under that belief.
                tmp[pomdp._numS + b] = beliefSet[b].dot(pomdp._R[a]);
            }
            newPomdp._R[a] = tmp;
        }
        newPomdp.initialiseNonZeroR();

        // update the TO matrix
        newPomdp._TO = new FlexCompColMatrix[newPomdp._numA][];
        newPomdp._TORow = new FlexCompRowMatrix[newPomdp._numA][];
        for (int a = 0; a < newPomdp._numA; a++) {
            newPomdp._TO[a] = new FlexCompColMatrix[newPomdp._numObs];
            newPomdp._TORow[a] = new FlexCompRowMatrix[newPomdp._numObs];
        }

        // Reused buffers: belief is reset to a one-hot vector for each original state, and
        // transMult overwrites nextBelief each time.
        SparseVector belief = new SparseVector(pomdp._numS);
        for (int a = 0; a < newPomdp._numA; a++) {
            for (int o = 0; o < newPomdp._numObs; o++) {
                FlexCompRowMatrix matrix = new FlexCompRowMatrix(newPomdp._numS, newPomdp._numS);
                SparseVector nextBelief = new SparseVector(pomdp._numS);
                for (int belId = 0; belId < newPomdp._numS; belId++) {
                    if (belId < pomdp._numS) {
                        belief.zero();
                        belief.set(belId, 1.0d);
                        // Gives the unnormalised successor, nextBelief[s'] = sum over s of
                        // belief[s] * TO[a][o][s][s'].
                        pomdp._TO[a][o].transMult(belief, nextBelief);
                    } else {
                        pomdp._TO[a][o].transMult(beliefSet[belId - pomdp._numS], nextBelief);
                    }
                    // The mass of the unnormalised successor is the probability of observing o;
                    // rows at or below the threshold stay empty.
                    double obsProb = nextBelief.sum();
                    if (obsProb > jPOMDPRuntimeConfig._SPARSITYTHRESHOLD) {
                        // find an upper bound on the next belief over the augmented state space and save it to T
                        PairDoubleObj<SparseVector> c = UpperBound.getBound(nextBelief, beliefSet, values, alphaVectors);
                        // hide values below the sparsity threshold
                        c.second.hideSmallValues(jPOMDPRuntimeConfig._SPARSITYTHRESHOLD);
                        // Row belId holds the bounding distribution over the augmented states
                        // returned by getBound.
                        matrix.setRow(belId, c.second);
                    }
                }
                newPomdp._TORow[a][o] = matrix;
                // Built only after the row-major matrix is complete, so both hold the same rows.
                newPomdp._TO[a][o] = new FlexCompColMatrix(matrix);
            }
        }

        // find an upper bound on the initial belief state and copy it to the initial state distribution
        PairDoubleObj<SparseVector> c = UpperBound.getBound(pomdp._initBelief, beliefSet, values, alphaVectors);
        // The initial belief is replaced by its bound as well; unlike the rows, it is not passed
        // through hideSmallValues.
        newPomdp._initBelief = c.second;

        newPomdp.dieIfNotCompact();
        return newPomdp;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("\nStarted...\n");
        POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
        // The full dump is printed only for at most 10 states.
        if (pomdp._numS <= 10) {
            System.out.println(pomdp.toString());
        } else {
            System.out.println(pomdp.toStr());
        }
    }
}
