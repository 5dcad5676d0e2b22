/*
 * Runs a command-line solver that searches for a finite-state controller of a POMDP read from a
 * file, writing the controller and run statistics under one results prefix. main builds one
 * Options set from the four nested option groups, then has every group load its values from the
 * parsed line into its static fields. Those fields, plus static fields in FSCParams,
 * jPOMDPRuntimeConfig and CRandomSingleton, are the only state passed to the chosen run method.
 * The run method is picked from --alg-class, --meuleau99 or --test. Each run prints timing and
 * search counts, checks the final controller for redundant nodes and, for the start-fixed
 * searches, ends with one ampersand-separated results row.
 */
package brivotia.apps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fenrotro.CCommon;
import fenrotro.CHeurSearchStats;
import fenrotro.CRandomSingleton;
import fenrotro.Pair;
import fenrotro.TeePrintStream;

import brivotia.common.POMDPFlatMTJ;
import brivotia.common.jPOMDPRuntimeConfig;
import brivotia.solve.LastGMResult;
import brivotia.solve.fsc.FSCBoundQMDPMTJ;
import brivotia.solve.fsc.FSCHeuristicType;
import brivotia.solve.fsc.FSCParams;
import brivotia.solve.fsc.FSController;
import brivotia.solve.fsc.Search;
import brivotia.solve.fsc.SearchPruningType;
import brivotia.solve.fsc.SearchSnfMTJ;
import brivotia.solve.fsc.SearchStartFixedAugMTJ;
import brivotia.solve.fsc.SearchStartFixedLbViAugMTJ;
import brivotia.solve.fsc.SearchStartFixedLbViMTJ;
import brivotia.solve.fsc.SearchStartFixedMTJ;
import brivotia.solve.fsc.SearchStartFixedMTJMeuleau99;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Never instantiated; every member is static, so option values stay set for the rest of the JVM
 * and are read across the nested groups.
 */
public class FSCSolver {
	
	// common, always check options from this group
	public static class Common_OptGr {
		/**
		 * Compared case-insensitively in main against three class names; any other value makes
		 * main throw.
		 */
		public static String _alg_class = "SearchStartFixedMTJ";
		public static boolean _help = false;
		/**
		 * Non-null only when --test is given, which sends main to test_compare instead of any
		 * algorithm run.
		 */
		public static String _test = null;
		/**
		 * Controller size used by every run method and baked into the results prefix as "_n"
		 * followed by this number.
		 */
		public static int _nodes = 5;
		public static String _pomdp = null;
		public static FSCHeuristicType _bound = FSCHeuristicType.fib;
		/**
		 * Default prefix is the JVM temp directory plus "/fsc"; loadOptions appends the experiment
		 * id, node count and edge limit to it.
		 */
		public static String _resultsPrefix = System.getProperty("java.io.tmpdir") + "/fsc";
		/**
		 * Copied into jPOMDPRuntimeConfig only when the option is given; the run methods pass it
		 * to FSCParams.setSigDigits just before the main search.
		 */
		public static int _significantDigits = 3; 
		/**
		 * Left at 0 unless --max-num-edges is given; 0 keeps the "o" suffix off the results
		 * prefix, and the value is copied to each start-fixed search object.
		 */
		public static int _maxNumEdges; 
		public static boolean _Meuleau99 = false; 
		public static String _expID = ""; 
		/**
		 * Stays at -1 unless --gamma-ratio is given, and is passed unchanged to every search
		 * constructor.
		 */
		public static double _gammaRatio = -1; 
		public static Search.ValueRankType _valRankType = Search.ValueRankType._npxa_ub; // which type of rank to use
		
		/**
		 * OptionBuilder keeps its settings in static state until create() is called, so each
		 * withLongOpt, withDescription, hasArg, withArgName sequence must end in create() before
		 * the next option is started.
		 */
		public static OptionGroup getOptions() {
			OptionGroup group = new OptionGroup();
			
			OptionBuilder.withLongOpt("beam-width");
			OptionBuilder.withDescription("Beam width.");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("WIDTH");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("value-rank-type");
			OptionBuilder.withDescription("Possible values: " + Arrays.asList(Search.ValueRankType.values()));
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("RANK");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("gamma-ratio");
			OptionBuilder.withDescription("(0,1]");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("RATIO");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("bound");
			OptionBuilder.withDescription("bound heuristic evaluation type (if not specified, FIB is used).  Possible values: " + Arrays.asList(FSCHeuristicType.values()));
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("BOUND");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("id");
			OptionBuilder.withDescription("experiment ID; added to the name of the POMDP in the final latex results");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("ID");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("bound-depth");
			OptionBuilder.withDescription("bounds can be computed with lookahead; bound-depth specifies the depth of the recursion");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("BOUND-DEPTH");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("alg-class");
			OptionBuilder.withDescription("algorithm class (if not specified, SearchStartFixedMTJ is used). Possible values: SearchStartFixedMTJ, SearchStartFixedLbViMTJ, SearchSnfMTJ.");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("ALG_CLASS");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("outpath");
			OptionBuilder.withDescription("controller output path OUTPATH (if not specified, /tmp/fsc is used)");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("OUTPATH");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("lb-init");
			OptionBuilder.withDescription("initial value of the lower bound; if not given, initial LB is the evaluation of the initial controller");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("LBINIT");
			group.addOption(OptionBuilder.create());
			
			// help and meuleau99 take no argument, so Option is built directly and loadOptions
			// only checks whether they are present.
			Option help = new Option("h", "help", false, "print help and exit");
			group.addOption(help);
			
			Option meuleau99 = new Option(null, "meuleau99", false, "run the algorithm with the search strategy from the Meuleau 1999 paper;" +
					" even though the search strategy is basically as described in Meuleau's paper, I added here" +
					" a number of speed-ups to the computation" +
					"of the upper bound make the algorithm very fast when the controller is small");
			group.addOption(meuleau99);
			
			OptionBuilder.withLongOpt("seed");
			OptionBuilder.withDescription("read seed for the random number generator");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("SEED");
			group.addOption(OptionBuilder.create());
			 
			OptionBuilder.withLongOpt("test");
			OptionBuilder.withDescription("run TEST-name, possible names:\ntest_x - test description");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("TEST");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("init");
			OptionBuilder.withDescription("initial controller of --test: random (default), greedy or gls");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("INIT");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("nodes");
			OptionBuilder.withDescription("number of nodes in the controller");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("NODES");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("pomdp");
			OptionBuilder.withDescription("path to the pomdp file. Supported formats: CASSANDRA's");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("POMDP");
			group.addOption(OptionBuilder.create());
			
			// No hasArg call here, so depth-log is a plain switch.
			OptionBuilder.withLongOpt("depth-log");
			OptionBuilder.withDescription("log statistics related to the depth of the search tree");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("significant-digits");
			OptionBuilder.withDescription("the number of significant digits; specifies the precision");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("DIGITS");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("max-num-edges");
			OptionBuilder.withDescription("the max number of edges in the entire controller");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("NUM");
			group.addOption(OptionBuilder.create());
			
			return group;
		}
		
