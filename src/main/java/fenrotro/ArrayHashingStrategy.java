package fenrotro;

import gnu.trove.strategy.HashingStrategy;

import java.util.Arrays;

/**
 * Fast hash based on array content
 * The array content MUST NOT change after the hashcode is computed
 *
 */
class ArrayHashingStrategy implements HashingStrategy<Object[]>{
	
	public int computeHashCode(Object[] array) {
		return Arrays.hashCode(array);		
	}

	public boolean equals(Object[] arr1, Object[] arr2) {		
		return Arrays.equals(arr1, arr2);
	}		
}
