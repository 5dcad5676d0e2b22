package brivotia.solve.fsc;

/**
 * Common part of the searches that start from a fixed initial node: the limit on the number of
 * edges and the check of upper bounds against a reference upper bound.
 */
public abstract class SearchStartFixed extends Search {
	/**
	 * The max number of edges in the entire controller; 0 means no limit.
	 */
	public int _maxNumEdges;
	
	/**
	 * The edges set on the current search path.
	 */
	protected int _numDefinedEdges;
	
	/**
	 * Whether the remaining free observations of a node are merged into the edge being set.
	 */
	protected boolean _mergeObsDownTheTree;
	
	/**
	 * An upper bound of the problem that the augmented searches take from GapMin.
	 */
	protected double _referenceUB;
	
	/**
	 * Called with the bound of each partial controller the search expands; nothing to check here.
	 */
	public void checkUB(double ub, FSController controller) throws Exception {
	}
}