		/**
		 * Must run before any run method, because it fills the static fields those methods read
		 * and builds the final results prefix. Parse errors from Integer, Long, Double or valueOf
		 * propagate as exceptions, so a malformed value stops the program before any file is
		 * written.
		 */
		public static void loadOptions(CommandLine line) throws Exception {
			if( line.hasOption( "alg-class" ) ) {
				_alg_class = line.getOptionValue( "alg-class" );
			}
			if( line.hasOption( "help" ) ) {
				_help = true;
			}
			if( line.hasOption( "meuleau99" ) ) {
				_Meuleau99 = true;
			}
			if ( line.hasOption( "gamma-ratio" ) ) {
				// Example: --gamma-ratio 0 or 1.5 throws, 1 and 0.3 are kept; leaving the option
				// out keeps the -1 default and skips this check.
				_gammaRatio = Double.parseDouble( line.getOptionValue( "gamma-ratio" ) );
				if ( (_gammaRatio <= 0) || (_gammaRatio > 1) ) {
					throw new Exception("wrong value of gamma-ratio, has to be (0,1], default value is 1");
				}
			}
			if( line.hasOption( "seed" ) ) {
				// Stored in a static field of CRandomSingleton before any run method creates a
				// random controller.
				CRandomSingleton._seed = Long.parseLong( line.getOptionValue( "seed" ) );
			}
			if( line.hasOption( "test" ) ) {
				_test = line.getOptionValue( "test" );
			}
			if( line.hasOption( "value-rank-type" ) ) {
				// valueOf is case-sensitive and throws IllegalArgumentException for a name outside
				// Search.ValueRankType.
				_valRankType = Search.ValueRankType.valueOf( line.getOptionValue( "value-rank-type" ) );
			}
			if( line.hasOption( "nodes" ) ) {
				_nodes = Integer.parseInt( line.getOptionValue( "nodes" ) );
			}
			if( line.hasOption( "pomdp" ) ) {
				_pomdp = line.getOptionValue( "pomdp" );
			}
			if( line.hasOption( "outpath" ) ) {
				_resultsPrefix = line.getOptionValue( "outpath" );
			}
			if( line.hasOption( "bound" ) ) {
				// Matched without regard to case; a value other than qmdp or fib leaves _bound
				// unchanged, so the fib default stays.
				if ( line.getOptionValue( "bound" ).compareToIgnoreCase("qmdp") == 0 ) {
					_bound = FSCHeuristicType.qmdp;
				}
				if ( line.getOptionValue( "bound" ).compareToIgnoreCase("fib") == 0 ) {
					_bound = FSCHeuristicType.fib;
				}
			}
			if( line.hasOption( "bound-depth" ) ) {
				// Written straight into FSCParams, so it reaches the bound computation without
				// going through this class.
				FSCParams.FIB_DEPTH = Integer.parseInt( line.getOptionValue( "bound-depth" ) );
			}
			if( line.hasOption( "beam-width" ) ) {
				FSCParams._beamWidth = Integer.parseInt( line.getOptionValue( "beam-width" ) );
			}
			if( line.hasOption( "id" ) ) 
			{
				_expID = line.getOptionValue( "id" );
			}
			
			if( line.hasOption( "lb-init" ) ) 
			{
				FSCParams._LBInit = true;
				// Setting _LBInit as well as the value is what later makes the LbVi run reject the
				// call and makes the results row print this value instead of "-".
				FSCParams._LBInitVal = Double.parseDouble( line.getOptionValue( "lb-init" ) );
			}
			if( line.hasOption( "depth-log" ) ) 
			{
				FSCParams._SEARCH_DEPTH_LOGS = true;
			}
			if( line.hasOption( "significant-digits" ) ) 
			{
				_significantDigits = Integer.parseInt( line.getOptionValue( "significant-digits" ) );
				// Kept in two places: here for the runtime config, and in _significantDigits for
				// the later FSCParams.setSigDigits call.
				jPOMDPRuntimeConfig.SIGNIFICANT_DIGITS = _significantDigits;
			}
			if( line.hasOption( "max-num-edges" ) ) 
			{
				_maxNumEdges = Integer.parseInt( line.getOptionValue( "max-num-edges" ) );
			}
			
			// Built only after every option is parsed, since it reads _expID, _nodes and
			// _maxNumEdges. Example: --outpath /tmp/t --id e1 --nodes 5 --max-num-edges 20 gives
			// "/tmp/te1_n5o20"; without the edge limit it would be "/tmp/te1_n5".
			_resultsPrefix = _resultsPrefix + _expID + "_n" + _nodes;
			if ( _maxNumEdges != 0 ) {
				_resultsPrefix += "o" + _maxNumEdges;
			}
			
			// Shared with jPOMDPRuntimeConfig so code outside this class writes to the same
			// prefix.
			jPOMDPRuntimeConfig._resultsPrefix = _resultsPrefix;
			
			// Checked after both --bound and --bound-depth are loaded; a depth above 1 is only
			// accepted with the fib bound.
			if ((FSCParams.FIB_DEPTH > 1) && (_bound == FSCHeuristicType.qmdp) ) {
				throw new Exception("FIB_DEPTH cannot be used with the QMDP upper bound; not implemented for the QMDP bound");
			}
		}
		
		/**
		 * Each Pair holds a short title in first and the argument string in second; printHelp
		 * prints them as sample command lines.
		 */
		public static List<Pair<String,String>> exampleCalls() {
			List<Pair<String,String>> res = new ArrayList<Pair<String,String>>();
			// A fresh Pair is made for every entry because the list keeps references; reusing one
			// object would make all entries show the last values.
			Pair<String,String> tmp = new Pair<String,String>(null, null);
			
			tmp.first = "SearchSnf: tiger.95";
			tmp.second = "--alg-class SearchSnfMTJ --nodes 5 --pomdp data/tiger.95.POMDP";
			res.add(tmp);

			tmp = new Pair<String,String>(null, null);
			tmp.first = "SearchSnf: tiger.95 qmdp";
			tmp.second = "--alg-class SearchSnfMTJ --nodes 5 --pomdp data/tiger.95.POMDP --bound qmdp";
			res.add(tmp);
			
			return res;
		}
	}
	
	/**
	 * Takes no options of its own and relies only on the fields of Common_OptGr.
	 */
	static class SearchSnfMTJ_OptGr {
		
		public static OptionGroup getOptions() {
			OptionGroup group = new OptionGroup();
			return group;
		}
		
		public static void loadOptions(CommandLine line) {
		}
		
		/**
		 * Returns null rather than an empty list; printHelp skips null results.
		 */
		public static List<Pair<String,String>> exampleCalls() {
			return null;
		}

