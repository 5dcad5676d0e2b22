/*
 * Mutable pair of two ints with value equality, usable as a hash key.
 */
package fenrotro;

public class PairIntInt {
	public int first;
	public int second;

	public PairIntInt(int first, int second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public final int hashCode() {
		// Equal pairs hash alike, but (1, 0) and (0, 31) both give 31.
		return 31 * first + second;
	}

	@Override
	public final boolean equals(Object other) {
		if (other instanceof PairIntInt) {
			PairIntInt otherPair = (PairIntInt) other;
			return first == otherPair.first && second == otherPair.second;
		}
		return false;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
