/*
 * Static helpers that add to or scale double arrays in place, and that compute a convergence
 * tolerance and a size count from action, observation and node counts.
 */
package brivotia.common;

import java.math.BigInteger;

public class MDPUtils {
	//target := target + what
	public static double [] add(double [] what, double [] target){
		int n = what.length;

		for(int i=0; i<n; i++){
			target[i] += what[i];
		}

		return target;		   
	}
	
	/**
	 * Only the listed indexes are added, and an index listed twice is added twice.
	 */
	public static double [] add(double [] what, int [] whatNonZeroIndexes, double [] target){
		int n = whatNonZeroIndexes.length;
		
		for(int i=0; i<n; i++){
			target[whatNonZeroIndexes[i]] += what[whatNonZeroIndexes[i]];
		}

		return target;		   
	}
	
	/**
	 * scale array by a factor
	 */
	public static double [] scale(double [] array, double factor){
		int n= array.length;
		
		for(int i=0; i<n; i++){
			array[i] *= factor; 
		}
		
		return array;
	}

	public static double tolerance(double ub, double lb, double gamma, int precision){
		// Example: ub 250, lb -3, precision 2, gamma 0.9 gives ceil(log10 250) = 3, 10^(3-2) = 10,
		// and 10 * 0.1 / 2 = 0.5.
		return Math.pow(10.0, (Math.ceil(Math.log10(Math.max(Math.abs(ub), Math.abs(lb)))) - precision))* (1.0 - gamma)/2.0;
	}

	/**
	 * Result is numNodes^(numO*numNodes) * numA^numNodes; for example, numA 2, numO 2, numNodes 3
	 * gives 3^6 * 2^3 = 729 * 8 = 5832.
	 */
	public static BigInteger dfsTreeSize(int numA, int numO, int numNodes){
		BigInteger res = new BigInteger(new Integer(numNodes).toString());
		res = res.pow(numO);
		res=res.pow(numNodes);
		
		BigInteger x = new BigInteger(new Integer(numA).toString());
		x=x.pow(numNodes);
		res = res.multiply(x);
		
		return res;		
	}
}