		/**
		 * Loads the POMDP, runs an actions-first search from a random controller, writes the
		 * result as a dot file under the prefix with "controller" appended, then saves and checks
		 * it. Unlike the start-fixed runs it does not replace a missing or 1.0 discount and sets
		 * no pruning type.
		 */
		public static void run() throws Exception {
			long start = System.currentTimeMillis();
			System.out.println("\nStarted...\n");
			POMDPFlatMTJ pomdp = loadCassandraPOMDP(Common_OptGr._pomdp);
			// Full printout only for models with at most 10 states; larger ones go through toStr.
			if (pomdp._numS <= 10) {
				System.out.println(pomdp.toString());
			}
			else {
				System.out.println(pomdp.toStr());
			}
				
			SearchSnfMTJ bbdfs = new SearchSnfMTJ(Common_OptGr._gammaRatio, pomdp, Common_OptGr._nodes, Common_OptGr._bound); 
			bbdfs._pruneOneActionControllers = true;
			
			CHeurSearchStats stats = new CHeurSearchStats();
			
			// The search needs a complete starting controller: one node set per controller node
			// and an edge per observation, with actions drawn by randomInit from the pomdp's
			// action count.
			FSController random=new FSController(Common_OptGr._nodes,pomdp._numObs);
			random.randomInit(pomdp._numA);
			FSController controller = bbdfs.search(random, 1, stats);
			controller.print_dot(Common_OptGr._resultsPrefix + "controller",pomdp._observationToName,pomdp._actionToName);
			
			long end = System.currentTimeMillis();
			
			// controllerCheck also saves the raw controller, so it must follow the search.
			controllerCheck(controller);
			
			System.out.println("Total time: "+ (end-start)/1000.0 + " seconds.");
			System.out.println("Num Heuristic Evaluations: "+ stats._nHeurEvalsOfStates);
			System.out.println("Num Solutions Improved: "+ stats._nImproved);
			System.out.println("Num of All States without any symmetry reduction: "+ stats._nStates.toString());
		}
	}

	/**
	 * Holds the options of the start-fixed searches; SearchStartFixedLbViMTJ_OptGr reads these
	 * same fields instead of defining its own.
	 */
	static class SearchStartFixedMTJ_OptGr {
		/**
		 * -1.0 means no initial search; any other value is used as a temporary discount for a
		 * first search whose result becomes the starting controller.
		 */
		public static double _initGamma = -1.0;
		/**
		 * Only "interleaved" and "actionsfirst" are accepted, compared without regard to case;
		 * anything else throws once the search is about to start.
		 */
		public static String _searchType = "interleaved";    
		/**
		 * Selects the Aug subclass of the search in both start-fixed runs.
		 */
		public static boolean _useAug = false;    
		/**
		 * Both no-vi flags are stored negated on the search object, so true here turns the
		 * corresponding value-iteration stop off.
		 */
		public static boolean _noViEarlyStop = false;    
		public static boolean _noViPruneLB = false;    
		 
		public static OptionGroup getOptions() {
			OptionGroup group = new OptionGroup();
			
			OptionBuilder.withLongOpt("gamma-init");
			OptionBuilder.withDescription("init gamma GAMMA; if value != -1 is specified, non-random initialisation is performed with given gamma");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("GAMMA");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("gm-max-time");
			OptionBuilder.withDescription("the max time for running GapMin");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("GM-MAX-TIME");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("search-type");
			OptionBuilder.withDescription("type of search SEARCH, can be interleaved or actionsfirst");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("SEARCH");
			group.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("use-augmented");
			OptionBuilder.withDescription("use augmented POMDP, this will run GapMin first (false by default). This will use the SearchStartFixedAugMTJ " +
					"or SearchStartFixedLbViAugMTJ class.");
			group.addOption(OptionBuilder.create());
			
			Option viEarlyStop = new Option(null, "novi-early-stop", false, "when the parameter is given, vi early stop never happens even if possible;" + 
					" makes sense with SearchStartFixedMTJ only; this case checks neg-error/(1 - gamma)");
			group.addOption(viEarlyStop);
			
			Option viPruneLB = new Option(null, "novi-prune-lb", false, "when the parameter is given, vi does not stop even if LB > UB;" +
					" makes sense with SearchStartFixedMTJ only; a more aggressive is stop is with novi-early-stop=false");
			group.addOption(viPruneLB);
			
			return group;
		}
		
		/**
		 * Only --gm-max-time is written straight into FSCParams; the other values stay in this
		 * class until a run method copies them onto the search object.
		 */
		public static void loadOptions(CommandLine line) {
			if( line.hasOption( "gamma-init" ) ) {
				_initGamma = Double.parseDouble( line.getOptionValue( "gamma-init" ) );
			}
			if( line.hasOption( "search-type" ) ) {
				_searchType = line.getOptionValue( "search-type" );
			}
			if( line.hasOption( "use-augmented" ) ) {
				_useAug = true;
			}
			if( line.hasOption( "gm-max-time" ) ) {
				FSCParams._GapMin_Max_Time = Integer.parseInt( line.getOptionValue( "gm-max-time" ) );
			}
			if( line.hasOption( "novi-early-stop" ) ) {
				_noViEarlyStop = true;
			}
			if( line.hasOption( "novi-prune-lb" ) ) {
				_noViPruneLB = true;
			}
		}
		
		/**
		 * The third example also adds --use-augmented, which switches run to the
		 * SearchStartFixedAugMTJ class.
		 */
		public static List<Pair<String,String>> exampleCalls() {
			List<Pair<String,String>> res = new ArrayList<Pair<String,String>>();
			Pair<String,String> tmp = new Pair<String,String>(null, null);
			
			tmp.first = "SearchStartFixedMTJ: tiger.95";
			tmp.second = "--alg-class SearchStartFixedMTJ --nodes 5 --pomdp data/tiger.95.POMDP --gamma-init 0.01 --outpath /tmp/tiger.95";
			res.add(tmp);

			tmp = new Pair<String,String>(null, null);
			tmp.first = "SearchStartFixedMTJ: tiger.95 actionsfirst";
			tmp.second = "--alg-class SearchStartFixedMTJ --nodes 5 --pomdp data/tiger.95.POMDP --gamma-init 0.01 --outpath /tmp/tiger.95 --search-type actionsfirst";
			res.add(tmp);
			
			tmp = new Pair<String,String>(null, null);
			tmp.first = "SearchStartFixedMTJ: tiger.95 augmented";
			tmp.second = "--alg-class SearchStartFixedMTJ --nodes 5 --pomdp data/tiger.95.POMDP --gamma-init 0.01" +
					" --outpath /tmp/tiger.95 --use-augmented";
			res.add(tmp);
			
			return res;
		}

