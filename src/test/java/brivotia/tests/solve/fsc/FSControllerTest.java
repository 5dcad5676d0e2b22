/*
 * Drives FSController through hand-built graphs. Each test writes a node's action into
 * _node2action and, per observation column, the node it moves to into _node2obs2node, with -1
 * meaning nothing is set, then asserts or prints what the analysis methods report. The small cases
 * are wired so the expected counts and flags can be traced by hand, and the two repeated-tree
 * checks must give the same answer on every controller. Other controllers come from text files
 * under data/junittests, and saveController output is read back through the same file constructor.
 * print_dot writes a graph file under /tmp before most checks.
 */
package brivotia.tests.solve.fsc;

import brivotia.solve.fsc.FSController;
import fenrotro.Pair;

import org.junit.Assert;
import org.junit.Test;

public class FSControllerTest {

	@Test
	public void test_completeTrees() throws Exception {
		
		// Nodes 0 and 1, and nodes 2 and 3, form two loops over the single observation column,
		// with actions alternating 1 and 2; node 4 stays unset and no other node leads to it.
		FSController controller = new FSController(5, 1);
		controller._node2action[0] = 1; 
		controller._node2action[1] = 2;
		controller._node2action[2] = 1;
		controller._node2action[3] = 2;
		
		controller._node2obs2node[0][0] = 1;
		controller._node2obs2node[1][0] = 0;
		controller._node2obs2node[2][0] = 3;
		controller._node2obs2node[3][0] = 2;
		
		controller.print_dot("/tmp/junit_FSControllerTest", null, null);
		int numCompleteNodes = controller.completeTrees();
		Assert.assertTrue("expected value 4 instead of " + numCompleteNodes, numCompleteNodes == 4);
		
		// Cutting the edges out of nodes 1 and 3 leaves nodes 0 and 2 with an action and an edge,
		// yet the expected count is 0, so a node counts only when every node it leads to is
		// complete too.
		controller._node2obs2node[1][0] = -1;
		controller._node2obs2node[3][0] = -1;

		controller.print_dot("/tmp/junit_FSControllerTest2", null, null);
		numCompleteNodes = controller.completeTrees();
		Assert.assertTrue("expected value 0 instead of " + numCompleteNodes, numCompleteNodes == 0);		
	}

	@Test
	public void test_checkRepeatedTrees() throws Exception {
		
		// These are the same two loops: node 0 and node 2 both run action 1, then 2, forever, so
		// their sub-controllers match.
		FSController controller = new FSController(5, 1);
		controller._node2action[0] = 1; 
		controller._node2action[1] = 2;
		controller._node2action[2] = 1;
		controller._node2action[3] = 2;
		
		controller._node2obs2node[0][0] = 1;
		controller._node2obs2node[1][0] = 0;
		controller._node2obs2node[2][0] = 3;
		controller._node2obs2node[3][0] = 2;
		
		controller.print_dot("/tmp/junit_FSControllerTest3", null, null);
		boolean repeated = controller.checkRepeatedTrees(); 
		Assert.assertTrue("this controller has repeated sub-controllers, true expected", repeated);
		
		// With node 1's edge cut, node 0's chain stops after two steps while node 2's loop goes
		// on, so no pair matches.
		controller._node2obs2node[1][0] = -1;
		controller.print_dot("/tmp/junit_FSControllerTest4", null, null);
		repeated = controller.checkRepeatedTrees(); 
		Assert.assertTrue("this controller does not contain repeated sub-controllers, false expected", !repeated);
	}

