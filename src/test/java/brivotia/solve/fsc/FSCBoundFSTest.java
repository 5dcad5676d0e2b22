package brivotia.solve.fsc;

import fenrotro.Pair;

import brivotia.common.POMDPFlatMTJ;
import brivotia.common.jPOMDPRuntimeConfig;
import brivotia.solve.GapMin;
import brivotia.solve.bounds.FIBMTJ;
import brivotia.solve.bounds.LBData;
import brivotia.solve.bounds.UBData;

import org.junit.Assert;
import org.junit.Test;

public class FSCBoundFSTest {

	/**
	 * The search tree of FSCBoundFS.main, grown as its solve grows it (without drawing it). After
	 * each expansion every node hangs under the node that holds it, a leaf lies one step deeper for
	 * each and node above it, an and node carries the highest priority of its children and a max
	 * node the fringe of its child with the highest upper bound.
	 */
	@Test
	public void testTreeAfterExpansions() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
		GapMin gapMin = new GapMin(pomdp);
		Pair<LBData, UBData> gmPolicy = gapMin.solve(0);
		FSCBoundFS bound = new FSCBoundFS(pomdp);
		bound._gmLBData = gmPolicy.first;
		bound._gmUBData = gmPolicy.second;
		bound._lbAlphas = gmPolicy.first._alphaVectors;
		FIBMTJ fibmtj = new FIBMTJ();
		fibmtj.solve(gapMin._fib_pomdp, 0.000001, 0);
		bound._ubLongAlphas = fibmtj._Q;

		FSController controller = new FSController(5, 2);
		controller._node2action[0] = 0;
		controller._node2action[1] = 0;
		controller._node2action[2] = 1;
		controller._node2action[3] = 0;
		controller._node2obs2node[0][0] = 1;
		controller._node2obs2node[0][1] = 2;
		controller._node2obs2node[1][0] = 3;

		bound._numContrNodes = controller.getNumNodes();
		bound._root = bound.createLeaf(controller, pomdp._initBelief, 0, null, 0, 1d);
		for (int i = 0; i < 4; i++) {
			FSCBoundFS.Node node = bound.findBestFringeNode(bound._root);
			bound.expandNode(node, controller, 4);
			bound.backPropagate(node);
			check(bound._root, 0, pomdp._gamma);
		}
	}

	static void check(FSCBoundFS.Node node, int andNodesAbove, double gamma) {
		if (node._leaf) {
			Assert.assertEquals(andNodesAbove, node._depth);
			Assert.assertEquals(node._prob * Math.pow(gamma, andNodesAbove), node._priority._prob, 1e-12);
			return;
		}
		FSCBoundFS.Node best = null;
		double bestProb = Double.NEGATIVE_INFINITY;
		for (FSCBoundFS.Node ch : node._children) {
			if (ch == null) continue;
			Assert.assertSame(node, ch._parent);
			check(ch, andNodesAbove + (node._nodeType == FSCBoundFS.NodeType.and ? 1 : 0), gamma);
			if (best == null || ch._ub > best._ub) best = ch;
			bestProb = Math.max(bestProb, ch._priority._prob);
		}
		if (node._nodeType == FSCBoundFS.NodeType.and)
			Assert.assertEquals(bestProb, node._priority._prob, jPOMDPRuntimeConfig._SPARSITYTHRESHOLD);
		else
			Assert.assertSame(best._bestFringeChild, node._bestFringeChild);
	}
}
