package brivotia.solve.fsc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;

import fenrotro.CCommon;
import fenrotro.CHeurSearchStats;
import fenrotro.Pair;

import brivotia.apps.FSCSolver;
import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.LastGMResult;
import brivotia.solve.bounds.LBData;
import brivotia.solve.bounds.UBData;

public class SearchLog {
	/**
	 * For showing the progress of the algorithm.
	 */
	protected PrintWriter _progressOut;
	
	/**
	 * A file for copying the current best solution when a new improvement is obtained.
	 */
	protected String _lastImprFile;  
	
	protected String _id; // Logging stuff
	protected String _gnuplotData; // Filename for the data to be gnuplotted
	protected double _initLb;
	protected long _startTime;
				
	/**
	 * Creates or truncates the progress .dat file and writes the .plt script. _id and _gnuplotData
	 * must be set before saveGnuplot, because the script embeds both.
	 */
	SearchLog(double initLb) throws Exception {

		String logStem = FSCSolver.Common_OptGr._resultsPrefix + "_progr";
		FileWriter fw = new FileWriter(logStem + ".dat");
		BufferedWriter bw = new BufferedWriter(fw);
		_progressOut = new PrintWriter(bw);
		_lastImprFile = logStem + "_CurrentLB.txt";
		
		_id = CCommon.stripExtension(new File(FSCSolver.Common_OptGr._pomdp).getName());
		if (FSCSolver.Common_OptGr._expID.length()>0)
			_id += "(" + FSCSolver.Common_OptGr._expID + ")";
		_initLb = initLb;
		
		_gnuplotData = new File(logStem + ".dat").getName();
		saveGnuplot(logStem);
				
		_startTime = System.currentTimeMillis();
	}
	
	/**
	 * Each time there is an improvement, we log it, and update the relevant data.
	 * @param newLb
	 * @param gmPolicy
	 * @param stats
	 * @param pomdp
	 * @param controller
	 * @throws Exception
	 */
	public void logImprovement(double newLb, Pair<LBData, UBData> gmPolicy, CHeurSearchStats stats, POMDPFlatMTJ pomdp, FSController controller) throws Exception {
		long current = System.currentTimeMillis();
		// Milliseconds are turned into seconds. For example, 2500 ms gives 2.5.
		double time = ((double)(current - _startTime)) / 1000;
		DecimalFormat df= new DecimalFormat("#.##");
		
		// The row columns are time, new LB, GapMin LB, GapMin UB and initial LB, in the order the
		// gnuplot script reads as columns 1 to 5.
		_progressOut.print(time + " " + newLb + " ");
		if (gmPolicy!=null)
			_progressOut.print(df.format(gmPolicy.first._lb) + " " + df.format(gmPolicy.second._ub) + " ");
		else 
			_progressOut.print("NaN NaN ");
		_progressOut.println(_initLb);
		// Flushed on every row so progress can be read while the search runs.
		_progressOut.flush();
		
		/**
		 * Related to saving also in the 'nice' format
		 */
		FileWriter fw = new FileWriter(_lastImprFile);
		BufferedWriter bw = new BufferedWriter(fw);
		PrintWriter fileOut = new PrintWriter(bw);
		// A LaTeX-style table header. In Java source, "\\\\" prints as two backslashes, which ends
		// the row.
		fileOut.println("pomdp & nodes & edges & LB & gm-t & init-t & time & evals & impr & discount & lb-init & size & gm-lb & gm-ub & bels(lb) & bels(ub) & alphas(lb)\\\\");
		String data = CCommon.stripExtension(new File(FSCSolver.Common_OptGr._pomdp).getName());	
		fileOut.print(data);
		if (FSCSolver.Common_OptGr._expID.length()>0)
			fileOut.print("(" + FSCSolver.Common_OptGr._expID + ")");
		fileOut.print("\t&" + controller.getNumNodes() + "(" + (controller.canPartialBeFullySpecified()).second + ")");
		fileOut.print("\t&" + FSCSolver.Common_OptGr._maxNumEdges);
		
		fileOut.print("\t&" + newLb);
		fileOut.print("\t&???");
		fileOut.print("\t&???");
		
	    fileOut.print("\t&" + time);
	    fileOut.print("\t&" + stats._nHeurEvalsOfStates);
	    fileOut.print("\t&" + stats._nImproved);
	    fileOut.print("\t&" + pomdp._gamma);
	    if (FSCParams._LBInit)
	    	fileOut.print("\t&" + FSCParams._LBInitVal);
	    else
	    	fileOut.print("\t&-");
	    fileOut.print(" &(S=" + pomdp._numS + ", A=" + pomdp._numA + ", O=" + pomdp._numObs + ")");

	    // These values come from the static LastGMResult, whatever the most recent GapMin run left
	    // there.
	    fileOut.print("\t&" + df.format(LastGMResult._lb));
	    fileOut.print("\t&" + df.format(LastGMResult._ub));
	    fileOut.print("\t&" + LastGMResult._numBeliefsLB);
	    fileOut.print("\t&" + LastGMResult._numBeliefsUB);
	    fileOut.print("\t&" + LastGMResult._numAlphaVec);
	    
	    fileOut.println("\\\\");
	    
	    fileOut.close();
	}
	
	/**
	 * Creates the new gnuplot file
	 * @param gnuplotStem
	 * @throws Exception
	 */
	public void saveGnuplot(String gnuplotStem) throws Exception {
		FileWriter fw = new FileWriter(gnuplotStem + ".plt");
		BufferedWriter bw = new BufferedWriter(fw);
		PrintWriter fileOut = new PrintWriter(bw);
		/**
		 * Create gnuplot file for generating the convergence figures.
		 */
		fileOut.print("set terminal svg\n" + 
				"set output '" + (new File(gnuplotStem)).getName() + ".svg'\n" + 
				"set title \" " + _id + " \"\n" + 
				"set xlabel \"time [s]\"\n" +
				"set ylabel \"V(b0)\"\n" + 
				"set datafile missing \"NaN\"\n" + 
				"plot '" + _gnuplotData + "' using 1:2 with linespoints title \"Current LB\" , \\\n" + 
				"     '" + _gnuplotData + "' using 1:3 with linespoints title \"GapMin LB\" , \\\n" + 
				"     '" + _gnuplotData + "' using 1:4 with linespoints title \"GapMin UB\" , \\\n" + 
				"     '" + _gnuplotData + "' using 1:5 with linespoints title \"Initial LB\"\n");
		fileOut.close();
	}

}