	@Test
	public void test_redundantNodes() throws Exception {
		
		// Nodes 1 and 2 share action 1 and successors 3 and 4. Node 3 has an edge but no action,
		// and node 4 has nothing; since 3 is reached from 1 and 2, and through 1 from 0, no node
		// is complete.
		FSController controller = new FSController(5, 2);
		controller._node2action[0] = 2; 
		controller._node2action[1] = 1;
		controller._node2action[2] = 1;
		
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 1;
		controller._node2obs2node[1][0] = 3; controller._node2obs2node[1][1] = 4;
		controller._node2obs2node[2][0] = 3; controller._node2obs2node[2][1] = 4;
		controller._node2obs2node[3][0] = 3;
		
		controller.print_dot("/tmp/junit_FSControllerTest5", null, null);
		int numCompleteNodes = controller.completeTrees();
		Assert.assertTrue("expected value 0 instead of " + numCompleteNodes, numCompleteNodes == 0);
		
		
		// canPrune's answer is only printed; no assertion depends on it.
		if (controller.canPrune(1))
			System.out.println("can prune");
		else
			System.out.println("cannot prune !!!");
	
	}
	
	@Test
	public void test_redundantNodes2() throws Exception {
		// multiple redundant nodes, with loops in the controller

		FSController controller = new FSController(5, 2);
		// Every node has an action and both edges, so all five count as complete, while nodes 1
		// and 2 still share action 1 and successors 3 and 4 amid cycles among nodes 2, 3 and 4.
		controller._node2action[0] = 2; 
		controller._node2action[1] = 1;
		controller._node2action[2] = 1;
		controller._node2action[3] = 3;
		controller._node2action[4] = 4;
		
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 2;
		controller._node2obs2node[1][0] = 3; controller._node2obs2node[1][1] = 4;
		controller._node2obs2node[2][0] = 3; controller._node2obs2node[2][1] = 4;
		controller._node2obs2node[3][0] = 3; controller._node2obs2node[3][1] = 2;
		controller._node2obs2node[4][0] = 2; controller._node2obs2node[4][1] = 3;
		
		controller.print_dot("/tmp/junit_FSControllerTest7", null, null);
		int numCompleteNodes = controller.completeTrees();
		Assert.assertTrue("expected value 5 instead of " + numCompleteNodes, numCompleteNodes == 5);
		
		if (controller.checkRepeatedTrees())
			System.out.println("repeated trees detected");
		else
			System.out.println("no repeated trees detected");
			
		if (controller.canPrune(1))
			System.out.println("can prune");
		else
			System.out.println("cannot prune !!!");
	
	}

	
	@Test 
	public void test_canPrune() throws Exception {
		
		// Nodes 1 and 2 share action 1 and go to node 4 on observation 1, and on observation 0
		// each points to the other; nodes 3 and 4 have actions but no edges. The canPrune answers
		// below are only printed.
		FSController controller = new FSController(5, 2);
		controller._node2action[0] = 2; 
		controller._node2action[1] = 1;
		controller._node2action[2] = 1;
		controller._node2action[3] = 3;
		controller._node2action[4] = 4;
		
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 2;
		controller._node2obs2node[1][0] = 2; controller._node2obs2node[1][1] = 4;
		controller._node2obs2node[2][0] = 1; controller._node2obs2node[2][1] = 4;
		
		controller.print_dot("/tmp/junit_FSControllerTest8", null, null);
		
		if (controller.canPrune(1))
			System.out.println("can prune");
		else
			System.out.println("cannot prune !!!");
		
		// Second variant: each of nodes 1 and 2 loops back to itself on observation 0.
		controller._node2obs2node[1][0] = 1; 
		controller._node2obs2node[2][0] = 2;
		
		controller.print_dot("/tmp/junit_FSControllerTest9", null, null);
		
		if (controller.canPrune(1))
			System.out.println("can prune");
		else
			System.out.println("cannot prune !!!");
		
		// Third variant: both go to node 1 on observation 0.
		controller._node2obs2node[1][0] = 1; 
		controller._node2obs2node[2][0] = 1;
		
		controller.print_dot("/tmp/junit_FSControllerTest10", null, null);
		
		if (controller.canPrune(1))
			System.out.println("can prune");
		else
			System.out.println("cannot prune !!!");
	}
	
