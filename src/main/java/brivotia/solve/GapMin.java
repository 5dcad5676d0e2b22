package brivotia.solve;

import gnu.trove.iterator.TObjectDoubleIterator;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import fenrotro.Pair;

import brivotia.common.AlphaVector;
import brivotia.common.POMDPFlatMTJ;
import brivotia.common.jPOMDPRuntimeConfig;
import brivotia.solve.bounds.BlindStrategy;
import brivotia.solve.bounds.FIBMTJ;
import brivotia.solve.bounds.LBData;
import brivotia.solve.bounds.UBData;
import brivotia.solve.bounds.UpperBound;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * Closes the gap between a lower bound (PBVI on a growing belief set, started from the blind
 * strategy) and an upper bound (FIB on the POMDP augmented with a growing belief set) at the
 * initial belief. A forward search led by the gap finds the new beliefs for both sets.
 */
public class GapMin {

	public POMDPFlatMTJ _pomdp;
	public double _tolerance = 1e-2;
	public double _timeLimitSeconds = Double.POSITIVE_INFINITY;
	// the |S| corner beliefs; they are never added to the upper bound set
	public Set<SparseVector> _corners = new HashSet<SparseVector>();
	// the last augmented POMDP and the FIB Q rows over its states (null until one is built)
	public POMDPFlatMTJ _fib_pomdp;
	public double[][] _lastLongAlphas;
	// its Lookahead is the one GapMin and UBAug use
	private Optimus _optimus;

	public GapMin (POMDPFlatMTJ pomdp) throws Exception {
		_pomdp = pomdp;
		_optimus = new Optimus(pomdp);
		for (int s = 0; s < pomdp._numS; s++) {
			SparseVector corner = new SparseVector(pomdp._numS);
			corner.set(s, 1.0);
			_corners.add(corner);
		}
	}

	/**
	 * Queue entry of the forward searches; the smallest _priority comes out first.
	 */
	public static class PQEntry implements Comparable<PQEntry> {
		public SparseVector _belief;
		public int _depth;
		public double _ub;
		public double _priority;
		public double _prob;
		// the ancestors, root first
		public List<PathEntry> _path;

		public void appendToPath (List<PathEntry> path) {
			if (_path == null)
				_path = new LinkedList<PathEntry>();
			_path.addAll(path);
		}

		public void appendToPath (PathEntry pathEntry) {
			if (_path == null)
				_path = new LinkedList<PathEntry>();
			_path.add(pathEntry);
		}

		public int compareTo (PQEntry other) {
			return Double.compare(_priority, other._priority);
		}
	}

	public static class PathEntry {
		public SparseVector _belief;
		public double _lookaheadUB;

		public PathEntry (SparseVector belief, double lookaheadUB) {
			_belief = belief;
			_lookaheadUB = lookaheadUB;
		}
	}