		/**
		 * Loads the POMDP, builds the start-fixed search, optionally improves a random controller
		 * under a lower discount, then searches again from that controller under the real
		 * discount. After printing statistics it writes one results row whose columns follow the
		 * header line printed just before it.
		 */
		public static void run() throws Exception {
			long start = System.currentTimeMillis();
			System.out.println("\nStarted...\n");
			POMDPFlatMTJ pomdp = loadCassandraPOMDP(Common_OptGr._pomdp);
			if (pomdp._numS <= 10) {
				System.out.println(pomdp.toString());
			}
			else {
				System.out.println(pomdp.toStr());
			}
			
			// A discount of -1.0 or exactly 1.0 is replaced by 0.999 on the loaded object, so
			// every later reader, including the results row, sees 0.999.
			if ( (pomdp._gamma == -1.0) || (pomdp._gamma == 1.0) ) {
				System.out.println("gamma was not set in this POMDP or was set to 1.0, using 0.999 by default\n");
				pomdp._gamma = 0.999;
			}
			
			// Example: model discount 0.95 with --gamma-init 0.99 throws, while --gamma-init 0.5
			// goes on.
			if ( (_initGamma != -1.0) && (pomdp._gamma < _initGamma)) { 
				throw new Exception("gamma for initialisation should be lower than gamma in the POMDP");
			}
			
			// Three significant digits are in force while the search object is built and during
			// the optional initial search; the user's setting is applied only before the main
			// search.
			FSCParams.setSigDigits(3);
			SearchStartFixedMTJ bbdfs = null;
			
			// SearchStartFixedAugMTJ is assigned to a SearchStartFixedMTJ variable, so the same
			// setup calls below apply to both choices.
			if ( ! _useAug ) {
				bbdfs = new SearchStartFixedMTJ(Common_OptGr._gammaRatio, pomdp, Common_OptGr._nodes, Common_OptGr._bound);
			}
			else {
				bbdfs = new SearchStartFixedAugMTJ(Common_OptGr._gammaRatio, pomdp, Common_OptGr._nodes, Common_OptGr._bound);
			}
			
			// Measured from the program start, so this time includes reading the POMDP as well as
			// building the search object.
			double  gmTime =(System.currentTimeMillis()-start)/1000.0;
			System.out.println("BB object created in: "+   gmTime + " seconds.");
			
			// These settings must be made before any search call, since both searches below read
			// them from the object.
			bbdfs._pruneOneActionControllers = true;
			bbdfs._pruning = SearchPruningType.stringSameColour;
			bbdfs._detectJointEdges = true;
			// Inverted flag: without --novi-prune-lb the bound is told to use lower-bound pruning
			// in value iteration.
			bbdfs._bound.setViPruneLB(  ! _noViPruneLB );
			bbdfs._vi_early_stop = ! _noViEarlyStop;
			bbdfs._maxNumEdges = Common_OptGr._maxNumEdges; 
			bbdfs._valRankType = Common_OptGr._valRankType;
			
			CHeurSearchStats stats = new CHeurSearchStats();
			CHeurSearchStats tmpStats = null;
			
			// randomInit picks one action per node, giving a full controller that either search
			// call can start from.
			FSController random = new FSController(Common_OptGr._nodes, pomdp._numObs);
			random.randomInit(pomdp._numA);
			FSController controller = null;
			
			// compute the initial value for the controller to be improved
			double initTime = 0.0;
			// With _initGamma at -1.0 this block is skipped, initTime stays 0.0 and the random
			// controller is the starting point.
			if ( _initGamma != -1.0)
			{
				double oldGamma = bbdfs._pomdp._gamma;
				// The discount is changed on the search object's own POMDP and put back after the
				// initial search, so the main search runs with the original value.
				bbdfs._pomdp._gamma = _initGamma;
				tmpStats = new CHeurSearchStats();
				if (_searchType.compareToIgnoreCase("actionsfirst") == 0) {
					random = bbdfs.search(random, 1, tmpStats);
				}
				else {
					if (_searchType.compareToIgnoreCase("interleaved") == 0) {
						random = bbdfs.searchInterleaveActEdg(random, 1, tmpStats);
					}
					else {
						throw new Exception("unrecognised value " + _searchType + " of search-type");
					}
				}
				
				System.out.println("Num Heuristic Evaluations for initial controller: "+ tmpStats._nHeurEvalsOfStates);

				// Measured from the program start, so it also includes load and construction time,
				// not only the initial search.
				initTime = ((System.currentTimeMillis() - start)/1000.0);
				
				System.out.println("Init time: "+ initTime + " seconds.");
				bbdfs._pomdp._gamma = oldGamma;
			}
			// Writes whichever controller the main search will start from: the random one or the
			// result of the initial search.
			random.print_dot(Common_OptGr._resultsPrefix + "bbdfs_initial",pomdp._observationToName,pomdp._actionToName);
			
			// Restores the user's precision, set to 3 above, before the main search.
			FSCParams.setSigDigits(Common_OptGr._significantDigits);
			controller = null;
			// Same dispatch as the initial search; when no initial search ran, an unknown search
			// type is only found here, after the initial dot file is written.
			if (_searchType.compareToIgnoreCase("actionsfirst") == 0) {
				controller = bbdfs.search(random, 1, stats);
			}
			else {
				if (_searchType.compareToIgnoreCase("interleaved") == 0) {
					controller = bbdfs.searchInterleaveActEdg(random, 1, stats);
				}
				else {
					throw new Exception("unrecognised value " + _searchType + " of search-type");
				}
			}
			
			long end = System.currentTimeMillis();

			// Written before controllerCheck so both the dot file and the raw text file exist for
			// the same controller.
			controller.print_dot(Common_OptGr._resultsPrefix + "bbdfs_controller",pomdp._observationToName,pomdp._actionToName);
			controllerCheck(controller);
			
			System.out.println("Total time: "+ (end-start)/1000.0 + " seconds.");
			System.out.println("Num Heuristic Evaluations: "+ stats._nHeurEvalsOfStates);
			System.out.println("Num Solutions Improved: "+ stats._nImproved);
			System.out.println("Num of All States without any symmetry reduction: "+ stats._nStates.toString());
			
			// Two decimal places at most, used only for the two GapMin bound columns.
			DecimalFormat df = new DecimalFormat("#.##");
			
			// Header of the results table; each value below is printed with a leading ampersand to
			// match these columns, and the row ends with a double backslash.
			System.out.println("pomdp & nodes & edges & LB & gm-t & init-t & time & evals & impr & discount & lb-init & size & gm-lb & gm-ub & bels(lb) & bels(ub) & alphas(lb)\\\\");
			// The row starts with the POMDP file name without its directory or extension, followed
			// by the experiment id in brackets when one is set.
			String data = CCommon.stripExtension(new File(Common_OptGr._pomdp).getName());
			System.out.print(data);
			if (Common_OptGr._expID.length() > 0) System.out.print("(" + Common_OptGr._expID + ")");
			// The nodes column shows the node count, then in brackets the second element of the
			// Pair returned by canPartialBeFullySpecified.
			System.out.print("\t&" + controller.getNumNodes() + "(" + controller.canPartialBeFullySpecified().second + ")");
			System.out.print("\t&" + Common_OptGr._maxNumEdges);
			System.out.print("\t&" + bbdfs._lb);
			System.out.print("\t&" + gmTime);
			System.out.print("\t&" + initTime);
			System.out.print("\t&" + (end-start)/1000.0);
			System.out.print("\t&" + stats._nHeurEvalsOfStates);
			System.out.print("\t&" + stats._nImproved);
			System.out.print("\t&" + pomdp._gamma);
			// Shows the value given with --lb-init, or "-" when none was given.
			if (FSCParams._LBInit) {
				System.out.print("\t&" + FSCParams._LBInitVal);
			}
			else {
				System.out.print("\t&-");
			}
			// This column uses a space instead of a tab before the ampersand and packs the state,
			// action and observation counts into one cell.
			System.out.print(" &(S=" + pomdp._numS + ", A=" + pomdp._numA + ", O=" + pomdp._numObs + ")");
			System.out.print("\t&" + df.format(LastGMResult._lb));
			System.out.print("\t&" + df.format(LastGMResult._ub));
			System.out.print("\t&" + LastGMResult._numBeliefsLB);
			System.out.print("\t&" + LastGMResult._numBeliefsUB);
			System.out.print("\t&" + LastGMResult._numAlphaVec);
			System.out.println("\\\\");
		}
		
