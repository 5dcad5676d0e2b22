/*
 * Loads a fixed POMDP file, runs batch enumeration with a 0.1 convergence setting and a cap of
 * five iterations, then prints run statistics and the resulting value function.
 */
package raldario.test;

import raldario.common.std.PomdpStd;
import raldario.parser.FileParser;
import raldario.solve.offline.MaxIterationsCriteria;
import raldario.solve.offline.exact.BatchEnumerationStd;
import raldario.solve.offline.vi.ValueIterationStats;

public class BatchEnumerationTest {
	
	public static void main(String [] argv) throws Exception{	
		String pomdpFile = "data/1d.POMDP";
		// The path is relative to the working directory.
		PomdpStd pomdp = FileParser.loadPomdp(pomdpFile, 0);
						
		double conv = 0.1;
		BatchEnumerationStd algo = new BatchEnumerationStd(pomdp, conv );		
		algo.addStopCriteria(new MaxIterationsCriteria(5));		
		
		algo.run();
		ValueIterationStats stat = algo.getStats();
		System.out.println(stat);
		System.out.println(algo.getValueFunction());
		
	}
}
