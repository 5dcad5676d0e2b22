package brivotia.solve.bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brivotia.common.POMDPFlatMTJ;

/**
 * Blind-policy lower bound: one alpha vector per action, the value of taking that action forever.
 */
public class BlindStrategy {

	/**
	 * Iterates alpha_a = R_a + gamma T_a alpha_a for all actions together, from Vmin, until the
	 * largest change of any entry is below tolerance. Returns the vectors that no other returned
	 * vector dominates at every state (of equal vectors one is kept).
	 */
	public static double[][] solve(POMDPFlatMTJ pomdp, double tolerance) throws Exception {
		double Vmin = pomdp.computeVmin();
		double[][] alpha = new double[pomdp._numA][pomdp._numS];
		double[][] oldAlpha = new double[pomdp._numA][pomdp._numS];
		for (double[] v : alpha) {
			Arrays.fill(v, Vmin);
		}
		
		double error;
		do {
			double[][] tmp = oldAlpha;
			oldAlpha = alpha;
			alpha = tmp;
			
			error = 0;
			for (int a = 0; a < pomdp._numA; a++) {
				pomdp._TRow[a].mult(pomdp._gamma, oldAlpha[a], alpha[a]);
				pomdp.addRaTo(a, alpha[a]);
				for (int s = 0; s < pomdp._numS; s++) {
					error = Math.max(error, Math.abs(alpha[a][s] - oldAlpha[a][s]));
				}
			}
		} while (error >= tolerance);
		
		// drop every vector that a vector not yet dropped dominates at every state
		boolean[] dominated = new boolean[pomdp._numA];
		List<double[]> result = new ArrayList<double[]>();
		for (int i = 0; i < pomdp._numA; i++) {
			for (int j = 0; j < pomdp._numA; j++) {
				if (j != i && !dominated[j] && dominates(alpha[j], alpha[i])) {
					dominated[i] = true;
					break;
				}
			}
			if (!dominated[i]) result.add(alpha[i]);
		}
		return result.toArray(new double[result.size()][]);
	}

	private static boolean dominates(double[] x, double[] y) {
		for (int s = 0; s < x.length; s++) {
			if (x[s] < y[s]) return false;
		}
		return true;
	}
}