		/**
		 * Same steps and results row as run, but with the Meuleau99 search object, no initial
		 * search and actions-only pruning. initTime stays 0.0 in the row. main resets _initGamma
		 * to -1.0 before calling this, so the discount check here does not throw on that path.
		 */
		public static void runMeuleau99() throws Exception {
			long start = System.currentTimeMillis();
			System.out.println("\nStarted...\n");
			POMDPFlatMTJ pomdp = loadCassandraPOMDP(Common_OptGr._pomdp);
			if (pomdp._numS <= 10) {
				System.out.println(pomdp.toString());
			}
			else {
				System.out.println(pomdp.toStr());
			}
			
			if ( (pomdp._gamma == -1.0) || (pomdp._gamma == 1.0) ) {
				System.out.println("gamma was not set in this POMDP or was set to 1.0, using 0.999 by default\n");
				pomdp._gamma = 0.999;
			}
			
			if ( (_initGamma != -1.0) && (pomdp._gamma < _initGamma)) { 
				throw new Exception("gamma for initialisation should be lower than gamma in the POMDP");
			}
			
			// Built with the bound main forces to qmdp on this path.
			SearchStartFixedMTJMeuleau99 bbdfs = new SearchStartFixedMTJMeuleau99(Common_OptGr._gammaRatio, pomdp, Common_OptGr._nodes, Common_OptGr._bound);
			
			double  gmTime =(System.currentTimeMillis()-start)/1000.0;
			System.out.println("BB object created in: "+   gmTime + " seconds.");
			
			// Only pruning, the two value-iteration flags and the edge limit are set here; the
			// one-action-controller pruning, joint-edge detection and rank type used by run are
			// left at their defaults.
			bbdfs._pruning = SearchPruningType.actionsOnly;
			bbdfs._bound.setViPruneLB(  ! _noViPruneLB );
			bbdfs._vi_early_stop = ! _noViEarlyStop;
			bbdfs._maxNumEdges = Common_OptGr._maxNumEdges; 
			
			CHeurSearchStats stats = new CHeurSearchStats();
			
			FSController random = new FSController(Common_OptGr._nodes, pomdp._numObs);
			random.randomInit(pomdp._numA);
			FSController controller = null;
			
			double initTime = 0.0;
			// Written before the search so the random starting controller is kept next to the
			// final one.
			random.print_dot(Common_OptGr._resultsPrefix + "bbdfs_initial",pomdp._observationToName,pomdp._actionToName);
			
			FSCParams.setSigDigits(Common_OptGr._significantDigits);
			controller = null;
			// Always calls search, the actions-first entry point, whatever --search-type was
			// given.
			controller = bbdfs.search(random, 1, stats);
			
			long end = System.currentTimeMillis();

			controller.print_dot(Common_OptGr._resultsPrefix + "bbdfs_controller",pomdp._observationToName,pomdp._actionToName);
			controllerCheck(controller);
			
			System.out.println("Total time: "+ (end-start)/1000.0 + " seconds.");
			System.out.println("Num Heuristic Evaluations: "+ stats._nHeurEvalsOfStates);
			System.out.println("Num Solutions Improved: "+ stats._nImproved);
			System.out.println("Num of All States without any symmetry reduction: "+ stats._nStates.toString());
			
			DecimalFormat df = new DecimalFormat("#.##");
			
			System.out.println("pomdp & nodes & edges & LB & gm-t & init-t & time & evals & impr & discount & lb-init & size & gm-lb & gm-ub & bels(lb) & bels(ub) & alphas(lb)\\\\");
			String data = CCommon.stripExtension(new File(Common_OptGr._pomdp).getName());
			System.out.print(data);
			if (Common_OptGr._expID.length() > 0) System.out.print("(" + Common_OptGr._expID + ")");
			System.out.print("\t&" + controller.getNumNodes() + "(" + controller.canPartialBeFullySpecified().second + ")");
			System.out.print("\t&" + Common_OptGr._maxNumEdges);
			System.out.print("\t&" + bbdfs._lb);
			System.out.print("\t&" + gmTime);
			System.out.print("\t&" + initTime);
			System.out.print("\t&" + (end-start)/1000.0);
			System.out.print("\t&" + stats._nHeurEvalsOfStates);
			System.out.print("\t&" + stats._nImproved);
			System.out.print("\t&" + pomdp._gamma);
			if (FSCParams._LBInit) {
				System.out.print("\t&" + FSCParams._LBInitVal);
			}
			else {
				System.out.print("\t&-");
			}
			System.out.print(" &(S=" + pomdp._numS + ", A=" + pomdp._numA + ", O=" + pomdp._numObs + ")");
			System.out.print("\t&" + df.format(LastGMResult._lb));
			System.out.print("\t&" + df.format(LastGMResult._ub));
			System.out.print("\t&" + LastGMResult._numBeliefsLB);
			System.out.print("\t&" + LastGMResult._numBeliefsUB);
			System.out.print("\t&" + LastGMResult._numAlphaVec);
			System.out.println("\\\\");
		}
	}

	/**
	 * Defines no options of its own; its run reads the start-fixed group's fields for the
	 * discount, search type, augmentation and pruning flags.
	 */
	static class SearchStartFixedLbViMTJ_OptGr {
		
		public static OptionGroup getOptions() {
			OptionGroup group = new OptionGroup();
			return group;
		}
		
		public static void loadOptions(CommandLine line) {
		}
		
		public static List<Pair<String,String>> exampleCalls() {
			List<Pair<String,String>> res = new ArrayList<Pair<String,String>>();
			Pair<String,String> tmp = new Pair<String,String>(null, null);
			
			tmp.first = "SearchStartFixedLbViMTJ: tiger.95";
			tmp.second = "--alg-class SearchStartFixedLbViMTJ --nodes 5 --pomdp data/tiger.95.POMDP --gamma-init 0.01 --outpath /tmp/tiger.95";
			res.add(tmp);
			
			tmp = new Pair<String,String>(null, null);
			tmp.first = "SearchStartFixedLbViMTJ: tiger.95 augmented";
			tmp.second = "--alg-class SearchStartFixedLbViMTJ --nodes 5 --pomdp data/tiger.95.POMDP --gamma-init 0.01" +
					" --outpath /tmp/tiger.95 --use-augmented";
			res.add(tmp);
			
			return res;
		}