	public Pair<LBData, UBData> solve (int verbose) throws Exception {

		long start = System.currentTimeMillis();
		// FIB and PBVI stop within epsilon * gamma / (1 - gamma) = _tolerance / 4 of their fixed points
		double epsilon = _tolerance * (1.0 - _pomdp._gamma) / 4;
		_fib_pomdp = null;
		_lastLongAlphas = null;

		// lower bound: the blind strategy vectors improved by PBVI on the initial belief
		Set<SparseVector> lbBeliefs = new LinkedHashSet<SparseVector>();
		lbBeliefs.add(_pomdp._initBelief);
		// every belief ever given to the upper bound, pruned ones too, so none counts as new twice
		Set<SparseVector> ubBeliefs = new HashSet<SparseVector>(lbBeliefs);
		LBData lbData = new LBData();
		lbData._alphaVectors = BlindStrategy.solve(_pomdp, _tolerance);
		solveLB(lbBeliefs, lbData, epsilon);

		// upper bound: every row of the FIB Q table is an alpha vector
		UBData ubData = new UBData();
		FIBMTJ fib = new FIBMTJ();
		fib.solve(_pomdp, epsilon, 0);
		for (double[] q : fib._Q)
			ubData._alphaVectorsSet.add(new AlphaVector(q));
		ubData._ub = fib.getBound(_pomdp._initBelief);
		ubData._beliefsValuesMap.put(_pomdp._initBelief, ubData._ub);
		ubData.reloadArrays();

		int iteration = 0;
		logIteration(iteration++, lbData, ubData, lbBeliefs.size(), System.currentTimeMillis() - start);

		while (ubData._ub - lbData._lb > _tolerance && System.currentTimeMillis() - start < _timeLimitSeconds * 1000) {

			if (gapSearch(lbBeliefs, ubBeliefs, lbData, ubData) == 0) {
				System.out.println ("It looks that the gap cannot be reduced any further under the given precision of " + _tolerance);
				break;
			}
			if (verbose > 0) {
				System.out.println ("Current bounds data:");
				ubData.print();
			}

			solveLB(lbBeliefs, lbData, epsilon);

			// FIB on the augmented POMDP, as in UBAug.solveUB
			_fib_pomdp = POMDPFlatMTJ.constructAugmentedPOMDP(_pomdp, ubData._beliefs, ubData._values, ubData._alphaVectors);
			fib.solve(_fib_pomdp, epsilon, 0);
			_lastLongAlphas = fib._Q;
			ubData._alphaVectorsSet.clear();
			for (double[] q : fib._Q)
				ubData._alphaVectorsSet.add(new AlphaVector(Arrays.copyOf(q, _pomdp._numS)));
			ubData.reloadAlphaArray();
			for (int belId = 0; belId < ubData._beliefs.length; belId++) {
				double maxV = Double.NEGATIVE_INFINITY;
				for (int a = 0; a < _pomdp._numA; a++)
					maxV = Math.max(maxV, fib._Q[a][_pomdp._numS+belId]);
				ubData._beliefsValuesMap.put(ubData._beliefs[belId], maxV);
			}
			ubData.reloadValuesArray();
			ubData._ub = ubData._beliefsValuesMap.get(_pomdp._initBelief);

			int numPruned = pruneBeliefsUB(ubData);
			if (verbose > 0)
				System.out.println (numPruned + " beliefs pruned from the upper bound");

			logIteration(iteration++, lbData, ubData, lbBeliefs.size(), System.currentTimeMillis() - start);
		}

		LastGMResult._lb = lbData._lb;
		LastGMResult._ub = ubData._ub;
		LastGMResult._numBeliefsLB = lbBeliefs.size();
		LastGMResult._numBeliefsUB = ubData._beliefs.length;
		LastGMResult._numAlphaVec = lbData._alphaVectors.length;

		return new Pair<LBData, UBData>(lbData, ubData);
	}

	/**
	 * PBVI on the lower bound beliefs; pbvi.solve takes one vector per belief, so each belief
	 * starts from its best current vector.
	 */
	private void solveLB (Set<SparseVector> lbBeliefs, LBData lbData, double epsilon) throws Exception {
		SparseVector[] beliefs = lbBeliefs.toArray(new SparseVector[lbBeliefs.size()]);
		double[][] startAlphas = new double[beliefs.length][];
		for (int i = 0; i < beliefs.length; i++)
			startAlphas[i] = pbvi.evaluateAndBestAlpha(beliefs[i], lbData._alphaVectors).second;
		Set<AlphaVector> alphas = pbvi.solve(_pomdp, beliefs, startAlphas, epsilon).first;
		lbData._alphaVectors = new double[alphas.size()][];
		int i = 0;
		for (AlphaVector v : alphas)
			lbData._alphaVectors[i++] = v._array;
		lbData._lb = pbvi.evaluateBeliefPoint(_pomdp._initBelief, lbData._alphaVectors);
	}

