/*
 * A mutable int and double pair that equals another pair only when both fields match exactly.
 */
package fenrotro;

public class PairIntDouble {
	public int first;
	public double second;
	
	public PairIntDouble(){
		
	}

	public PairIntDouble(int first, double second) {		
		this.first = first;
		this.second = second;
	}
	
	@Override 
	public final int hashCode() {
		// second is truncated toward zero, so (2, 3.7) hashes to (2+3)*3+2 = 17, and pairs
		// differing only in the fraction collide.
		return (first+(int)second) * ((int)second) + first;
    }
	
	@Override
	public final boolean equals(Object other) {
		if (other instanceof PairIntDouble) {
			PairIntDouble otherPair = (PairIntDouble) other;		
			return first == otherPair.first && second == otherPair.second;
		}
		return false;
	}
	
	@Override
	public String toString(){
		return "(" + first + ", " + second + ")";
	}
}