		/**
		 * Same sequence as SearchStartFixedMTJ_OptGr.run but with the LbVi search classes. It uses
		 * six significant digits until the main search and leaves the early-stop flag at the
		 * search object's default.
		 */
		public static void run() throws Exception {
			// Checked before any loading, so a call with --lb-init fails at once without reading
			// the POMDP.
			if ( FSCParams._LBInit ) { 
				throw new Exception("LbVi search cannot use user specified lower bounds; use a different algorithm or remove --lb-init");
			}

			long start = System.currentTimeMillis();
			System.out.println("\nStarted...\n");
			POMDPFlatMTJ pomdp = loadCassandraPOMDP(Common_OptGr._pomdp);
			if (pomdp._numS <= 10) {
				System.out.println(pomdp.toString());
			}
			else {
				System.out.println(pomdp.toStr());
			}
			
			if ( (pomdp._gamma == -1.0) || (pomdp._gamma == 1.0) ) {
				System.out.println("gamma was not set in this POMDP or was set to 1.0, using 0.999 by default\n");
				pomdp._gamma = 0.999;
			}
			
			if ( (SearchStartFixedMTJ_OptGr._initGamma != -1.0) && 
					(pomdp._gamma < SearchStartFixedMTJ_OptGr._initGamma)) { 
				throw new Exception("gamma for initialisation should be lower than gamma in the POMDP");
			}
			
			// Six digits here against three in the other start-fixed run; the user's precision
			// only takes over before the main search.
			FSCParams.setSigDigits(6);
			SearchStartFixedLbViMTJ bbdfs = null;
			
			// SearchStartFixedLbViAugMTJ is assigned to a SearchStartFixedLbViMTJ variable, so the
			// setup below covers both.
			if ( ! SearchStartFixedMTJ_OptGr._useAug ) {
				bbdfs = new SearchStartFixedLbViMTJ(Common_OptGr._gammaRatio, pomdp, Common_OptGr._nodes, Common_OptGr._bound);
			}
			else {
				bbdfs = new SearchStartFixedLbViAugMTJ(Common_OptGr._gammaRatio, pomdp, Common_OptGr._nodes, Common_OptGr._bound);
			}
			
			double  gmTime =(System.currentTimeMillis()-start)/1000.0;
			System.out.println("BB object created in: "+   gmTime + " seconds.");
			
			bbdfs._pruneOneActionControllers = true;
			bbdfs._pruning = SearchPruningType.stringSameColour;
			bbdfs._detectJointEdges = true;
			bbdfs._bound.setViPruneLB(  ! SearchStartFixedMTJ_OptGr._noViPruneLB );
			bbdfs._maxNumEdges = Common_OptGr._maxNumEdges; 
			bbdfs._valRankType = Common_OptGr._valRankType;
			
			CHeurSearchStats stats = new CHeurSearchStats();
			CHeurSearchStats tmpStats = null;
			
			FSController random = new FSController(Common_OptGr._nodes, pomdp._numObs);
			random.randomInit(pomdp._numA);
			FSController controller = null;
			
			// compute the initial value for the controller to be improved
			double initTime = 0.0;
			// Same temporary-discount initial search as in the other start-fixed run, restoring
			// the model's discount afterwards.
			if ( SearchStartFixedMTJ_OptGr._initGamma != -1.0)
			{
				double oldGamma = bbdfs._pomdp._gamma;
				bbdfs._pomdp._gamma = SearchStartFixedMTJ_OptGr._initGamma;
				tmpStats = new CHeurSearchStats();
				if (SearchStartFixedMTJ_OptGr._searchType.compareToIgnoreCase("actionsfirst") == 0) {
					random = bbdfs.search(random, 1, tmpStats);
				}
				else {
					if (SearchStartFixedMTJ_OptGr._searchType.compareToIgnoreCase("interleaved") == 0) {
						random = bbdfs.searchInterleaveActEdg(random, 1, tmpStats);
					}
					else {
						throw new Exception("unrecognised value " + SearchStartFixedMTJ_OptGr._searchType + " of search-type");
					}
				}
				
				System.out.println("Num Heuristic Evaluations for initial controller: "+ tmpStats._nHeurEvalsOfStates);

				initTime = ((System.currentTimeMillis() - start)/1000.0);
				
				System.out.println("Init time: "+ initTime + " seconds.");
				bbdfs._pomdp._gamma = oldGamma;
			}
			// Written before the main search, so a later failure on the search type still leaves
			// this file behind.
			random.print_dot(Common_OptGr._resultsPrefix + "bbdfs_initial",pomdp._observationToName,pomdp._actionToName);

			FSCParams.setSigDigits(Common_OptGr._significantDigits);
			controller = null;
			if (SearchStartFixedMTJ_OptGr._searchType.compareToIgnoreCase("actionsfirst") == 0) {
				controller = bbdfs.search(random, 1, stats);
			}
			else {
				if (SearchStartFixedMTJ_OptGr._searchType.compareToIgnoreCase("interleaved") == 0) {
					controller = bbdfs.searchInterleaveActEdg(random, 1, stats);
				}
				else {
					throw new Exception("unrecognised value " + SearchStartFixedMTJ_OptGr._searchType + " of search-type");
				}
			}
			
			long end = System.currentTimeMillis();

			controller.print_dot(Common_OptGr._resultsPrefix + "bbdfs_controller",pomdp._observationToName,pomdp._actionToName);
			controllerCheck(controller);
			
			System.out.println("Total time: "+ (end-start)/1000.0 + " seconds.");
			System.out.println("Num Heuristic Evaluations: "+ stats._nHeurEvalsOfStates);
			System.out.println("Num Solutions Improved: "+ stats._nImproved);
			System.out.println("Num of All States without any symmetry reduction: "+ stats._nStates.toString());
			
			DecimalFormat df = new DecimalFormat("#.##");
			
			System.out.println("pomdp & nodes & edges & LB & gm-t & init-t & time & evals & impr & discount & lb-init & size & gm-lb & gm-ub & bels(lb) & bels(ub) & alphas(lb)\\\\");
			String data = CCommon.stripExtension(new File(Common_OptGr._pomdp).getName());
			System.out.print(data);
			if (Common_OptGr._expID.length() > 0) System.out.print("(" + Common_OptGr._expID + ")");
			System.out.print("\t&" + controller.getNumNodes() + "(" + controller.canPartialBeFullySpecified().second + ")");
			System.out.print("\t&" + Common_OptGr._maxNumEdges);
			System.out.print("\t&" + bbdfs._lb);
			System.out.print("\t&" + gmTime);
			System.out.print("\t&" + initTime);
			System.out.print("\t&" + (end-start)/1000.0);
			System.out.print("\t&" + stats._nHeurEvalsOfStates);
			System.out.print("\t&" + stats._nImproved);
			System.out.print("\t&" + pomdp._gamma);
			if (FSCParams._LBInit) {
				System.out.print("\t&" + FSCParams._LBInitVal);
			}
			else {
				System.out.print("\t&-");
			}
			System.out.print(" &(S=" + pomdp._numS + ", A=" + pomdp._numA + ", O=" + pomdp._numObs + ")");
			System.out.print("\t&" + df.format(LastGMResult._lb));
			System.out.print("\t&" + df.format(LastGMResult._ub));
			System.out.print("\t&" + LastGMResult._numBeliefsLB);
			System.out.print("\t&" + LastGMResult._numBeliefsUB);
			System.out.print("\t&" + LastGMResult._numAlphaVec);
			System.out.println("\\\\");
		}
	}
	
	
	
	/**
	 * Picks the loader from the path suffix: ".jPOMDP" files are read with Java deserialisation
	 * and cast to POMDPFlatMTJ, and any other path goes to the POMDPFlatMTJ constructor with 0 as
	 * the second argument.
	 */
	private static POMDPFlatMTJ loadCassandraPOMDP(String pomdpPath) throws Exception {
		if ( pomdpPath.endsWith(".jPOMDP") )
		{
			ObjectInputStream objectIn = new ObjectInputStream(new FileInputStream(pomdpPath));
			// A file holding another class fails at the cast with ClassCastException rather than
			// at readObject.
			Object obj = objectIn.readObject();
			objectIn.close();
			System.out.println("serialized POMDP loaded successfully");
			return (POMDPFlatMTJ) obj;
		}
		else {
			return new POMDPFlatMTJ(pomdpPath,0);
		}
	}

