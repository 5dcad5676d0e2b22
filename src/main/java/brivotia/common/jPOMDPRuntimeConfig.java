package brivotia.common;

import java.io.PrintWriter;

/**
 * Settings whose values can be changed at run time.
 */
public final class jPOMDPRuntimeConfig {
    // general
    public static final boolean _DEBUG = false;
    /**
     * Number of digits to use for rounding of double values
     */
    public static int SIGNIFICANT_DIGITS = 3;

    /**
     * Global prefix for results (files, streams)
     */
    public static String _resultsPrefix = System.getProperty("java.io.tmpdir")+"/fscdefault";

    /**
     * Threshold below which calculated values are dropped to keep
     * vectors and matrices sparse.
     */
    public static double _SPARSITYTHRESHOLD = 1.0E-8;


    /**
     * _SPARSITYTHRESHOLD is read at each use in constructAugmentedPOMDP, as the observation
     * probability cutoff and for hiding small bound entries, so a change affects later calls.
     */
    public static void printParams(PrintWriter writer){
        writer.println("jPOMDPRuntimeConfig:");
        writer.println("SIGNIFICANT_DIGITS = "+SIGNIFICANT_DIGITS);
        writer.println("_resultsPrefix = "+_resultsPrefix);
        writer.println("_DEBUG = "+ jPOMDPRuntimeConfig._DEBUG);
        writer.println("_SPARSITYTHRESHOLD = "+ _SPARSITYTHRESHOLD);
    }
}
