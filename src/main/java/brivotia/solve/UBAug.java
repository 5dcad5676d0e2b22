/*
 * Computes an upper bound on a POMDP's value by alternating a fast informed bound (FIB) over an
 * augmented model with a search for beliefs whose bound can still be tightened. solveUB seeds a
 * UBData store with the FIB Q rows as alpha vectors and the initial belief's bound. It then
 * repeats a cycle: suboptimalBeliefsWithPath adds beliefs with one-step lookahead values, the
 * POMDP is augmented with those beliefs as extra states and solved by FIB again, alpha vectors and
 * belief values are refreshed from its Q, and pruneBeliefsUB is called to drop dominated beliefs.
 * The cycle ends when the initial belief's bound moves by no more than _tolerance or the search
 * adds nothing.
 */
package brivotia.solve;

import gnu.trove.iterator.TObjectDoubleIterator;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;

import fenrotro.Pair;

import brivotia.common.AlphaVector;
import brivotia.common.POMDPFlatMTJ;
import brivotia.common.jPOMDPRuntimeConfig;
import brivotia.solve.bounds.FIBMTJ;
import brivotia.solve.bounds.UBData;
import brivotia.solve.bounds.UpperBound;

import no.uib.cipr.matrix.sparse.SparseVector;

public class UBAug extends GapMin {

	/**
	 * Lower value bound from pomdp.computeVmin; the search measures a child belief's gap as its
	 * upper bound minus this value.
	 */
	protected double _Vmin;

	public UBAug (POMDPFlatMTJ pomdp) throws Exception {
		super(pomdp);
		_Vmin = pomdp.computeVmin();
		// One tolerance serves three roles: FIB convergence, the search epsilon and the stopping
		// threshold on the initial belief's bound.
		_tolerance = 1e-3;
	}

	public UBData solveUB (int verbose) throws Exception {

		long start = System.currentTimeMillis();

		// vector set
		UBData ubData = new UBData();

		// solve FIB and add first alpha vector(s)
		FIBMTJ fib = new FIBMTJ();
		fib.solve(_pomdp, _tolerance, 0);
		for (double[] q : fib._Q)
			ubData._alphaVectorsSet.add(new AlphaVector(q));
		// compute UB(b_0)
		double ubCurrent = fib.getBound(_pomdp._initBelief);
		ubData._beliefsValuesMap.put(_pomdp._initBelief, ubCurrent);
		// The search and the augmented model read the UBData arrays, not the map and set, so each
		// array must be reloaded after its source changes; later steps reload only the array whose
		// source changed.
		ubData.reloadArrays();

		// logging
		logIteration(0, ubCurrent, ubData, System.currentTimeMillis() - start);

		// upper bound solving loop
		int iteration = 1, prevNumUBBeliefs = ubData._beliefs.length;
		double prevUB = Double.POSITIVE_INFINITY;
		// The first pass always runs; afterwards the loop continues while the initial bound moved
		// by more than _tolerance, e.g. 10.4200 to 10.4195 is a change of 0.0005 and stops it.
		while (iteration == 1 || Math.abs(ubCurrent - prevUB) > _tolerance) {

			prevUB = ubCurrent;

			// get new belief points
			suboptimalBeliefsWithPath(_pomdp._initBelief, ubData, _tolerance);
			// The count is compared with the count left after the previous pruning, so an equal
			// count means the search found no new belief and ends the loop.
			if (ubData._beliefs.length == prevNumUBBeliefs) {
				System.out.println ("It looks that the solution cannot be improved any further under the given precision of " + _tolerance);
				break;
			}
			if (verbose > 0) {
				System.out.println ("Current bounds data:");
				ubData.print();
			}

			// FIB for augmented pomdp
			_fib_pomdp = POMDPFlatMTJ.constructAugmentedPOMDP(_pomdp, ubData._beliefs, ubData._values, ubData._alphaVectors);
			fib.solve(_fib_pomdp, _tolerance, 0);
			ubData._alphaVectorsSet.clear();
			for (double[] q : fib._Q) {
				double[] newAlpha = new double[_pomdp._numS];
				// Only the first _numS entries form the alpha vector over the original states.
				System.arraycopy(q, 0, newAlpha, 0, _pomdp._numS);
				ubData._alphaVectorsSet.add(new AlphaVector(newAlpha));
			}
			ubData.reloadAlphaArray();

			// get UB with the new alpha vectors on the new belief points
			for (int belId = 0; belId < ubData._beliefs.length; belId++) {
				double maxV = Double.NEGATIVE_INFINITY;
				for (int a = 0; a < _pomdp._numA; a++) {
					// A belief's value is the entry for its augmented state, column _numS + belId,
					// maximised over actions; e.g. with 2 states, belief 0 reads column 2.
					double tmp = fib._Q[a][_pomdp._numS+belId];
					if (tmp > maxV)
						maxV = tmp;
				}
				ubData._beliefsValuesMap.put(ubData._beliefs[belId], maxV);
			}
			ubData.reloadValuesArray();

			double oldUb = ubCurrent;
			// The new bound is the value just written for the initial belief, so this needs the
			// initial belief to be among the stored beliefs.
			ubCurrent = ubData._beliefsValuesMap.get(_pomdp._initBelief);

			// delete dominated beliefs
			int numPruned = pruneBeliefsUB(ubData);
			prevNumUBBeliefs = ubData._beliefs.length;
			if (verbose > 0)
				System.out.println (numPruned + " beliefs pruned from the upper bound");

			// logging
			logIteration(iteration++, ubCurrent, ubData, System.currentTimeMillis() - start);

		}

		return ubData;
	}