	/**
	 * Forward search from the initial belief along the action of the best lookahead upper bound,
	 * led by the gap between the bounds weighted by path probability and discount. Every belief
	 * it takes goes to the lower bound set; those whose lookahead lowers the upper bound enough go
	 * to the upper bound set with that value, unless it was there before. Returns how many beliefs
	 * were added to either set.
	 */
	protected int gapSearch (Set<SparseVector> lbBeliefs, Set<SparseVector> ubBeliefs, LBData lbData, UBData ubData) throws Exception {

		int maxNewBeliefs = (int) Math.max(20, 0.20 * ubData._beliefs.length);

		PriorityQueue<PQEntry> pq = new PriorityQueue<>();
		Set<SparseVector> added2pq = new HashSet<>();
		PQEntry start = new PQEntry();
		start._belief = _pomdp._initBelief.copy();
		start._ub = ubData._ub;
		start._prob = 1.0;
		pq.add(start);
		added2pq.add(start._belief);

		// the upper bound beliefs reach ubData only after the search, as in UBAug
		TObjectDoubleMap<SparseVector> ubMap = new TObjectDoubleHashMap<>();
		int numAdded = 0;

		SparseVector nextBelief = new SparseVector(_pomdp._numS);

		while (numAdded < maxNewBeliefs && !pq.isEmpty()) {

			PQEntry entry = pq.remove();

			Pair<Integer, Double> actionAndUB = Lookahead(entry._belief, ubData);
			double lookaheadUB = actionAndUB.second;

			if ( (entry._ub - lookaheadUB) / (1.0-_pomdp._gamma) * Math.pow(_pomdp._gamma, entry._depth) > _tolerance &&
				!_corners.contains(entry._belief) &&
				ubBeliefs.add(entry._belief))
			{
				ubMap.put(entry._belief, lookaheadUB);
				numAdded++;
			}
			if (lbBeliefs.add(entry._belief))
				numAdded++;

			int depth = entry._depth + 1;
			for (int o = 0; o < _pomdp._numObs; o++) {
				_pomdp._TO[actionAndUB.first][o].transMult(entry._belief, nextBelief);
				double obsProb = nextBelief.sum();
				if (obsProb > jPOMDPRuntimeConfig._SPARSITYTHRESHOLD) {
					nextBelief.scale(1.0 / obsProb);
					if (!added2pq.contains(nextBelief)) {
						double ub = UpperBound.getBound(nextBelief, ubData._beliefs, ubData._values, ubData._alphaVectors).first;
						double gap = ub - pbvi.evaluateBeliefPoint(nextBelief, lbData._alphaVectors);
						// queued only while the discounted gap still exceeds the tolerance
						if (Math.pow(_pomdp._gamma, depth) * gap > _tolerance) {
							PQEntry tmp = new PQEntry();
							tmp._belief = nextBelief.copy();
							tmp._ub = ub;
							tmp._prob = entry._prob * obsProb;
							tmp._priority = -tmp._prob * gap * Math.pow(_pomdp._gamma, depth);
							tmp._depth = depth;
							pq.add(tmp);
							added2pq.add(tmp._belief);
						}
					}
				}
			}
		}

		TObjectDoubleIterator<SparseVector> iter = ubMap.iterator();
		while (iter.hasNext()) {
			iter.advance();
			ubData._beliefsValuesMap.put(iter.key(), iter.value());
		}
		ubData.reloadBeliefArray();
		ubData.reloadValuesArray();

		return numAdded;
	}

	/**
	 * Returns the action with the highest one-step upper bound and that bound, b·R[a] + gamma *
	 * sum over o of the bound at the (unnormalised) successor: Optimus.Lookahead on _pomdp.
	 */
	public Pair<Integer, Double> Lookahead (SparseVector belief, UBData ubData) throws Exception {
		return _optimus.Lookahead(_pomdp, belief, ubData);
	}

	/**
	 * Drops every belief but the initial one whose stored value is not below the bound the
	 * remaining beliefs give it, then reloads the arrays. Returns the number dropped.
	 */
	public int pruneBeliefsUB (UBData ubData) throws Exception {
		boolean[] removed = new boolean[ubData._beliefs.length];
		int numPruned = 0;
		for (int i = 0; i < ubData._beliefs.length; i++) {
			if (ubData._beliefs[i].equals(_pomdp._initBelief))
				continue;
			removed[i] = true;
			double approx = UpperBound.getApprox(ubData._beliefs[i], ubData._beliefs, ubData._values, ubData._alphaVectors, removed).first;
			if (ubData._values[i] < approx) {
				removed[i] = false;
			} else {
				ubData._beliefsValuesMap.remove(ubData._beliefs[i]);
				numPruned++;
			}
		}
		ubData.reloadArrays();
		return numPruned;
	}

	private void logIteration (int iteration, LBData lbData, UBData ubData, int numLBBeliefs, long time) {

		DecimalFormat df = new DecimalFormat("#.######");

		if (iteration == 0)
			System.out.println ("Iteration\tLB\tUB\tNumBeliefs(lb)\tNumBeliefs(ub)\tNumAlpha(lb)\tNumAlpha(ub)\tTime[s]");
		System.out.println (iteration + "\t" +
							df.format(lbData._lb) + "\t" +
							df.format(ubData._ub) + "\t" +
							numLBBeliefs + "\t" +
							ubData._beliefs.length + "\t" +
							lbData._alphaVectors.length + "\t" +
							ubData._alphaVectors.length + "\t" +
							df.format(time / 1000.0) );
	}

}
