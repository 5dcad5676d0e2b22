/*
 * Loads a fixed POMDP file and runs the QMDP bound until 100 iterations pass or the values
 * converge, then prints the value function and the run statistics.
 */
package raldario.test;

import raldario.common.std.PomdpStd;
import raldario.parser.FileParser;
import raldario.solve.offline.MaxIterationsCriteria;
import raldario.solve.offline.bounds.QmdpStd;
import raldario.solve.offline.vi.ValueConvergenceCriteria;
import raldario.solve.offline.vi.ValueIterationStats;

public class QmdpTestStd {

	public static void main(String[] args) throws Exception {
		String pomdpFile = "data/1d.POMDP";
		
		PomdpStd pomdp = FileParser.loadPomdp(pomdpFile, 0);					
		
		QmdpStd algo = new QmdpStd(pomdp);	
		
		// The threshold is 1e-6*(1-gamma)/(2*gamma); for example, gamma 0.95 gives 1e-6*0.05/1.9,
		// about 2.63e-8.
		double epsi = 0.000001 * (1.0 - pomdp.getGamma())/ (2.0*pomdp.getGamma() ) ;					
		algo.addStopCriteria(new MaxIterationsCriteria(100));
		algo.addStopCriteria(new ValueConvergenceCriteria(epsi, 2));
						 
		algo.run();
		
		System.out.println(algo.getValueFunction());
		ValueIterationStats stat = algo.getStats();
		System.out.println(stat );
		
	}
}