	/**
	 * Best-first search from belief that collects in ubMap beliefs whose one-step lookahead lowers
	 * their bound by a discounted amount above epsilon, then copies them into ubData. Children are
	 * generated under the action Lookahead returns and are enqueued only while their discounted
	 * gap to _Vmin stays above epsilon.
	 */
	public void suboptimalBeliefs (SparseVector belief, UBData ubData, double epsilon) throws Exception {

		// Budget of new beliefs: 20% of the stored count but at least 20; e.g. 150 stored beliefs
		// give 30, and 50 give 20.
		int maxNewBeliefs = (int) Math.max(20, 0.20 * ubData._beliefs.length);

		// priority queue for beliefs
		PriorityQueue<PQEntry> pq = new PriorityQueue<>();
		// Beliefs already enqueued, so a belief reached along two branches is expanded once.
		Set<SparseVector> added2pq = new HashSet<>();
		// initialize pq
		PQEntry start = new PQEntry();
		start._belief = belief.copy();
		start._depth = 0;
		start._ub = UpperBound.getBound(belief, ubData._beliefs, ubData._values, ubData._alphaVectors).first;
		start._priority = -start._ub;
		start._prob = 1.0;
		pq.add(start);
		added2pq.add(start._belief);

		TObjectDoubleMap<SparseVector> ubMap = new TObjectDoubleHashMap<>();
		int numAdded = 0;

		// One buffer is reused for every child; queued entries take a copy because the next
		// observation overwrites it.
		SparseVector nextBelief = new SparseVector(_pomdp._numS);

		while (numAdded < maxNewBeliefs && !pq.isEmpty()) {

			PQEntry entry = pq.remove();

			// compute 1-step LC bounds
			Pair<Integer, Double> actionAndUB = Lookahead(entry._belief, ubData);
			double lookaheadUB = actionAndUB.second;

			// a) UB for the easy add to ubData
			if ( (entry._ub - lookaheadUB) / (1.0-_pomdp._gamma) * Math.pow(_pomdp._gamma, entry._depth) > epsilon ) {
				// Skips beliefs already stored, corner beliefs and ones picked earlier in this
				// search, so numAdded counts distinct new beliefs.
				if (!ubData._beliefsValuesMap.containsKey(entry._belief) &&
					!_corners.contains(entry._belief) &&
					!ubMap.containsKey(entry._belief))
				{
					ubMap.put(entry._belief, lookaheadUB);
					numAdded++;
				}
			}

			// b) add resulting beliefs to PQ
			int depth = entry._depth + 1;
			int ubAstar = actionAndUB.first;
			for (int o = 0; o < _pomdp._numObs; o++) {
				// Multiplying by the transition-observation matrix of the lookahead action gives
				// the unnormalised next belief; its sum is the probability of observation o.
				_pomdp._TO[ubAstar][o].transMult(entry._belief, nextBelief);
				double obsProb = nextBelief.sum();
				// Observations at or below the sparsity threshold are skipped, which also keeps
				// the division below away from zero.
				if (obsProb > jPOMDPRuntimeConfig._SPARSITYTHRESHOLD) {
					nextBelief.scale(1.0 / obsProb);
					if (!added2pq.contains(nextBelief)) {
						double ub = UpperBound.getBound(nextBelief, ubData._beliefs, ubData._values, ubData._alphaVectors).first;
						double gap = ub - _Vmin;
						// A child is dropped once gamma^depth times its gap to _Vmin over
						// (1-gamma) falls to epsilon or below, which cuts deep or nearly tight
						// branches.
						if (Math.pow(_pomdp._gamma, depth) * gap / (1.0 - _pomdp._gamma) > epsilon) {
							PQEntry tmp = new PQEntry();
							tmp._belief = nextBelief.copy();
							tmp._ub = ub;
							tmp._prob = entry._prob * obsProb;
							// Priority weighs the negated bound by reach probability and discount;
							// the root uses -ub alone.
							tmp._priority =  tmp._prob * (-ub) * Math.pow(_pomdp._gamma, depth);
							tmp._depth = depth;
							pq.add(tmp);
							added2pq.add(tmp._belief);
						}
					}
				}
			}

		}

		// add the selected beliefs and values to UBData object and refresh its arrays
		TObjectDoubleIterator<SparseVector> iter = ubMap.iterator();
		while (iter.hasNext()) {
			iter.advance();
			ubData._beliefsValuesMap.put(iter.key(), iter.value());
		}
		// Alpha vectors are not touched here, so only the belief and value arrays are reloaded.
		ubData.reloadBeliefArray();
		ubData.reloadValuesArray();

	}

