package brivotia.tests.solve.fsc;

import java.io.File;
import java.nio.file.Files;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.fsc.FSCBoundFIBMTJ;
import brivotia.solve.fsc.FSCBoundMTJ;
import brivotia.solve.fsc.FSCBoundQMDPMTJ;
import brivotia.solve.fsc.FSCParams;
import brivotia.solve.fsc.FSController;
import brivotia.solve.fsc.IFSCBoundMTJ;

import org.junit.Assert;
import org.junit.Test;

public class FSCBoundTest {
	static final double EPS = 1e-9;
	// listening forever on tiger.95: -1 / (1 - 0.95)
	static final double LISTEN = -20.0;

	static FSCBoundMTJ[] bounds(POMDPFlatMTJ pomdp, int numNodes) {
		return new FSCBoundMTJ[] {new FSCBoundQMDPMTJ(pomdp, numNodes), new FSCBoundFIBMTJ(pomdp, numNodes)};
	}

	static double value(FSCBoundMTJ bound, FSController c, POMDPFlatMTJ pomdp) throws Exception {
		bound.setInitFromPolicyState(null);
		bound.solve(c, EPS, 0, Double.POSITIVE_INFINITY, false);
		return bound.getBound(pomdp._initBelief, 0);
	}

	/**
	 * A one-node controller that always listens gets the blind listening value from both bounds,
	 * from above and from below, and with the lower-bound stop switched on but no lower bound. A
	 * controller that opens the right door after two "tiger-left" in a row gets the value of its
	 * linear system, solved apart.
	 */
	@Test
	public void testFullControllerExact() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
		FSController listen = new FSController(1, 2);
		listen._node2action[0] = 0;
		listen._node2obs2node[0][0] = 0;
		listen._node2obs2node[0][1] = 0;
		for (FSCBoundMTJ bound : bounds(pomdp, 1)) {
			bound.setViPruneLB(true);
			Assert.assertEquals(LISTEN, value(bound, listen, pomdp), 1e-6);
			bound.setInitFromPolicyState(bound.getVminPolicyState());
			bound.solve(listen, EPS, 0, Double.POSITIVE_INFINITY, false);
			Assert.assertEquals(LISTEN, bound.getBound(pomdp._initBelief), 1e-6);
			Assert.assertFalse(bound.canBeImproved(listen));
		}
		FSController twice = new FSController(3, 2);
		twice._node2action[0] = twice._node2action[1] = 0;
		twice._node2action[2] = 2;
		twice._node2obs2node[0][0] = 1;
		twice._node2obs2node[1][0] = 2;
		twice._node2obs2node[0][1] = twice._node2obs2node[1][1] = twice._node2obs2node[2][0] = twice._node2obs2node[2][1] = 0;
		for (FSCBoundMTJ bound : bounds(pomdp, 3)) {
			Assert.assertEquals(-37.786732, value(bound, twice, pomdp), 1e-6);
		}
	}

	/**
	 * Node 0 listens, node 1 opens the left door and every edge is open: each bound is at least
	 * the value of every completion, FIB is tighter than QMDP, and FIB's two-step lookahead
	 * tighter still.
	 */
	@Test
	public void testPartialControllerBound() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
		FSController partial = new FSController(2, 2);
		partial._node2action[0] = 0;
		partial._node2action[1] = 1;
		FSCBoundMTJ[] bounds = bounds(pomdp, 2);
		double qmdp = value(bounds[0], partial, pomdp), fib = value(bounds[1], partial, pomdp);
		Assert.assertTrue(bounds[1].canBeImproved(partial));
		Assert.assertTrue("FIB " + fib + " not below QMDP " + qmdp, fib < qmdp - 0.1);

		double best = Double.NEGATIVE_INFINITY;
		FSController full = partial.copy();
		for (int e = 0; e < 16; e++) {
			for (int i = 0; i < 4; i++) {
				full._node2obs2node[i / 2][i % 2] = (e >> i) & 1;
			}
			best = Math.max(best, value(new FSCBoundQMDPMTJ(pomdp, 2), full, pomdp));
		}
		Assert.assertTrue("FIB " + fib + " below completion " + best, fib >= best);

		FSCParams.FIB_DEPTH = 2;
		try {
			value(bounds[1], partial, pomdp);
			double deep = bounds[1].getBound(pomdp._initBelief, 0);
			Assert.assertTrue(deep < fib - 0.1 && deep >= best);
			Assert.assertEquals(deep, bounds[1].getBound(pomdp._initBelief), 1e-9);
		} finally {
			FSCParams.FIB_DEPTH = 1;
		}
	}

	/**
	 * Started from the listening controller's values, solveLPInit keeps a partial controller once
	 * its bound rises above lb and prunes it when it converges below. On a controller whose every
	 * node listens, solve stops early with the lower-bound stop or the early stop, still above
	 * the exact value.
	 */
	@Test
	public void testLowerBoundStops() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
		FSController listen = new FSController(2, 2);
		listen._node2action[0] = 0;
		listen._node2action[1] = 0;
		FSController partial = new FSController(2, 2);
		partial._node2action[0] = 0;
		for (FSCBoundMTJ bound : bounds(pomdp, 2)) {
			Assert.assertEquals(LISTEN, value(bound, listen, pomdp), 1e-6);
			IFSCBoundMTJ.PolicyState lbState = bound.getCopyOfPolicyStateVOnly();
			double ub = value(bound, partial, pomdp);

			bound.setInitFromPolicyState(lbState);
			Assert.assertFalse(bound.solveLPInit(partial, EPS, 0, LISTEN));
			bound.setInitFromPolicyState(lbState);
			Assert.assertTrue(bound.solveLPInit(partial, EPS, 0, ub + 0.01));
			Assert.assertEquals(ub, bound.getBound(pomdp._initBelief, 0), 1e-6);

			bound.setInitFromPolicyState(null);
			bound.setViPruneLB(true);
			bound.solve(listen, EPS, 0, LISTEN + 1, false);
			double stopped = bound.getBound(pomdp._initBelief, 0);
			Assert.assertTrue(stopped < LISTEN + 1 && stopped > LISTEN + 1e-3);
			bound.setViPruneLB(false);
			bound.solve(listen, EPS, 0, LISTEN - 10, true);
			Assert.assertTrue(bound.getBound(pomdp._initBelief, 0) > stopped);
		}
	}

	/**
	 * Each algorithm of FSCSolver, run as a user would on tiger.95 with 2 nodes, saves a
	 * controller at least as good as listening forever.
	 */
	@Test
	public void testFSCSolverRuns() throws Exception {
		File dir = Files.createTempDirectory("fscsolver").toFile();
		String[][] algs = {{"--alg-class", "SearchSnfMTJ"}, {"--alg-class", "SearchStartFixedMTJ"},
				{"--alg-class", "SearchStartFixedLbViMTJ"}, {"--meuleau99"}};
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.95.POMDP", 0);
		for (int i = 0; i < algs.length; i++) {
			String out = dir + "/run" + i;
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"brivotia.apps.FSCSolver", "--nodes", "2", "--pomdp", "data/tiger.95.POMDP", "--outpath", out);
			pb.command().addAll(java.util.Arrays.asList(algs[i]));
			pb.redirectErrorStream(true).redirectOutput(new File(out + ".log"));
			Assert.assertEquals("see " + out + ".log", 0, pb.start().waitFor());
			Assert.assertTrue(new String(Files.readAllBytes(new File(out + "_n2_stdout.txt").toPath())).contains("Total time:"));
			FSController c = new FSController(out + "_n2_raw_controller.txt");
			double v = value(new FSCBoundFIBMTJ(pomdp, c.getNumNodes()), c, pomdp);
			Assert.assertTrue(algs[i][algs[i].length - 1] + " found " + v, v >= LISTEN - 1e-6);
		}
	}
}
