package fenrotro;

import java.math.BigInteger;

public class CHeurSearchStats {
	//how many states improved ?	
	public long _nImproved;
	
	public long _nHeurEvalsOfStates;
	
	public BigInteger _nStates;
}
