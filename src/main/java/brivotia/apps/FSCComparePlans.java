/*
 * Loads two finite-state controllers from files and checks that both choose the same action along
 * every observation sequence up to a given depth. traverse walks all sequences depth-first. Before
 * each step it sets each controller's _currentNode to the node pair being explored. It then reads
 * _currentNode after makeStep as the next node. path holds the observations leading to the current
 * pair and is printed when the actions differ. main first checks that observation counts and
 * start-node actions match, then starts traverse at node 0 in both controllers.
 */
package brivotia.apps;

import java.util.LinkedList;
import java.util.List;

import brivotia.solve.fsc.FSController;

public class FSCComparePlans {
	
	/*compare two controllers each with a different complexity and check if 
	 * the controller plans are the same when rolled depth layers of the belief tree*/
	public static void traverse(FSController controller1, FSController controller2, int depth, int currNode1, int currNode2, List<Integer> path) throws Exception{
		// Each level tries every observation, so depth d compares numObs + numObs^2 + ... +
		// numObs^d steps; for example, 2 observations and depth 3 give 2+4+8 = 14 comparisons.
		if(depth == 0){
			return;
		}
		
		int numObs = controller1.getNumObs();
		
		for(int o=0; o<numObs; ++o){
			// The reset is needed because recursion for the previous observation left both
			// controllers in deeper nodes.
			controller1._currentNode = currNode1;
			controller2._currentNode = currNode2;
			int a1 = controller1.makeStep(o);
			int a2 = controller2.makeStep(o);
			if (a1 != a2){				
				System.err.println("controllers differ " + a1 + " != " + a2 + " in nodes (" + controller1._currentNode  + " " + controller2._currentNode + ") after observing: ");
				for(int x : path){
					System.err.print(x + " ");
				}				
				System.err.print(o +" <<<");
				throw new Exception("test failed");
			}
			
			
			path.add(o);			
			traverse(controller1, controller2, depth-1, controller1._currentNode, controller2._currentNode, path);
			// Removing the last observation restores path for the next sibling observation.
			path.remove(path.size()-1);
		}
	}
	
	public static void main(String[] args){
		try{
			//read args
			FSController controller1;
			FSController controller2;
			int maxDepth;
						
			controller1 = new FSController(args[0]);
			controller2 = new FSController(args[1]);
			maxDepth = Integer.parseInt(args[2]);
						
			if (controller1.getNumObs() != controller2.getNumObs()){
				throw new Exception("both controllers have to have the same number of observations");
			}
			
			// Only the start node's action is compared here, because traverse compares only
			// actions returned by makeStep.
			if (controller1._node2action[0] != controller2._node2action[0])
				throw new Exception("controllers differ " + controller1._node2action[0] + " != " + controller2._node2action[0] + " in the start nodes");
			traverse(controller1, controller2, maxDepth, 0, 0, new LinkedList<Integer>());					
			System.out.println("controllers yield the same plan when compared to depth " + maxDepth);
		}catch(Exception e){
			e.printStackTrace();
			System.err.println(e.getMessage());
			// Any failure, including missing or unparsable arguments, prints usage and exits with
			// status 1.
			help();
			System.exit(1);
		}				
	}
	
	public static void help(){
		System.out.println("params: controller_file1 controller_file2 depth");
	}
}
