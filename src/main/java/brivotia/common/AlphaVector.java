/*
 * Wraps an array of per-state values with equality and hashing by content, so vectors with equal
 * entries match as hash keys.
 */
package brivotia.common;

public class AlphaVector {
	//i-th return if we start in state i
	public double [] _array;
	
	public AlphaVector(){
		
	}
	
	public AlphaVector(int size){
		_array = new double[size];
	}
	
	public AlphaVector(double [] array){
		// The given array is stored as is, so later changes to it change this vector and its hash.
		_array = array;
	}
	
	@Override
	public int hashCode(){
        int size = _array.length;
        int hash = size;
        int nonZero = 0;
        // Only the first 1000 entries are hashed and zeros are skipped; arrays that are equal
        // still hash the same, because equals compares every entry.
        for(int i=0; i < Math.min(size, 1000); ++i){
            if(_array[i] != 0){
                ++nonZero;
                hash += Double.valueOf(_array[i]).hashCode()*7*(i+1);
            }
        }
        return hash;
	}
	
	@Override
	public boolean equals(Object other){
		if(!(other instanceof AlphaVector)){
			return false;
		}
		
		AlphaVector otherVector = (AlphaVector)other;
		// _array must be set; the no-argument constructor leaves it null.
		if(_array.length != otherVector._array.length){
			return false;
		}
		
		int size = _array.length;
		for(int i=0; i < size; ++i){
			if(_array[i] != otherVector._array[i]){
				return false;
			}
		}
		
		return true;
	}

}
