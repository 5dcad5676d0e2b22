/*
 * Mutable generic pair with two public fields, printed as (first, second).
 */
package fenrotro;

public class Pair<A, B> {
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