	/**
	 * Records the exact argument list and the final values of every setting that the run methods
	 * read, so a results directory can be traced back to its call. main calls it after the
	 * Meuleau99 reset, so the file shows the values actually used.
	 */
	public static void saveAllParams(String outfile, String[] args) throws Exception
	{
		FileWriter fw = new FileWriter(outfile);
        BufferedWriter bw = new BufferedWriter(fw);
        PrintWriter fileOut = new PrintWriter(bw);
        
        // how the application was called
        for (String s : args) {
        	// Arguments are joined with single spaces, so ones that held spaces can't be told
        	// apart in the file.
        	fileOut.print(s + " ");
        }
        // println of a newline leaves a blank line between the argument list and the parameter
        // dumps.
        fileOut.println("\n");
        
		jPOMDPRuntimeConfig.printParams(fileOut);
		FSCParams.printParams(fileOut);

		fileOut.println("Other params:");
		fileOut.println("_alg_class = " + Common_OptGr._alg_class);
		fileOut.println("_nodes = " + Common_OptGr._nodes);
		fileOut.println("_pomdp = " + Common_OptGr._pomdp);
		fileOut.println("_bound = " + Common_OptGr._bound);
		fileOut.println("_expID = " + Common_OptGr._expID );
		fileOut.println("_resultsPrefix = " + Common_OptGr._resultsPrefix);
		fileOut.println("_maxNumEdges = " + Common_OptGr._maxNumEdges);
		fileOut.println("_valRankType = " + Common_OptGr._valRankType);
		fileOut.println("_initGamma = " + SearchStartFixedMTJ_OptGr._initGamma);
		fileOut.println("_searchType = " + SearchStartFixedMTJ_OptGr._searchType);
		fileOut.println("_useAug = " + SearchStartFixedMTJ_OptGr._useAug);
		fileOut.println("_noViEarlyStop = " + SearchStartFixedMTJ_OptGr._noViEarlyStop);
		fileOut.println("_noViPruneLB = " + SearchStartFixedMTJ_OptGr._noViPruneLB);
		
		// Written as fixed text; no setting is read for these two lines.
		fileOut.println("MTJRuntimeConfig.MTJDEBUG = false");
		fileOut.println("MTJRuntimeConfig.MTJSLOWDEBUG = false");
		
		fileOut.close();
	}
	
	/**
	 * Prints the usage text for all registered options, then the example calls of every group,
	 * then two fixed trailer sections.
	 */
	public static void printHelp( Options options ) {
		HelpFormatter formatter = new HelpFormatter();
		
		// 120 is the line width used to wrap the option descriptions.
		formatter.printHelp( 120, "java brivotia.apps.FSCSolver <OPTIONS>", "OPTIONS:", options, "" );
		
		System.out.println("\nEXAMPLE CALLS:\n");
		
		List<Pair<String,String>> example_calls = new ArrayList<Pair<String,String>>();
		List<Pair<String,String>> tmp;
		
		tmp = Common_OptGr.exampleCalls();
		if ( tmp != null) 
		{
			example_calls.addAll(tmp);
		}

		// This group returns null, so the null check above and below keeps addAll from throwing.
		tmp = SearchSnfMTJ_OptGr.exampleCalls();
		if ( tmp != null) 
		{
			example_calls.addAll(tmp);
		}

		tmp = SearchStartFixedMTJ_OptGr.exampleCalls();
		if ( tmp != null) 
		{
			example_calls.addAll(tmp);
		}
		
		tmp = SearchStartFixedLbViMTJ_OptGr.exampleCalls();
		if ( tmp != null) 
		{
			example_calls.addAll(tmp);
		}
		
		// Each example prints its title and then a full java command line with the arguments
		// appended.
		for( Pair<String,String> s : example_calls ) {
			System.out.println(s.first);
			System.out.println("\tjava brivotia.apps.FSCSolver " + s.second + "\n");
		}
				
		System.out.println("BUGS:\n\tNo bugs\n");
		System.out.println("AUTHOR:\n\tAlex Smith (asmith@mail.example)\n");
	}
	
	/**
	 * Saves the controller under the results prefix plus "_raw_controller.txt" and then runs both
	 * the non-incremental and the incremental redundant-node check, printing the outcome of each;
	 * neither result stops the run.
	 */
	public static void controllerCheck(FSController controller) throws Exception {

		controller.saveController(Common_OptGr._resultsPrefix+"_raw_controller.txt");
		if (controller.RepeatedTreesPartialNonIncremental()) {
			System.out.println("The final controller *** HAS *** redundant nodes - non-incremental check");
		}
		else {
			System.out.println("The final controller does not have redundant nodes - non-incremental check");
		}

		if (controller.RepeatedTreesPartialIncremental()) {
			System.out.println("The final controller *** HAS *** redundant nodes - incremental check");
		}
		else {
			System.out.println("The final controller does not have redundant nodes - incremental check");
		}
	}
	

	/**
	 * Order matters: parse, load every group, handle help, redirect output, handle test mode,
	 * apply the Meuleau99 reset, save parameters, then dispatch. Each branch that runs an
	 * algorithm ends with System.exit(0), and an unknown algorithm class throws.
	 */
	public static void main(String[] args) throws Exception {
		CCommon.sys_info();

		CommandLineParser parser = new PosixParser();
		Options options = new Options();
		
		options.addOptionGroup( Common_OptGr.getOptions() );
		options.addOptionGroup( SearchSnfMTJ_OptGr.getOptions() );
		options.addOptionGroup( SearchStartFixedMTJ_OptGr.getOptions() );
		options.addOptionGroup( SearchStartFixedLbViMTJ_OptGr.getOptions() );
		
		// All four groups must be registered before parsing, since an option missing from Options
		// makes the parser fail.
		CommandLine line = parser.parse( options, args );
		
		// Every group loads from the same parsed line; Common_OptGr goes first because it builds
		// the results prefix and validates the shared values.
		Common_OptGr.loadOptions(line);
		SearchSnfMTJ_OptGr.loadOptions(line);
		SearchStartFixedMTJ_OptGr.loadOptions(line);
		SearchStartFixedLbViMTJ_OptGr.loadOptions(line);
		
		// Help is handled before output is redirected, so asking for help creates no files under
		// the results prefix.
		if ( Common_OptGr._help ) {
			printHelp( options );
			System.exit(0);
		}

		// From here on, all console output is also copied to files named from the results prefix,
		// so the prefix must be final before this point.
		System.setOut(new TeePrintStream(System.out, Common_OptGr._resultsPrefix + "_stdout.txt", true));
		System.setErr(new TeePrintStream(System.err, Common_OptGr._resultsPrefix + "_stderr.txt", true));
		
		// Test mode exits before the Meuleau99 reset, the parameter file and the algorithm
		// dispatch, so none of those apply to it.
		if ( Common_OptGr._test != null )
		{
			test_compare(line);
			System.exit(0);
		}

		// The reset comes after loadOptions, so the results prefix already built there keeps any
		// "o" edge-limit suffix even though the edge limit is set to 0 here.
		if ( Common_OptGr._Meuleau99 ) {
			// reset the algorithm to Meuleau's algorithm.

			System.out.println("Executing Meauleau's original algorithm." 
					+ " All algorithm specific parameters will be reset as required by this algorithm.");
			
			Common_OptGr._alg_class = "SearchStartFixedMTJ";
			Common_OptGr._bound = FSCHeuristicType.qmdp;
			Common_OptGr._maxNumEdges = 0;
			// Only this field is reset; jPOMDPRuntimeConfig keeps the digit count copied from the
			// command line.
			Common_OptGr._significantDigits = 3;
			
			SearchStartFixedMTJ_OptGr._initGamma = -1.0;
			SearchStartFixedMTJ_OptGr._searchType = "actionsfirst";
			SearchStartFixedMTJ_OptGr._useAug = false;
		}
		
		// Called after the Meuleau99 reset so the saved values are the ones the run will use.
		saveAllParams(Common_OptGr._resultsPrefix+"_all_params.txt", args);
		// Static field of the search class; it is set before any search object is created, and
		// unlike the other files no underscore separates it from the prefix.
		SearchStartFixedMTJ._depthLogFile = Common_OptGr._resultsPrefix+"depthlog.txt";
		
		// On the Meuleau99 path --alg-class is ignored and runMeuleau99 is always used.
		if ( ! Common_OptGr._Meuleau99 )
		{
			if ( Common_OptGr._alg_class.compareToIgnoreCase("SearchSnfMTJ") == 0 ) {
				SearchSnfMTJ_OptGr.run();
				System.exit(0);
			}
			
			if ( Common_OptGr._alg_class.compareToIgnoreCase("SearchStartFixedMTJ") == 0 ) {
				SearchStartFixedMTJ_OptGr.run();
				System.exit(0);
			}
			
			if ( Common_OptGr._alg_class.compareToIgnoreCase("SearchStartFixedLbViMTJ") == 0 ) {
				SearchStartFixedLbViMTJ_OptGr.run();
				System.exit(0);
			}
			
			// Reached only when no class name matched, because each match above exits the JVM.
			throw new Exception("unrecognised class " + Common_OptGr._alg_class + " in --alg-class; check your" 
					+ " command line options");
		}
		else {
			SearchStartFixedMTJ_OptGr.runMeuleau99();
			System.exit(0);
		}
		
		printHelp( options );
	}

