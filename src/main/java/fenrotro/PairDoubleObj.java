/*
 * Mutable pair of an unboxed double and an object, printed as (first, second).
 */
package fenrotro;

public class PairDoubleObj<T> {
	public double first;
	public T second;

	public PairDoubleObj(double first, T second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
