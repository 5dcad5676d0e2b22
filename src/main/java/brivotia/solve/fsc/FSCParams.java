package brivotia.solve.fsc;

import java.io.PrintWriter;

public class FSCParams {
	/**
	 * This is a static setting, so it affects every user in the process.
	 */
	public static int SIGNIFICANT_DIGITS = 3;
	public static void setSigDigits(int sigDigits){
		SIGNIFICANT_DIGITS = sigDigits;
	}
	
	public static int FIB_DEPTH = 1;
	
	public static final boolean _DEBUG = false;
	
	public static boolean _SEARCH_DEPTH_LOGS = false; // output log files from nodes at specific depths
	
	/**
	 * Whether the search is initialised with a lower bound (see _LBInitVal).
	 */
	public static boolean _LBInit = false;
	
	/**
	 * This value is read only together with _LBInit; SearchLog prints it only when _LBInit is set.
	 */
	public static double _LBInitVal = 6409;
	
	public static int _GapMin_Max_Time = 100; // time limit for GapMin
	
	/**
	 * The maximal width of the beam search; -1 by default.
	 */
	public static int _beamWidth = -1;
	
	public static void printParams(PrintWriter writer) {
		writer.println("FSCParams:");
		writer.println("SIGNIFICANT_DIGITS = " + SIGNIFICANT_DIGITS);
		writer.println("FIB_DEPTH = " + FIB_DEPTH);
		writer.println("_DEBUG = " + _DEBUG);
		writer.println("_SEARCH_DEPTH_LOGS = " + _SEARCH_DEPTH_LOGS);
		writer.println("_LBInit = " + _LBInit);
		writer.println("_LBInitVal = " + _LBInitVal);
		writer.println("_GapMin_Max_Time = " + _GapMin_Max_Time);
		writer.println("_beamWidth = " + _beamWidth);
	}
}