	/**
	 * Same search as suboptimalBeliefs, but each entry carries its ancestors with their lookahead
	 * bounds, and when an entry passes the improvement test its unstored ancestors are added too.
	 */
	public void suboptimalBeliefsWithPath (SparseVector belief, UBData ubData, double epsilon) throws Exception {

		int maxNewBeliefs = (int) Math.max(20, 0.20 * ubData._beliefs.length);

		// priority queue for beliefs
		PriorityQueue<PQEntry> pq = new PriorityQueue<>();
		Set<SparseVector> added2pq = new HashSet<>();
		// initialize pq
		PQEntry start = new PQEntry();
		start._belief = belief.copy();
		start._depth = 0;
		start._ub = UpperBound.getBound(belief, ubData._beliefs, ubData._values, ubData._alphaVectors).first;
		start._priority = -start._ub;
		start._prob = 1.0;
		start._path = new LinkedList<PathEntry>();
		pq.add(start);
		added2pq.add(start._belief);

		TObjectDoubleMap<SparseVector> ubMap = new TObjectDoubleHashMap<>();
		int numAdded = 0;

		SparseVector nextBelief = new SparseVector(_pomdp._numS);

		while (numAdded < maxNewBeliefs && !pq.isEmpty()) {

			PQEntry entry = pq.remove();

			// compute 1-step LC bounds
			Pair<Integer, Double> actionAndUB = Lookahead(entry._belief, ubData);
			double lookaheadUB = actionAndUB.second;

			// a) UB - for the easy case & for beliefs on the path
			if ( (entry._ub - lookaheadUB) / (1.0-_pomdp._gamma) * Math.pow(_pomdp._gamma, entry._depth) > epsilon ) {
				if (!ubData._beliefsValuesMap.containsKey(entry._belief) &&
					!_corners.contains(entry._belief) &&
					!ubMap.containsKey(entry._belief))
				{
					ubMap.put(entry._belief, lookaheadUB);
					numAdded++;
				}
				// Ancestors count against the budget, so one popped entry can push numAdded past
				// maxNewBeliefs before the loop test runs.
				for (PathEntry pathEntry : entry._path) {
					if (!ubData._beliefsValuesMap.containsKey(pathEntry._belief) &&
						!_corners.contains(pathEntry._belief) &&
						!ubMap.containsKey(pathEntry._belief))
					{
						ubMap.put(pathEntry._belief, pathEntry._lookaheadUB);
						numAdded++;
					}
				}
			}

			// b) add resulting beliefs to PQ
			int depth = entry._depth + 1;
			int ubAstar = actionAndUB.first;
			for (int o = 0; o < _pomdp._numObs; o++) {
				_pomdp._TO[ubAstar][o].transMult(entry._belief, nextBelief);
				double obsProb = nextBelief.sum();
				if (obsProb > jPOMDPRuntimeConfig._SPARSITYTHRESHOLD) {
					nextBelief.scale(1.0 / obsProb);
					if (!added2pq.contains(nextBelief)) {
						double ub = UpperBound.getBound(nextBelief, ubData._beliefs, ubData._values, ubData._alphaVectors).first;
						double gap = ub - _Vmin;
						if (Math.pow(_pomdp._gamma, depth) * gap / (1.0 - _pomdp._gamma) > epsilon) {
							PQEntry tmp = new PQEntry();
							tmp._belief = nextBelief.copy();
							tmp._ub = ub;
							tmp._prob = entry._prob * obsProb;
							tmp._priority = tmp._prob * (-ub) * Math.pow(_pomdp._gamma, depth);
							tmp._depth = depth;
							// The child's path is the parent's path followed by the parent itself
							// with its lookahead bound.
							tmp.appendToPath(entry._path);
							tmp.appendToPath(new PathEntry(entry._belief, lookaheadUB));
							pq.add(tmp);
							added2pq.add(tmp._belief);
						}
					}
				}
			}

		}

		// add the selected beliefs and values to UBData object and refresh its arrays
		TObjectDoubleIterator<SparseVector> iter = ubMap.iterator();
		while (iter.hasNext()) {
			iter.advance();
			ubData._beliefsValuesMap.put(iter.key(), iter.value());
		}
		ubData.reloadBeliefArray();
		ubData.reloadValuesArray();
	}

	/**
	 * Prints one tab-separated progress row, with a header before iteration 0; time arrives in
	 * milliseconds and is shown in seconds.
	 */
	public void logIteration (int iteration, double ub, UBData ubData, long time) {

		DecimalFormat df = new DecimalFormat("#.######");

		if (iteration == 0)
			System.out.println ("Iteration\tUB\tNumBeliefs(ub)\tNumAlpha(ub)\tTime[s]");
		System.out.println (iteration + "\t" +
							df.format(ub) + "\t" +
							ubData._beliefs.length + "\t" +
							ubData._alphaVectors.length + "\t" +
							df.format(time / 1000.0) );
	}

	public static void testUBAug () throws Exception {

		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);

		UBAug ubAug = new UBAug(pomdp);

		ubAug.solveUB(0);

	}

	public static void main (String[] args) throws Exception {

		testUBAug();

	} // main

}
