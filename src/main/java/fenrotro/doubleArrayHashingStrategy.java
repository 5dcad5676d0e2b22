/*
 * Trove hashing strategy that hashes and compares double arrays by content; an array must not
 * change while it is used as a key.
 */
package fenrotro;

import gnu.trove.strategy.HashingStrategy;

import java.util.Arrays;

public class doubleArrayHashingStrategy implements HashingStrategy<double[]>{
	
    public int computeHashCode(double[] array) {
        return Arrays.hashCode(array);		
    }

    public boolean equals(double[] arr1, double[] arr2) {		
        return Arrays.equals(arr1, arr2);
    }		
}