	/**
	 * Runs the same starting controller through a SearchSnfMTJ search twice, once with the qmdp
	 * bound and once with fib, and prints time and counts for each. It reads --pomdp, --nodes and
	 * --init straight from the command line rather than from the loaded option fields.
	 */
	public static void test_compare(CommandLine cmd_line ) throws Exception
	{
		String pomdp_path = null;
		if ( ! cmd_line.hasOption( "pomdp" ) ) {
			throw new Exception("POMDP path required!");
		}
		else {
			pomdp_path = cmd_line.getOptionValue( "pomdp" );
		}
		
		// first compute QMDP bound
		
		long readstart = System.currentTimeMillis();
		// Always parses the text format with the constructor; the ".jPOMDP" branch of
		// loadCassandraPOMDP is not used here.
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ(pomdp_path,0);
		long readend = System.currentTimeMillis();
		System.out.println("Reading in the POMDP took: "+ (readend-readstart)/1000.0 + " seconds.");
		
		// Defaults to 3 nodes here, unlike the 5 of Common_OptGr._nodes.
		int numNodes = 3;
		if ( cmd_line.hasOption( "nodes" ) ) {
			numNodes = Integer.parseInt( cmd_line.getOptionValue( "nodes" ) );
		}
		System.out.println("Number of nodes in the controller: " + numNodes);
		
		// Example: with discount 0.95, epsilon = 1e-06 * 0.05 / 1.9, about 2.63e-08.
		double epsilon = 1e-06 * (1.0 - pomdp._gamma) / (2 * pomdp._gamma);
		System.out.println("Precision epsilon: " + epsilon );

		FSController initFullController = new FSController(numNodes,pomdp._numObs);
		initFullController.randomInit(pomdp._numA);
		if ( cmd_line.hasOption( "init" ) ) {
			// Values are compared case-sensitively here, so "Greedy" is rejected as unknown.
			if (cmd_line.getOptionValue( "init" ).compareTo("random") != 0) {
				if (cmd_line.getOptionValue( "init" ).compareTo("greedy") == 0) {
					FSCBoundQMDPMTJ tmp = new FSCBoundQMDPMTJ(pomdp, numNodes);
					// The greedy option replaces the random controller with a new one built from
					// the QMDP bound.
					initFullController = tmp.greedyController(numNodes, epsilon);
				}
				else {
					if (cmd_line.getOptionValue( "init" ).compareTo("gls") == 0) {
						FSCBoundQMDPMTJ tmp = new FSCBoundQMDPMTJ(pomdp, numNodes);
						// The gls option changes the random controller in place and writes it to a
						// dot file before the comparison starts.
						tmp.glsController(initFullController, epsilon, 0);
						initFullController.print_dot(Common_OptGr._resultsPrefix+"_initGLS.dot", pomdp._observationToName, pomdp._actionToName);
					}
					else
						throw new Exception("ERROR: unknown initialisation " + cmd_line.getOptionValue( "init" ));
				}
			}
		}
		
		System.out.println("\nEvaluation of the QMDP bound ->\n");
		// Gamma ratio -1.0 is passed directly, so --gamma-ratio has no effect in test mode.
		SearchSnfMTJ bbdfs = new SearchSnfMTJ(-1.0, pomdp,numNodes, FSCHeuristicType.qmdp); 
		CHeurSearchStats stats = new CHeurSearchStats();
		long start = System.currentTimeMillis();
		// Each search gets its own copy so both bounds start from the same controller.
		FSController controller = bbdfs.search(initFullController.copy(), 1, stats);
		controller.print_dot(Common_OptGr._resultsPrefix+"_QMDP.dot", pomdp._observationToName, pomdp._actionToName);
		long end = System.currentTimeMillis();
		System.out.println("Total time: " + (end-start)/1000.0 + " seconds.");
		System.out.println("Num Heuristic Evaluations: "+ stats._nHeurEvalsOfStates);
		System.out.println("Num Solutions Improved: "+ stats._nImproved);
		System.out.println("Num of All States without any symmetry reduction: "+ stats._nStates.toString());

		System.out.println("\nEvaluation of the FIB bound ->\n");
		// A new search object and a fresh stats object keep the fib counts separate from the qmdp
		// run; the printed time covers the search and the dot-file write.
		bbdfs = new SearchSnfMTJ(-1.0, pomdp,numNodes, FSCHeuristicType.fib); 
		stats = new CHeurSearchStats();
		start = System.currentTimeMillis();
		controller = bbdfs.search(initFullController.copy(), 1, stats);
		controller.print_dot(Common_OptGr._resultsPrefix+"_FIB.dot", pomdp._observationToName, pomdp._actionToName);
		end = System.currentTimeMillis();
		System.out.println("Total time: " + (end-start)/1000.0 + " seconds.");
		System.out.println("Num Heuristic Evaluations: "+ stats._nHeurEvalsOfStates);
		System.out.println("Num Solutions Improved: "+ stats._nImproved);
		System.out.println("Num of All States without any symmetry reduction: "+ stats._nStates.toString());
	}
	
}
