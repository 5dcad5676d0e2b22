package brivotia.solve.bounds;

import java.util.Arrays;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.pbvi;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * QMDP upper bound: the Q-function of the underlying MDP, bound max_a b·Q[a]. The value iteration
 * is shared with FIBMTJ and MDPMTJ, which override backup and getBound respectively.
 */
public class QMDPMTJ {

	// _Q[a][s], action first
	public double[][] _Q;

	/**
	 * Iterates from Vmax in every entry until no entry of _Q changes by more than epsilon.
	 */
	public void solve(POMDPFlatMTJ pomdp, double epsilon, int verbose)
	throws Exception {
		double Vmax = pomdp.computeVmax();
		_Q = new double[pomdp._numA][pomdp._numS];
		double[][] oldQ = new double[pomdp._numA][pomdp._numS];
		for (double[] q : _Q) {
			Arrays.fill(q, Vmax);
		}
		
		double error = 0;
		int numIterations = 0;
		do {
			// rotate buffers: oldQ keeps the last estimate, _Q receives the new one
			double[][] tmpQ = oldQ;
			oldQ = _Q;
			_Q = tmpQ;
			
			backup(pomdp, oldQ, _Q);
			
			error = Double.NEGATIVE_INFINITY;
			for (int a = 0; a < pomdp._numA; a++) {
				for (int s = 0; s < pomdp._numS; s++) {
					error = Math.max(error, Math.abs(oldQ[a][s] - _Q[a][s]));
				}
			}
			
			if (verbose > 0) {
				System.out.println( "Bellman error: " + error + " after " + numIterations + " iterations." );
				for (int a = 0; a < pomdp._numA; a++) {
					for (int s = 0; s < pomdp._numS; s++) {
						System.out.println("Q[a="+a+",s="+s+"]: "+_Q[a][s]);
					}
				}
			}
			
			numIterations++;
			
		} while (error > epsilon);
		
		if (verbose > 0) {
			System.out.println( getClass().getSimpleName() + " execution summary:\nnumber of iterations: " + numIterations +
								"\nfinal error: " + error);
		}
	}
	
	/**
	 * Q[a] = R[a] + gamma T_a V with V = max_a oldQ[a]; needs _TRow.
	 */
	protected void backup(POMDPFlatMTJ pomdp, double[][] oldQ, double[][] Q) {
		double[] V = maxOverActions(oldQ);
		for (int a = 0; a < pomdp._numA; a++) {
			pomdp._TRow[a].mult(pomdp._gamma, V, Q[a]);
			pomdp.addRaTo(a, Q[a]);
		}
	}
	
	protected static double[] maxOverActions(double[][] Q) {
		double[] V = Q[0].clone();
		for (double[] q : Q) {
			for (int s = 0; s < V.length; s++) {
				if (q[s] > V[s]) V[s] = q[s];
			}
		}
		return V;
	}
	
	public double getBound(SparseVector b) {
		return pbvi.evaluateBeliefPoint(b, _Q);
	}
}
