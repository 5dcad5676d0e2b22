/*
 * Enumerates three pruning options that the search can use.
 */
package brivotia.solve.fsc;

public enum SearchPruningType {
	actionsOnly, 
	
	stringNoDisconnected, 
	
	stringSameColour;
}
