package fenrotro;

/*
 * This flags control how much output there is during the run
 */
public final class CRuntimeConfig {
	//display all debugging and verbose things
	
	public static final boolean _DEBUG=false;
	
	public static final boolean _VERBOSE=false;
	
	public static final boolean _VERBOSE2=false;
	
	//even more output
	public static final boolean _VERBOSE3=false;
	
	//only display the results, no other stuff	
	public static final boolean _PERFORMANCE_TEST=true;
}