	@Test
	public void test_RepeatedTreesPartial() throws Exception {
		
		// This starts from the two loops used above; for every controller that follows, the
		// incremental and non-incremental checks must agree.
		FSController controller = new FSController(5, 1);
		controller._node2action[0] = 1; 
		controller._node2action[1] = 2;
		controller._node2action[2] = 1;
		controller._node2action[3] = 2;
		
		controller._node2obs2node[0][0] = 1;
		controller._node2obs2node[1][0] = 0;
		controller._node2obs2node[2][0] = 3;
		controller._node2obs2node[3][0] = 2;
		
		controller.print_dot("/tmp/PartialTest1_yes", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 
		
		controller._node2obs2node[1][0] = -1;
		controller._node2obs2node[3][0] = -1;

		controller.print_dot("/tmp/PartialTest2_no", null, null);
		Assert.assertTrue  ("non-incremental should be false ", !controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be false ", !controller.RepeatedTreesPartialIncremental()); 
		
		// Restoring node 3's edge makes nodes 2 and 3 a full loop again while node 1 stays cut.
		// Node 0's defined part, action 1 then action 2, matches the start of node 2's loop, yet
		// both checks must still report false.
		controller._node2obs2node[3][0] = 2;

		controller.print_dot("/tmp/PartialTest3_no", null, null);
		Assert.assertTrue  ("non-incremental should be false ", !controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be false ", !controller.RepeatedTreesPartialIncremental());
		
		// -----------------------------------------------------
		controller = new FSController(5, 2);
		// This is the test_redundantNodes wiring: nodes 1 and 2 match on action and successors
		// even though node 3 lacks an action, and that is enough for true.
		controller._node2action[0] = 2; 
		controller._node2action[1] = 1;
		controller._node2action[2] = 1;
		
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 1;
		controller._node2obs2node[1][0] = 3; controller._node2obs2node[1][1] = 4;
		controller._node2obs2node[2][0] = 3; controller._node2obs2node[2][1] = 4;
		controller._node2obs2node[3][0] = 3; 
			
		controller.print_dot("/tmp/PartialTest4_yes", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 
		
		// -----------------------------------------------------
		controller = new FSController(5, 2);
		controller._node2action[0] = 2; 
		controller._node2action[1] = 1;
		controller._node2action[2] = 1;
		controller._node2action[3] = 3; 
		controller._node2action[4] = 4;
		
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 2;
		controller._node2obs2node[1][0] = 3; controller._node2obs2node[1][1] = 4;
		controller._node2obs2node[2][0] = 3; controller._node2obs2node[2][1] = 4;
		controller._node2obs2node[3][0] = 3; controller._node2obs2node[3][1] = 2;
		controller._node2obs2node[4][0] = 2; controller._node2obs2node[4][1] = 3;
		
		controller.print_dot("/tmp/PartialTest5_yes", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 
		
		// -----------------------------------------------------
		controller = new FSController(5, 2);
		// This is test_canPrune's first graph, where nodes 1 and 2 point to each other on
		// observation 0; both checks must answer true here and for the two rewirings that follow.
		controller._node2action[0] = 2; 
		controller._node2action[1] = 1;
		controller._node2action[2] = 1;
		controller._node2action[3] = 3; 
		controller._node2action[4] = 4;
		
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 2;
		controller._node2obs2node[1][0] = 2; controller._node2obs2node[1][1] = 4;
		controller._node2obs2node[2][0] = 1; controller._node2obs2node[2][1] = 4;
		
		controller.print_dot("/tmp/PartialTest6_yes", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 		

		// -----------------------------------------------------
		
		controller._node2obs2node[1][0] = 1; 
		// Nodes 1 and 2 now each loop to themselves on observation 0.
		controller._node2obs2node[2][0] = 2;
		
		controller.print_dot("/tmp/PartialTest7_yes", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 		
	
		// -----------------------------------------------------
		
		controller._node2obs2node[1][0] = 1; 
		// Both nodes now go to node 1 on observation 0, so they share every successor.
		controller._node2obs2node[2][0] = 1;
		
		controller.print_dot("/tmp/PartialTest8_yes", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 		

		// -----------------------------------------------------
		
		controller = new FSController(5, 1);
		// Nodes 0 and 1 both take action 1 and go to node 2, which has no edges, so they match
		// outright.
		controller._node2action[0] = 1;  controller._node2action[1] = 1; controller._node2action[2] = 2; 
		controller._node2obs2node[0][0] = 2;
		controller._node2obs2node[1][0] = 2; 

		controller.print_dot("/tmp/PartialTest9_yes", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 
		
		// -----------------------------------------------------
		
		controller = new FSController(5, 2);
		// Nodes 0, 1 and 2 all take action 1 and go to node 3 on observation 1. On observation 0
		// each steps to the next node of the cycle 0, 1, 2, so any two of them behave alike.
		controller._node2action[0] = 1;  controller._node2action[1] = 1; controller._node2action[2] = 1; 
		// the first output of node 2 leads back to node 0
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 3; 
		controller._node2obs2node[1][0] = 2; controller._node2obs2node[1][1] = 3;
		controller._node2obs2node[2][0] = 0; controller._node2obs2node[2][1] = 3;

		controller.print_dot("/tmp/PartialTest10_yes", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 
		
		// -----------------------------------------------------
		
		controller = new FSController(5, 2);
		// Trace: nodes 0 and 2 take action 1 and both go to node 3 on observation 1. On
		// observation 0 they go to nodes 1 and 3, which take action 2, go to node 3 on observation
		// 1, and go to nodes 2 and 0 on observation 0. That closes the pairing of 0 with 2 and 1
		// with 3.
		controller._node2action[0] = 1;  controller._node2action[1] = 2; controller._node2action[2] = 1; 
		controller._node2action[3] = 2;
		
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 3; 
		controller._node2obs2node[1][0] = 2; controller._node2obs2node[1][1] = 3;
		controller._node2obs2node[2][0] = 3; controller._node2obs2node[2][1] = 3;
		controller._node2obs2node[3][0] = 0; controller._node2obs2node[3][1] = 3;
		
		controller.print_dot("/tmp/PartialTest11_yes", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 
		
		// -----------------------------------------------------
		controller = new FSController(6, 2);
		// Trace: pairing nodes 0, 2 and 4, and nodes 1, 3 and 5, holds on every edge. For example,
		// nodes 0 and 4 both take action 1, go to nodes 1 and 5 on observation 0, and go to nodes
		// 0 and 4 on observation 1, so nodes 0 and 2 form a repeated pair.
		controller._node2action[0] = 1;  controller._node2action[1] = 2; controller._node2action[2] = 1; 
		controller._node2action[3] = 2;  controller._node2action[4] = 1; controller._node2action[5] = 2;
		
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 0; 
		controller._node2obs2node[1][0] = 1; controller._node2obs2node[1][1] = 0;
		controller._node2obs2node[2][0] = 3; controller._node2obs2node[2][1] = 2;
		controller._node2obs2node[3][0] = 3; controller._node2obs2node[3][1] = 4;
		controller._node2obs2node[4][0] = 5; controller._node2obs2node[4][1] = 4;
		controller._node2obs2node[5][0] = 5; controller._node2obs2node[5][1] = 2;
		
		controller.print_dot("/tmp/PartialTest12_yes", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 

		// -----------------------------------------------------
		
		controller = new FSController("data/junittests/tiger_9nodes_2.txt");
		// In these file-based cases, the expected true or false depends entirely on the contents
		// of the tiger files.
		controller.print_dot("/tmp/junittmp", null, null);
		Assert.assertTrue  ("non-incremental should be true ", controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be true ", controller.RepeatedTreesPartialIncremental()); 

		// -----------------------------------------------------
		
		
		controller = new FSController("data/junittests/tiger_9nodes.txt");
		controller.print_dot("/tmp/junittmp", null, null);
		Assert.assertTrue  ("non-incremental should be false", !controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be false ", !controller.RepeatedTreesPartialIncremental()); 

		// -----------------------------------------------------
		
		controller = new FSController("data/junittests/tiger_6nodes.txt");
		controller.print_dot("/tmp/junittmp", null, null);
		Assert.assertTrue  ("non-incremental should be false", !controller.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue  ("incremental should be false ", !controller.RepeatedTreesPartialIncremental()); 
	}
	

	@Test
	public void test_saveController() throws Exception {
		// A partial controller: its unset action and edges (-1) must come back as they were.
		FSController controller = new FSController(3, 2);
		controller._node2action[0] = 2; controller._node2action[1] = 0;
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 2;
		controller._node2obs2node[1][1] = 0;
		controller.saveController("/tmp/junit_FSControllerTest_saved.txt");
		FSController read = new FSController("/tmp/junit_FSControllerTest_saved.txt");
		// assertArrayEquals on int[][] compares the nested rows element by element, so any action
		// or edge that changes in saving or reading, -1 entries included, fails the check.
		Assert.assertArrayEquals(controller._node2action, read._node2action);
		Assert.assertArrayEquals(controller._node2obs2node, read._node2obs2node);
	}

	@Test
	public void test_makeStep() throws Exception {
		// tiger_6nodes: listen in 0, tiger-left leads to 1 (listen), again to 3 (open-right),
		// then tiger-right to 5 (listen).
		FSController controller = new FSController("data/junittests/tiger_6nodes.txt");
		// makeStep starts from _currentNode, so that is set first. Each call takes an observation,
		// moves the current node and returns the action of the node it moves to. For example, the
		// second step goes from node 1 to node 3 and returns 2, the open-right action.
		controller._currentNode = 0;
		Assert.assertEquals(0, controller.makeStep(0));
		Assert.assertEquals(2, controller.makeStep(0));
		Assert.assertEquals(3, controller._currentNode);
		Assert.assertEquals(0, controller.makeStep(1));
		Assert.assertEquals(5, controller._currentNode);
	}

	@Test
	public void test_canPartialBeFullySpecified() throws Exception {
		// 0 -> 1 on both observations, 1 -> 0 on observation 0 only; nodes 2 and 3 are unreachable,
		// 3 fully set and 2 without action.
		FSController controller = new FSController(4, 2);
		controller._node2action[0] = 0; controller._node2action[1] = 1; controller._node2action[3] = 2;
		controller._node2obs2node[0][0] = 1; controller._node2obs2node[0][1] = 1;
		controller._node2obs2node[1][0] = 0;
		controller._node2obs2node[3][0] = 3; controller._node2obs2node[3][1] = 3;
		// The expected pairs show two things. The second element is the number of nodes reached
		// from node 0. The first is 1 only when all of those nodes have an action and every edge.
		// Here nodes 0 and 1 are reached and node 1 lacks its observation-1 edge, giving (0, 2);
		// node 3 is complete but never reached, so it is not counted.
		Pair<Integer, Integer> full = controller.canPartialBeFullySpecified();
		Assert.assertEquals(0, (int) full.first);
		Assert.assertEquals(2, (int) full.second);
		// Completing the reachable part is enough, whatever node 2 lacks.
		controller._node2obs2node[1][1] = 1;
		full = controller.canPartialBeFullySpecified();
		Assert.assertEquals(1, (int) full.first);
		Assert.assertEquals(2, (int) full.second);
		// Reaching node 2, which has no action, makes it partial again.
		controller._node2obs2node[1][1] = 2;
		// Node 2 joins the reached set, which raises the count to 3.
		full = controller.canPartialBeFullySpecified();
		Assert.assertEquals(0, (int) full.first);
		Assert.assertEquals(3, (int) full.second);
	}

}
