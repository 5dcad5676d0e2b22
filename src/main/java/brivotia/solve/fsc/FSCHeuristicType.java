/*
 * Enumerates the two heuristic kinds, qmdp and fib.
 */
package brivotia.solve.fsc;

public enum FSCHeuristicType {
	qmdp, fib;
}
