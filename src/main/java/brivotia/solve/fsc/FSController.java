package brivotia.solve.fsc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;
import java.util.Scanner;

import fenrotro.CRandomSingleton;
import fenrotro.Pair;
import fenrotro.PairDoubleObj;
import fenrotro.PairIntDouble;
import fenrotro.PairIntInt;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.pbvi;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * A finite-state controller: node n takes action _node2action[n] and, on observation o, moves to
 * node _node2obs2node[n][o]. Node 0 is the start. An action or a successor of -1 is not set yet,
 * which makes the controller partial. Only _R, _TO and _initBelief of a model are read, so the
 * augmented models work too.
 */
public class FSController {
	public int[] _node2action; // [n]
	public int[][] _node2obs2node; // [n][o]
	/**
	 * The node makeStep moves from.
	 */
	public int _currentNode;
	/**
	 * Per node, the (probability, belief) pairs known to reach it; null until initBeliefMap.
	 */
	public LinkedList<PairDoubleObj<SparseVector>>[] _node2belief2Probs;

	public FSController(int numNodes, int numObs) {
		_node2action = new int[numNodes];
		Arrays.fill(_node2action, -1);
		_node2obs2node = new int[numNodes][numObs];
		for (int[] row : _node2obs2node)
			Arrays.fill(row, -1);
	}

	/**
	 * Reads what saveController writes: the node count, the observation count, then per node its
	 * action followed by its successor for each observation.
	 */
	public FSController(String file) throws Exception {
		Scanner in = new Scanner(new File(file));
		_node2action = new int[in.nextInt()];
		_node2obs2node = new int[_node2action.length][in.nextInt()];
		for (int n = 0; n < getNumNodes(); ++n) {
			_node2action[n] = in.nextInt();
			for (int o = 0; o < getNumObs(); ++o)
				_node2obs2node[n][o] = in.nextInt();
		}
		in.close();
	}

	public void saveController(String file) throws Exception {
		PrintWriter out = new PrintWriter(file);
		out.println(getNumNodes() + " " + getNumObs());
		for (int n = 0; n < getNumNodes(); ++n) {
			out.print(_node2action[n]);
			for (int o = 0; o < getNumObs(); ++o)
				out.print(" " + _node2obs2node[n][o]);
			out.println();
		}
		out.close();
	}

	public int getNumNodes() {
		return _node2action.length;
	}

	public int getNumObs() {
		return _node2obs2node[0].length;
	}

	public FSController copy() {
		FSController res = new FSController(getNumNodes(), getNumObs());
		res.reload(this);
		return res;
	}

	/**
	 * Takes the actions and successors of other, which has the same size.
	 */
	public void reload(FSController other) {
		System.arraycopy(other._node2action, 0, _node2action, 0, getNumNodes());
		for (int n = 0; n < getNumNodes(); ++n)
			System.arraycopy(other._node2obs2node[n], 0, _node2obs2node[n], 0, getNumObs());
		_currentNode = other._currentNode;
	}

	public void randomInit(int numA) {
		Random gen = CRandomSingleton.getInstance().getGenerator();
		for (int n = 0; n < getNumNodes(); ++n) {
			_node2action[n] = gen.nextInt(numA);
			for (int o = 0; o < getNumObs(); ++o)
				_node2obs2node[n][o] = gen.nextInt(getNumNodes());
		}
	}

	public void randomInitOneAction(int a) {
		randomInit(1); // random successors
		Arrays.fill(_node2action, a);
	}

	/**
	 * Moves _currentNode along its edge for o and returns the action of the node reached.
	 */
	public int makeStep(int o) {
		_currentNode = _node2obs2node[_currentNode][o];
		return _node2action[_currentNode];
	}

	/**
	 * Writes stem.dot and renders stem.svg; indices stand for null names, unset actions show as
	 * "?" and unset edges as dashed arrows to a point.
	 */
	public void print_dot(String stem, String[] obsNames, String[] actionNames) throws Exception {
		BufferedWriter out = new BufferedWriter(new FileWriter(stem + ".dot"));
		out.write("digraph controller {\n\n");
		for (int n = 0; n < getNumNodes(); ++n) {
			int a = _node2action[n];
			out.write("	n" + n + " [label=\"" + n + ": " + (a == -1 ? "?\", style=dashed" : (actionNames == null ? "" + a : actionNames[a]) + "\"") + "]\n");
			for (int o = 0; o < getNumObs(); ++o) {
				String label = " [label=\"" + (obsNames == null ? "" + o : obsNames[o]) + "\"";
				if (_node2obs2node[n][o] == -1)
					out.write("	u" + n + "_" + o + " [shape=point]\n	n" + n + " -> u" + n + "_" + o + label + ", style=dashed]\n");
				else
					out.write("	n" + n + " -> n" + _node2obs2node[n][o] + label + "]\n");
			}
		}
		out.write("\n}\n");
		out.close();
		String[] cmd = {"/usr/bin/dot", stem + ".dot", "-Tsvg", "-o", stem + ".svg"};
		Runtime.getRuntime().exec(cmd).waitFor();
	}

