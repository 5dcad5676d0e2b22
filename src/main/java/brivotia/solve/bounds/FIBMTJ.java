package brivotia.solve.bounds;

import brivotia.common.POMDPFlatMTJ;

/**
 * Fast informed bound: Q[a][s] = R[a][s] + gamma sum_o max_a' sum_s' TO[a][o][s][s'] Q[a'][s'].
 * Uses only _R, _nonZeroR and _TORow, so it runs on augmented models too.
 */
public class FIBMTJ extends QMDPMTJ {

	@Override
	protected void backup(POMDPFlatMTJ pomdp, double[][] oldQ, double[][] Q) {
		double[] tmp = new double[pomdp._numS];
		double[] best = new double[pomdp._numS];
		for (int a = 0; a < pomdp._numA; a++) {
			pomdp.setRaTo(a, Q[a]);
			for (int o = 0; o < pomdp._numObs; o++) {
				// best[s] = max_a' gamma sum_s' TO[a][o][s][s'] oldQ[a'][s']
				pomdp._TORow[a][o].mult(pomdp._gamma, oldQ[0], best);
				for (int a2 = 1; a2 < pomdp._numA; a2++) {
					pomdp._TORow[a][o].mult(pomdp._gamma, oldQ[a2], tmp);
					for (int s = 0; s < pomdp._numS; s++) {
						if (tmp[s] > best[s]) best[s] = tmp[s];
					}
				}
				for (int s = 0; s < pomdp._numS; s++) {
					Q[a][s] += best[s];
				}
			}
		}
	}
}
