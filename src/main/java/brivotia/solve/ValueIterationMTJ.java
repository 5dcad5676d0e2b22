/*
 * Runs value iteration on the fully observable model underlying a POMDP, filling _Q with action
 * values and _V with their per-state maximum. solve starts from _initV when it is set, otherwise
 * from Vmax in every state, and repeats Bellman backups until the largest per-state change is at
 * most epsilon; main feeds the result to a QMDP policy.
 */
package brivotia.solve;

import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;
import brivotia.common.PolicyMTJ;
import brivotia.common.PolicyType;

import no.uib.cipr.matrix.sparse.SparseVector;

public class ValueIterationMTJ {
	
	public double[] _V;
	public double[] _initV;
	
	public double[][] _Q;
	public double[][] _initQ;
	
	public void solve(POMDPFlatMTJ pomdp, double epsilon, int verbose)
	throws Exception {
		double Vmax = pomdp.computeVmax();
		
		if (_initV != null) {
			// Cloned so the iterations never write into _initV.
			_V = _initV.clone();
		}
		else {
			_V = new double[pomdp._numS];
			for (int s = 0; s < pomdp._numS; s++) {
				_V[s] = Vmax;
			}
		}
		double[] oldV = new double[pomdp._numS];
		double[] tmpV = null;
		
		_Q = new double[pomdp._numA][];
		for (int i = 0; i < pomdp._numA; i++) {
			_Q[i] = new double[pomdp._numS];
		}
		
		double error = 0;
		int numIterations = 0;
		do {
			// Buffers are swapped rather than copied: oldV takes the last values and _V reuses the
			// older array, which is fully overwritten below.
			tmpV = oldV;
			oldV = _V;
			_V = tmpV;
			
			for (int a = 0; a < pomdp._numA; a++) {
				double[] result = _Q[a];
				// Q[a] = gamma * T_a * oldV, to which the immediate reward is then added.
				pomdp._TRow[a].mult(pomdp._gamma, oldV, result);
				// add immediate rewards
				MDPUtils.add(pomdp._R[a], pomdp._nonZeroR[a], result);
			}
			
			for (int s = 0; s < pomdp._numS; s++) {
				double colmax = Double.NEGATIVE_INFINITY;
				for (int a = 0; a < pomdp._numA; a++) {
					final double val = _Q[a][s];
					if (val > colmax) colmax = val;
				}
				_V[s] = colmax;
			}
			
			// Max-norm of the change between sweeps; the loop stops once it is at most epsilon.
			error = Double.NEGATIVE_INFINITY;
			for (int s = 0; s < pomdp._numS; s++) {
				final double diff = Math.abs(oldV[s] - _V[s]);
				if (diff > error) {
					error = diff;
				}
			}
			
			if (verbose > 0) {
				System.out.println( "Bellman error: " + error + " after " + numIterations + " iterations." );
				System.out.println( "V-function: " + POMDPFlatMTJ.toString(_V) );
				for (int a = 0; a < pomdp._numA; a++) {
					for (int s = 0; s < pomdp._numS; s++) {
						System.out.println("Q[a="+a+",s="+s+"]: "+_Q[a][s]);
					}
				}
			}
			
			numIterations++;
			
		} while (error > epsilon);
			
		System.out.println( "VI execution summary:\nnumber of iterations: " + numIterations +
							"\nfinal error: " + error);
	}
	
	public static void main (String[] args) throws Exception {
		
		System.out.println ("\nStarted...\n");
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/1d.POMDP", 0);
		System.out.println( pomdp.toString() );
		ValueIterationMTJ vi = new ValueIterationMTJ();
		// Tolerance 1e-6 * (1-gamma) / (2 gamma); e.g. gamma 0.95 gives about 2.6e-8.
		double epsilon = 1e-6 * (1-pomdp._gamma) / (2 * pomdp._gamma);
		vi.solve(pomdp, epsilon, 1);
		PolicyMTJ policy = new PolicyMTJ(vi, pomdp, PolicyType.QMDP);
		SparseVector b = new SparseVector(pomdp._numS);
		double u = 1.0 / pomdp._numS;
		for (int s = 0; s < pomdp._numS; s++) {
			b.set(s, u);
		}
		System.out.println("MDP value: " + policy.getV_MDP(b));
		System.out.println("QMDP value: " + policy.getV_QMDP(b));

	}

}