	/**
	 * The nodes reachable from start along set edges, start included.
	 */
	private boolean[] reachable(int start) {
		boolean[] reached = new boolean[getNumNodes()];
		ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
		reached[start] = true;
		stack.push(start);
		while (!stack.isEmpty())
			for (int np : _node2obs2node[stack.pop()])
				if (np != -1 && !reached[np]) {
					reached[np] = true;
					stack.push(np);
				}
		return reached;
	}

	/**
	 * Whether every node in nodes has its action and all its successors.
	 */
	private boolean specified(boolean[] nodes) {
		for (int n = 0; n < getNumNodes(); ++n) {
			if (!nodes[n])
				continue;
			if (_node2action[n] == -1)
				return false;
			for (int np : _node2obs2node[n])
				if (np == -1)
					return false;
		}
		return true;
	}

	/**
	 * The number of nodes whose whole reachable part is specified.
	 */
	public int completeTrees() {
		int count = 0;
		for (int n = 0; n < getNumNodes(); ++n)
			if (specified(reachable(n)))
				++count;
		return count;
	}

	/**
	 * first: 1 when every node reachable from node 0 is specified, else 0; second: the number of
	 * nodes reachable from node 0.
	 */
	public Pair<Integer, Integer> canPartialBeFullySpecified() {
		boolean[] reached = reachable(0);
		int count = 0;
		for (boolean r : reached)
			if (r)
				++count;
		return new Pair<Integer, Integer>(specified(reached) ? 1 : 0, count);
	}

	/**
	 * Nodes with an action and at least one unset edge.
	 */
	public int numNodesWithFreeEdges() {
		int count = 0;
		for (int n = 0; n < getNumNodes(); ++n)
			if (_node2action[n] != -1 && !specified(single(n)))
				++count;
		return count;
	}

	private boolean[] single(int n) {
		boolean[] res = new boolean[getNumNodes()];
		res[n] = true;
		return res;
	}

	/**
	 * True when every node has an action and all are the same: such a controller is no better than
	 * one node.
	 */
	public boolean pruneSameActions() {
		for (int a : _node2action)
			if (a == -1 || a != _node2action[0])
				return false;
		return true;
	}

	@SuppressWarnings("unchecked")
	public void initBeliefMap() {
		_node2belief2Probs = new LinkedList[getNumNodes()];
		for (int n = 0; n < getNumNodes(); ++n)
			_node2belief2Probs[n] = new LinkedList<PairDoubleObj<SparseVector>>();
	}

	/*
	 * Repeated nodes. Two distinct nodes repeat each other when they have the same action and, for
	 * each observation, both successors are set and are equal or repeat each other themselves. The
	 * largest such relation is found by starting from all pairs with the same action and dropping
	 * the pairs that break the rule until none does, so a loop back counts as a match and an unset
	 * successor never matches.
	 */

	private boolean[][] sameActionPairs() {
		boolean[][] related = new boolean[getNumNodes()][getNumNodes()];
		for (int i = 0; i < getNumNodes(); ++i)
			for (int j = 0; j < getNumNodes(); ++j)
				related[i][j] = i != j && _node2action[i] != -1 && _node2action[i] == _node2action[j];
		return related;
	}

	private boolean pairHolds(int i, int j, boolean[][] related) {
		for (int o = 0; o < getNumObs(); ++o) {
			int ni = _node2obs2node[i][o], nj = _node2obs2node[j][o];
			if (ni == -1 || nj == -1 || (ni != nj && !related[ni][nj]))
				return false;
		}
		return true;
	}

	private boolean drop(int i, int j, boolean[][] related) {
		if (!related[i][j] || pairHolds(i, j, related))
			return false;
		related[i][j] = related[j][i] = false;
		return true;
	}

	private static boolean anyPair(boolean[][] related) {
		for (boolean[] row : related)
			for (boolean r : row)
				if (r)
					return true;
		return false;
	}

