/*
 * Wraps the V and Q arrays of a value-iteration solver and turns them into actions and values. The
 * state-based methods read _Q[a][s] directly, while getAction(SparseVector) dispatches on the
 * policy type: QMDP weighs each action's Q row by the belief, and RANDOM returns action 0.
 */
package brivotia.common;

import brivotia.solve.ValueIterationMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * Represents a policy built from the MDP values (Q, V) of a solver.
 */
public class PolicyMTJ {
    PolicyType _policyType;
    public POMDPFlatMTJ _pomdp;

    // values of the underlying MDP, not the POMDP
    // used by MDP-based POMDP policies, e.g. QMDP
    public double[] _V;
    public double[][] _Q;

    /**
     * Stores references to the solver's arrays, so later changes to them show through here.
     */
    public PolicyMTJ(ValueIterationMTJ solver, POMDPFlatMTJ pomdp, PolicyType policyType) {
        this._policyType = policyType;
        this._pomdp = pomdp;
        _V = solver._V;
        _Q = solver._Q;
    }

    public double getV(int s){
        return _V[s];
    }

    public double getQ(int s, int a){
        return _Q[a][s];
    }

    /**
     * Strict comparison keeps the lowest index on ties: Q values 2, 5, 5 give action 1; with no
     * actions it returns -1.
     */
    public int getAction(int s){
        double qmax = Double.NEGATIVE_INFINITY;
        int amax = -1;
        for(int a = 0; a< _pomdp._numA; a++){
            double val = _Q[a][s];
            if(val > qmax){
                qmax = val;
                amax = a;
            }
        }
        return amax;
    }

    public double getV_MDP(SparseVector b){
        return b.dot(_V);
    }

    /**
     * Returns the max over actions of b·Q[a]; for b = (0.5, 0.5), Q[0] = (2, 0), Q[1] = (1, 2)
     * that is max(1, 1.5) = 1.5.
     */
    public double getV_QMDP(SparseVector b){
        double valmax = Double.NEGATIVE_INFINITY;
        int amax = -1;
        for(int a = 0; a< _pomdp._numA; a++){
            double val = b.dot(_Q[a]);
            if(val > valmax) {
                valmax = val;
                amax = a;
            }
        }
        return valmax;
    }

    public int getAction_QMDP(SparseVector b){
        double valmax = Double.NEGATIVE_INFINITY;
        int amax = -1;
        for(int a = 0; a< _pomdp._numA; a++){
            double val = b.dot(_Q[a]);
            if(val > valmax) {
                valmax = val;
                amax = a;
            }
        }
        return amax;
    }

    public int getAction_Random(SparseVector b){
        return 0;
    }

    public int getAction(SparseVector b) throws Exception {
        switch (_policyType){
            case QMDP:
                return getAction_QMDP(b);
            case RANDOM:
                return getAction_Random(b);
            default:
                throw new Exception("ERROR: unknown policy type");
        }
    }
}