	/**
	 * The repeated pairs, found by sweeping over all pairs until a sweep drops none.
	 */
	private boolean[][] repeatedPairs() {
		boolean[][] related = sameActionPairs();
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = 0; i < getNumNodes(); ++i)
				for (int j = i + 1; j < getNumNodes(); ++j)
					changed |= drop(i, j, related);
		}
		return related;
	}

	public boolean RepeatedTreesPartialNonIncremental() {
		return anyPair(repeatedPairs());
	}

	/**
	 * The same relation, but a dropped pair only puts back on the work list the pairs that lead to
	 * it on some observation, the only ones it can break.
	 */
	@SuppressWarnings("unchecked")
	public boolean RepeatedTreesPartialIncremental() {
		boolean[][] related = sameActionPairs();
		LinkedList<PairIntInt>[] preds = new LinkedList[getNumNodes()]; // (n, o) with n -o-> index
		for (int n = 0; n < getNumNodes(); ++n)
			preds[n] = new LinkedList<PairIntInt>();
		ArrayDeque<PairIntInt> work = new ArrayDeque<PairIntInt>();
		for (int n = 0; n < getNumNodes(); ++n) {
			for (int o = 0; o < getNumObs(); ++o)
				if (_node2obs2node[n][o] != -1)
					preds[_node2obs2node[n][o]].add(new PairIntInt(n, o));
			for (int m = n + 1; m < getNumNodes(); ++m)
				if (related[n][m])
					work.add(new PairIntInt(n, m));
		}
		while (!work.isEmpty()) {
			PairIntInt p = work.poll();
			if (drop(p.first, p.second, related))
				for (PairIntInt pi : preds[p.first])
					for (PairIntInt pj : preds[p.second])
						if (pi.second == pj.second && related[pi.first][pj.first])
							work.add(new PairIntInt(pi.first, pj.first));
		}
		return anyPair(related);
	}

	/**
	 * Whether two distinct nodes, both with their whole reachable part specified, unfold into the
	 * same policy.
	 */
	public boolean checkRepeatedTrees() {
		boolean[][] related = repeatedPairs();
		for (int i = 0; i < getNumNodes(); ++i)
			for (int j = 0; j < getNumNodes(); ++j)
				if (related[i][j] && specified(reachable(i)) && specified(reachable(j)))
					return true;
		return false;
	}

	/**
	 * Whether node n repeats another node.
	 */
	public boolean canPrune(int n) {
		for (boolean r : repeatedPairs()[n])
			if (r)
				return true;
		return false;
	}

	/*
	 * Beliefs and rankings for the searches.
	 */

	/**
	 * The unnormalised belief b reaches through node n's action (the bound's best action at b when
	 * unset) and o.
	 */
	private SparseVector throughEdge(SparseVector b, int n, int o, POMDPFlatMTJ pomdp, IFSCBoundMTJ bound) throws Exception {
		int a = _node2action[n] != -1 ? _node2action[n] : bound.getBestAction(b, this, n);
		return pomdp._TO[a][o].transMult(b, new SparseVector(pomdp._numS));
	}

	private static SparseVector normalised(SparseVector b) {
		double p = b.sum();
		return p > 0 ? b.scale(1.0 / p) : b;
	}

	/**
	 * Breadth first from node 0 at the initial belief and from what _node2belief2Probs holds,
	 * along set edges, at most k expansions. Per node, the sum of the beliefs that reach it, each
	 * weighted by its probability and discounted by its depth.
	 */
	public SparseVector[] sampleOccupancyBFS(POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, int k) throws Exception {
		SparseVector[] occupancies = new SparseVector[getNumNodes()];
		for (int n = 0; n < getNumNodes(); ++n)
			occupancies[n] = new SparseVector(pomdp._numS);
		ArrayDeque<Pair<Integer, PairDoubleObj<SparseVector>>> queue = new ArrayDeque<Pair<Integer, PairDoubleObj<SparseVector>>>();
		queue.add(new Pair<Integer, PairDoubleObj<SparseVector>>(0, new PairDoubleObj<SparseVector>(1.0, pomdp._initBelief)));
		for (int n = 0; _node2belief2Probs != null && n < getNumNodes(); ++n)
			for (PairDoubleObj<SparseVector> pb : _node2belief2Probs[n])
				if (n != 0 || !pb.second.equals(pomdp._initBelief)) // the initial belief is already in
					queue.add(new Pair<Integer, PairDoubleObj<SparseVector>>(n, pb));
		for (int expansions = 0; expansions < k && !queue.isEmpty(); ++expansions) {
			Pair<Integer, PairDoubleObj<SparseVector>> e = queue.poll();
			int n = e.first;
			SparseVector b = e.second.second;
			occupancies[n].add(e.second.first, b);
			for (int o = 0; o < getNumObs(); ++o) {
				if (_node2obs2node[n][o] == -1)
					continue;
				SparseVector next = throughEdge(b, n, o, pomdp, bound);
				double p = next.sum();
				if (p > 0)
					queue.add(new Pair<Integer, PairDoubleObj<SparseVector>>(_node2obs2node[n][o],
							new PairDoubleObj<SparseVector>(e.second.first * pomdp._gamma * p, next.scale(1.0 / p))));
			}
		}
		return occupancies;
	}

	/**
	 * The unset edge (node, observation) with the largest probability under its node's occupancy,
	 * among the nodes reachable from node 0 when connected (else all nodes); null when none is left.
	 * An edge of probability 0 is still returned, so that the controller can be completed.
	 */
	public PairIntInt getBestPair(POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, SparseVector[] occupancies, boolean connected) throws Exception {
		boolean[] reached = reachable(0);
		PairIntInt best = null;
		double bestProb = -1;
		for (int n = 0; n < getNumNodes(); ++n)
			for (int o = 0; o < getNumObs() && (reached[n] || !connected); ++o) {
				if (_node2obs2node[n][o] != -1)
					continue;
				double p = throughEdge(occupancies[n], n, o, pomdp, bound).sum();
				if (p > bestProb) {
					bestProb = p;
					best = new PairIntInt(n, o);
				}
			}
		return best;
	}

	private static PairIntDouble[] bestFirst(PairIntDouble[] scores) {
		Arrays.sort(scores, (x, y) -> Double.compare(y.second, x.second));
		return scores;
	}

	private static PairIntDouble[] rankActions(SparseVector b, POMDPFlatMTJ pomdp, double[][] longUBAlphas) {
		PairIntDouble[] scores = new PairIntDouble[pomdp._numA];
		for (int a = 0; a < pomdp._numA; ++a)
			scores[a] = new PairIntDouble(a, b.dot(longUBAlphas[a]));
		return bestFirst(scores);
	}

	/**
	 * Every action with b.longUBAlphas[a], best first; b is the belief reaching np from node n on o,
	 * taken from what _node2belief2Probs holds for n, or the initial belief when n is -1.
	 */
	public PairIntDouble[] orderActionsLongAlpha(int n, int o, int np, POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, double[][] longUBAlphas) throws Exception {
		SparseVector b = pomdp._initBelief;
		if (n != -1) {
			SparseVector known = new SparseVector(pomdp._numS);
			for (PairDoubleObj<SparseVector> pb : _node2belief2Probs[n])
				known.add(pb.first, pb.second);
			b = normalised(throughEdge(known, n, o, pomdp, bound));
		}
		return rankActions(b, pomdp, longUBAlphas);
	}

	/**
	 * As orderActionsLongAlpha at the belief node n's occupancy reaches through its action and o.
	 */
	public PairIntDouble[] orderActions(int n, int o, int np, POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, SparseVector[] occupancies, double[][] longUBAlphas) throws Exception {
		return rankActions(normalised(throughEdge(occupancies[n], n, o, pomdp, bound)), pomdp, longUBAlphas);
	}

	private static int[] nodes(PairIntDouble[] scores) {
		int[] res = new int[scores.length];
		for (int i = 0; i < scores.length; ++i)
			res[i] = scores[i].first;
		return res;
	}

	/**
	 * The candidate successors 0..min(endNode, numNodes-1) of (n, o), best first, scored at the
	 * belief reached through (n, o): by the bound for a node with an action, else by the best
	 * long alpha.
	 */
	public int[] orderNextNodes(int n, int o, int endNode, POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, SparseVector[] occupancies, double[][] longUBAlphas) throws Exception {
		SparseVector b = normalised(throughEdge(occupancies[n], n, o, pomdp, bound));
		PairIntDouble[] scores = new PairIntDouble[Math.min(endNode, getNumNodes() - 1) + 1];
		for (int np = 0; np < scores.length; ++np)
			scores[np] = new PairIntDouble(np, _node2action[np] != -1 ? bound.getBound(b, np) : pbvi.evaluateBeliefPoint(b, longUBAlphas));
		return nodes(bestFirst(scores));
	}

	/**
	 * The same candidates, each scored by setting the edge, solving the bound from policyState and
	 * reading its value at the initial belief; the edge is unset again.
	 */
	public int[] orderNextNodesNaiveDONOTUSE(int n, int o, int endNode, POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, IFSCBoundMTJ.PolicyState policyState,
			double tolerance, double lb, boolean viEarlyStop) throws Exception {
		PairIntDouble[] scores = new PairIntDouble[Math.min(endNode, getNumNodes() - 1) + 1];
		for (int np = 0; np < scores.length; ++np) {
			_node2obs2node[n][o] = np;
			bound.setInitFromPolicyState(policyState);
			bound.solve(this, tolerance, 0, lb, viEarlyStop);
			scores[np] = new PairIntDouble(np, bound.getBound(pomdp._initBelief, 0));
		}
		_node2obs2node[n][o] = -1;
		return nodes(bestFirst(scores));
	}
}
