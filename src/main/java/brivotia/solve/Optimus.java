package brivotia.solve;

import fenrotro.Pair;
import fenrotro.PairDoubleObj;

import brivotia.common.AlphaVector;
import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.bounds.FIBMTJ;
import brivotia.solve.bounds.LBData;
import brivotia.solve.bounds.UBData;
import brivotia.solve.bounds.UpperBound;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * Tightens an upper bound at the initial belief. It repeatedly solves FIB on an augmented POMDP
 * whose extra states stand for stored beliefs, and keeps the lowest of the stored value and two
 * one-step lookaheads.
 */
public class Optimus {

	private POMDPFlatMTJ _pomdp;
	
	
	/**
	 * Only the reference is kept. Each run reads _pomdp and never modifies it.
	 */
	public Optimus(POMDPFlatMTJ pomdp) throws Exception{
		_pomdp = pomdp;
	}
	
	
	public void optimusOnePoint(int verbose) throws Exception{
		long startTime = System.currentTimeMillis();
		
		// Set before the first UpperBound.getBound call, which Lookahead makes on every
		// observation.
		UpperBound.setUBTypeLP();
		
		//the structure that holds the current upper bound data (beliefs, alpha vectors, etc)
		UBData ubData = new UBData();
		
		//the underlying (FIB) solver that will be used to compute an upper bound
		FIBMTJ fib = new FIBMTJ();
		// The first pass uses a looser tolerance (1e-3) than the later passes on the augmented
		// problems (1e-6).
		fib.solve(_pomdp, 1e-3, 0);
		
		//set the initial bound, as computed by FIB solver (this should be computed by a routine)
		for(double[] q : fib._Q)
			ubData._alphaVectorsSet.add(new AlphaVector(q));
		
		double ubCurrent = fib.getBound(_pomdp._initBelief);
		System.out.println("the initial FIB upper bound in the initial belief state " + ubCurrent);
		ubData._beliefsValuesMap.put(_pomdp._initBelief, ubCurrent);
		// Lookahead and constructAugmentedPOMDP read the arrays, not the map, so the arrays must
		// be reloaded after every map change.
		ubData.reloadArrays();
		
		//lookahead in the initial belief, to make sure that the given  point is a real improvement (on FIB)
		Pair<Integer, Double> actionAndUB1 = Lookahead(_pomdp, _pomdp._initBelief, ubData);
		double lookaheadUB1 = actionAndUB1.second;
		
		// The stored value is replaced only when the lookahead is strictly lower, so it never
		// rises.
		if(ubCurrent > lookaheadUB1){
			ubCurrent = lookaheadUB1;
			System.out.println("the initial FIB upper bound in the initial belief state " + ubCurrent);
			ubData._beliefsValuesMap.put(_pomdp._initBelief, ubCurrent);
			ubData.reloadArrays();
		}

		int numIter = 1;
		double oldUb;

		//main loop for further improvements
		do{

			//construct the new POMDP that has actions with conditional reward
			POMDPFlatMTJ fib_pomdp = POMDPFlatMTJ.constructAugmentedPOMDP(_pomdp, ubData._beliefs, ubData._values, ubData._alphaVectors);
			
			//compute a fib on the new problem
			fib.solve(fib_pomdp, 1e-6, 0);
	
			//update alpha vectors
			ubData._alphaVectorsSet.clear();
			// Augmented Q rows hold _numS entries for the original states followed by one per
			// stored belief. Only the first _numS are copied. With 2 states and 5 beliefs a row
			// has 7 entries and indices 0-1 are kept.
			for(double[] q : fib._Q){
				double[] newAlpha = new double[_pomdp._numS];
				System.arraycopy(q, 0, newAlpha, 0, _pomdp._numS);
				ubData._alphaVectorsSet.add(new AlphaVector(newAlpha));
			}
			ubData.reloadAlphaArray();
			
			//update the POMDP belief states values
			//TODO update along with the initial belief state
			for(int belId = 0; belId < ubData._beliefs.length; belId++){
				double maxV = Double.NEGATIVE_INFINITY;
				for(int a = 0; a < _pomdp._numA; a++){
					// Column _numS + belId is the augmented state for _beliefs[belId]. This relies
					// on the array keeping the order it had when fib_pomdp was built.
					double tmp = fib._Q[a][_pomdp._numS + belId];
					if(tmp > maxV)
						maxV = tmp;
				}
				// The initial belief is among _beliefs, so its stored value is overwritten here
				// too.
				ubData._beliefsValuesMap.put(ubData._beliefs[belId], maxV);
			}
			// The belief set itself is unchanged, so only the values array needs reloading.
			ubData.reloadValuesArray();
			
			//create the new ubData for the FIB solution
			UBData ubData2 = new UBData();
			// Keeps the full-length rows so ubData2 bounds beliefs over fib_pomdp's state space,
			// while ubData stays on the original one.
			for(double[] q : fib._Q)
				ubData2._alphaVectorsSet.add(new AlphaVector(q));
			double ubCurrent2 = fib.getBound(fib_pomdp._initBelief);
			ubData2._beliefsValuesMap.put(fib_pomdp._initBelief, ubCurrent2);
			ubData2.reloadArrays();

			//lookahead in the initial belief, to make sure that the new point is a real improvement (on FIB) in the initial belief state
			Pair<Integer, Double> actionAndUB2 = Lookahead(fib_pomdp, fib_pomdp._initBelief, ubData2);
			double lookaheadUB2 = actionAndUB2.second;
			
			//take the minimum of the bounds, as the final upper bound
			oldUb = ubCurrent;
			// Unboxing throws NullPointerException if the initial belief is not a key.
			ubCurrent = ubData._beliefsValuesMap.get(_pomdp._initBelief);
			Pair<Integer, Double> actionAndUB = Lookahead(_pomdp, _pomdp._initBelief, ubData);
			double lookaheadUB = actionAndUB.second;
			
			// This overrides the earlier assignment. The loop compares the value stored before the
			// lookaheads with the result after them.
			oldUb = ubCurrent;
			if(ubCurrent > lookaheadUB){
				ubCurrent = lookaheadUB;
				ubData._beliefsValuesMap.put(_pomdp._initBelief, lookaheadUB);
			}
			
			// lookaheadUB2 comes from the augmented problem but is compared with the
			// original-space bound.
			if(ubCurrent > lookaheadUB2){
				ubCurrent = lookaheadUB2;
				ubData._beliefsValuesMap.put(_pomdp._initBelief, lookaheadUB2);
			}
			ubData.reloadValuesArray();
			
			System.out.println("the upper bound in the initial belief after " + numIter + " iterations is " + ubCurrent);
			
			// numIter starts at 1 and the check follows the increment, so at most 19 passes run.
			// The loop also ends once neither lookahead lowers the bound by more than 1e-16.
			numIter++;
		}while(Math.abs(oldUb -ubCurrent)>1e-16 && numIter < 20);

		
	}
	
	
	public void optimus5Points(int verbose) throws Exception{
		long startTime = System.currentTimeMillis();
		
		UpperBound.setUBTypeLP();
		
		//the structure that holds the current upper bound data (beliefs, alpha vectors, etc)
		UBData ubData = new UBData();
		
		//the underlying (FIB) solver that will be used to compute an upper bound
		FIBMTJ fib = new FIBMTJ();
		fib.solve(_pomdp, 1e-3, 0);
		
		//set the initial bound, as computed by FIB solver (this should be computed by a routine)
		for(double[] q : fib._Q)
			ubData._alphaVectorsSet.add(new AlphaVector(q));
		
		double ubCurrent = fib.getBound(_pomdp._initBelief);
		System.out.println("the initial FIB upper bound in the initial belief state " + ubCurrent);
		
		ubData._beliefsValuesMap.put(_pomdp._initBelief, ubCurrent);
		//add some fixed points from the belief space, also!
		SparseVector point1 = new SparseVector(_pomdp._numS); point1.set(0, 0.97); point1.set(1, 0.03); ubData._beliefsValuesMap.put(point1, fib.getBound(point1));
		SparseVector point2 = new SparseVector(_pomdp._numS); point2.set(0, 0.03); point2.set(1, 0.97); ubData._beliefsValuesMap.put(point2, fib.getBound(point2));
		SparseVector point3 = new SparseVector(_pomdp._numS); point3.set(0, 0.85); point3.set(1, 0.15); ubData._beliefsValuesMap.put(point3, fib.getBound(point3));
		SparseVector point4 = new SparseVector(_pomdp._numS); point4.set(0, 0.15); point4.set(1, 0.85); ubData._beliefsValuesMap.put(point4, fib.getBound(point4));
		
		// Reloaded once, after the initial belief and all four points are in the map.
		ubData.reloadArrays();
		
		int numIter = 1;
		double oldUb;
		
		//main loop for further improvements
		do{

			//construct the new POMDP that has actions with conditional reward
			POMDPFlatMTJ fib_pomdp = POMDPFlatMTJ.constructAugmentedPOMDP(_pomdp, ubData._beliefs, ubData._values, ubData._alphaVectors);
			
			//compute a fib on the new problem
			fib.solve(fib_pomdp, 1e-6, 0);

			//update alpha vectors
			ubData._alphaVectorsSet.clear();
			for(double[] q : fib._Q){
				double[] newAlpha = new double[_pomdp._numS];
				System.arraycopy(q, 0, newAlpha, 0, _pomdp._numS);
				ubData._alphaVectorsSet.add(new AlphaVector(newAlpha));
			}
			ubData.reloadAlphaArray();
			
			//update the POMDP belief states values
			//TODO update along with the initial belief state
			for(int belId = 0; belId < ubData._beliefs.length; belId++){
				double maxV = Double.NEGATIVE_INFINITY;
				for(int a = 0; a < _pomdp._numA; a++){
					double tmp = fib._Q[a][_pomdp._numS + belId];
					if(tmp > maxV)
						maxV = tmp;
				}
				ubData._beliefsValuesMap.put(ubData._beliefs[belId], maxV);
			}
			ubData.reloadValuesArray();

			//create the new ubData for the FIB solution
			UBData ubData2 = new UBData();
			for(double[] q : fib._Q)
				ubData2._alphaVectorsSet.add(new AlphaVector(q));
			double ubCurrent2 = fib.getBound(fib_pomdp._initBelief);
			ubData2._beliefsValuesMap.put(fib_pomdp._initBelief, ubCurrent2);
			ubData2.reloadArrays();
			Pair<Integer, Double> actionAndUB2 = Lookahead(fib_pomdp, fib_pomdp._initBelief, ubData2);
			double lookaheadUB2 = actionAndUB2.second;
			
			//take the minimum of the bounds, as the final upper bound
			oldUb = ubCurrent;
			ubCurrent = ubData._beliefsValuesMap.get(_pomdp._initBelief);
			Pair<Integer, Double> actionAndUB = Lookahead(_pomdp, _pomdp._initBelief, ubData);
			double lookaheadUB = actionAndUB.second;
			
			oldUb = ubCurrent;
			if(ubCurrent > lookaheadUB){
				ubCurrent = lookaheadUB;
				ubData._beliefsValuesMap.put(_pomdp._initBelief, lookaheadUB);
			}
			
			if(ubCurrent > lookaheadUB2){
				ubCurrent = lookaheadUB2;
				ubData._beliefsValuesMap.put(_pomdp._initBelief, lookaheadUB2);
			}
			ubData.reloadValuesArray();
			
			System.out.println("the upper bound in the initial belief after " + numIter + " iterations is " + ubCurrent);
			
			numIter++;
		}while(Math.abs(oldUb -ubCurrent)>1e-16 && numIter < 20);

		
	}

	
	
	public void optimusAlphaVectors(int verbose) throws Exception{
		// Used only for the diagnostic prints inside the loop.
		SparseVector queryBelief = new SparseVector(_pomdp._numS);
		queryBelief.set(0, 0.55);
		queryBelief.set(1, 0.45);
		long startTime = System.currentTimeMillis();
		
		UpperBound.setUBTypeLP();
		
		//the structure that holds the current upper bound data (beliefs, alpha vectors, etc)
		UBData ubData = new UBData();
		
		//the underlying (FIB) solver that will be used to compute an upper bound
		FIBMTJ fib = new FIBMTJ();
		fib.solve(_pomdp, 1e-3, 0);
		
		//set the initial bound, as computed by FIB solver (this should be computed by a routine)
		for(double[] q : fib._Q)
			ubData._alphaVectorsSet.add(new AlphaVector(q));
		
		double ubCurrent = fib.getBound(_pomdp._initBelief);
		System.out.println("the initial FIB upper bound in the initial belief state " + ubCurrent);
		
		ubData._beliefsValuesMap.put(_pomdp._initBelief, ubCurrent);
		System.out.println("query on original FIB = " + fib.getBound(queryBelief));
		//add some fixed points from the belief space, also!
		SparseVector point1 = new SparseVector(_pomdp._numS); point1.set(0, 0.97); point1.set(1, 0.03); ubData._beliefsValuesMap.put(point1, fib.getBound(point1));
		SparseVector point2 = new SparseVector(_pomdp._numS); point2.set(0, 0.03); point2.set(1, 0.97); ubData._beliefsValuesMap.put(point2, fib.getBound(point2));
		SparseVector point3 = new SparseVector(_pomdp._numS); point3.set(0, 0.85); point3.set(1, 0.15); ubData._beliefsValuesMap.put(point3, fib.getBound(point3));
		SparseVector point4 = new SparseVector(_pomdp._numS); point4.set(0, 0.15); point4.set(1, 0.85); ubData._beliefsValuesMap.put(point4, fib.getBound(point4));
		
		ubData.reloadArrays();
		// The second element of the bound on the initial data. It is re-evaluated with each newly
		// solved fib below.
		SparseVector queryCOriginal = UpperBound.getBound(queryBelief, ubData._beliefs, ubData._values, ubData._alphaVectors).second;
		
		int numIter = 1;
		double oldUb;
		
		//main loop for further improvements
		do{
			//construct the new POMDP that has actions with conditional reward
			POMDPFlatMTJ fib_pomdp = POMDPFlatMTJ.constructAugmentedPOMDP(_pomdp, ubData._beliefs, ubData._values, ubData._alphaVectors);
			
			//compute a fib on the new problem
			fib.solve(fib_pomdp, 1e-6, 0);

			
			//update alpha vectors
			ubData._alphaVectorsSet.clear();
			for(double[] q : fib._Q){
				double[] newAlpha = new double[_pomdp._numS];
				System.arraycopy(q, 0, newAlpha, 0, _pomdp._numS);
				ubData._alphaVectorsSet.add(new AlphaVector(newAlpha));
			}
			ubData.reloadAlphaArray();
			
			//update the POMDP belief states values
			//TODO update along with the initial belief state
			for(int belId = 0; belId < ubData._beliefs.length; belId++){
				double maxV = Double.NEGATIVE_INFINITY;
				for(int a = 0; a < _pomdp._numA; a++){
					double tmp = fib._Q[a][_pomdp._numS + belId];
					if(tmp > maxV)
						maxV = tmp;
				}
				ubData._beliefsValuesMap.put(ubData._beliefs[belId], maxV);
			}
			ubData.reloadValuesArray();

			//create the new ubData for the FIB solution
			UBData ubData2 = new UBData();
			for(double[] q : fib._Q)
				ubData2._alphaVectorsSet.add(new AlphaVector(q));
			double ubCurrent2 = fib.getBound(fib_pomdp._initBelief);
			ubData2._beliefsValuesMap.put(fib_pomdp._initBelief, ubCurrent2);
			ubData2.reloadArrays();
			Pair<Integer, Double> actionAndUB2 = Lookahead(fib_pomdp, fib_pomdp._initBelief, ubData2);
			double lookaheadUB2 = actionAndUB2.second;
			
			//take the minimum of the bounds, as the final upper bound
			oldUb = ubCurrent;
			ubCurrent = ubData._beliefsValuesMap.get(_pomdp._initBelief);
			Pair<Integer, Double> actionAndUB = Lookahead(_pomdp, _pomdp._initBelief, ubData);
			double lookaheadUB = actionAndUB.second;
			
			oldUb = ubCurrent;
			if(ubCurrent > lookaheadUB){
				ubCurrent = lookaheadUB;
				ubData._beliefsValuesMap.put(_pomdp._initBelief, lookaheadUB);
			}
			
			if(ubCurrent > lookaheadUB2){
				ubCurrent = lookaheadUB2;
				ubData._beliefsValuesMap.put(_pomdp._initBelief, lookaheadUB2);
			}
			ubData.reloadValuesArray();
			
			System.out.println("the upper bound in the initial belief after " + numIter + " iterations is " + ubCurrent);
			PairDoubleObj<SparseVector> val = UpperBound.getBound(queryBelief, ubData._beliefs, ubData._values, ubData._alphaVectors);
			double query = val.first;
			System.out.println("query eval in iteration " + numIter + " is " + query);
			
			// fib was last solved on fib_pomdp, so val.second is evaluated against the augmented
			// solution.
			double query2 = fib.getBound(val.second);
			System.out.println("query eval in iteration " + numIter + " is " + query2);

			double query3 = fib.getBound(queryCOriginal);
			System.out.println("query eval in iteration " + numIter + " is " + query3);
			
			SparseVector b1 = new SparseVector(_pomdp._numS);
			// b1 is normalized, but nothing reads it after this point.
			_pomdp._TO[0][0].transMult(_pomdp._initBelief, b1);//check if correct
			double sum = b1.sum();
			b1.scale(1/sum);
			
			PairDoubleObj<SparseVector> val2 = UpperBound.getBound(queryBelief, ubData._beliefs, ubData._values, ubData._alphaVectors);
			SparseVector b1long = new SparseVector(fib_pomdp._numS);
			fib_pomdp._TO[0][0].transMult(fib_pomdp._initBelief, b1long);//check if correct
			sum = b1long.sum();
			// If the observation has zero probability, 1/sum is Infinity and the printed vector
			// holds NaN or infinite entries.
			b1long.scale(1/sum);
			
			
			System.out.println(val2.second.toStr() + " - " + b1long.toStr());
			
			numIter++;
		}while(Math.abs(oldUb -ubCurrent)>1e-16 && numIter < 20);

		
	}

	

	
	
	
	/**
	 * Returns the action with the highest one-step upper bound and that bound: b·R[a] + gamma *
	 * sum over o of the bound at the successor of (a, o).
	 */
	public Pair<Integer, Double> Lookahead(
			POMDPFlatMTJ pomdp, 
			SparseVector belief, 
			UBData ubData) throws Exception{
		
		//result holders within the loop
		double 			ubVal;
		
		//results holders from the loop over actions
		double			ubBestVal = Double.NEGATIVE_INFINITY;
		// With no actions this stays -1, and the value stays NEGATIVE_INFINITY.
		int				ubBestActId = -1;
		
		//temporary variables needed in the loop over actions
		SparseVector 	nextBelief = new SparseVector(pomdp._numS);
		double 			ubActVal;
		
	
		for(int a = 0; a < pomdp._numA; a++){
			ubActVal = belief.dot(pomdp._R[a]);
			
			for(int o = 0; o < pomdp._numObs; o++){
				// The successor is passed to getBound without normalizing.
				pomdp._TO[a][o].transMult(belief, nextBelief);//check if correct
				ubVal = UpperBound.getBound(nextBelief, ubData._beliefs, ubData._values, ubData._alphaVectors).first;
				ubActVal += pomdp._gamma * ubVal;
			}
			
			// A strict comparison keeps the lowest action index on ties.
			if(ubActVal > ubBestVal){
				ubBestVal = ubActVal;
				ubBestActId = a;
			}
		}
		
		return new Pair<Integer, Double>(ubBestActId, ubBestVal);

	}

	
	/**
	 * The data paths are relative to the working directory. The GapMin tests run before the
	 * Optimus variants.
	 */
	public static void main(String[] args) throws Exception{

		//test the GapMin procedure
		testGapMinCheapEaten();
		testGapMinTiger75();
		
		
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.75.POMDP", 0);

		Optimus planner = new Optimus(pomdp);
		
		planner.optimusOnePoint(1);
		planner.optimus5Points(1);
		planner.optimusAlphaVectors(1);

		
		
		GapMin gapMin = new GapMin(pomdp);
		Pair<LBData, UBData> policy = gapMin.solve(0);
		SparseVector queryBelief = new SparseVector(pomdp._numS);
		queryBelief.set(0, 0.66);
		queryBelief.set(1, 0.34);
		
		// policy.first is the LBData, so these are lower-bound alpha vectors evaluated at the
		// 0.66/0.34 query.
		for(double[] alpha : policy.first._alphaVectors){
			for(int i = 0; i < alpha.length; i++)
				System.out.print(alpha[i] + " ");
			System.out.println();
			System.out.println("init ub value is " + queryBelief.dot(alpha));
		}

	}

	public static void testGapMinTiger75() throws Exception{
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.75.POMDP", 0);

		GapMin gapMin = new GapMin(pomdp);
		Pair<LBData, UBData> policy = gapMin.solve(0);

		for(double[] alpha : policy.second._alphaVectors)
			System.out.println("init ub value is " + pomdp._initBelief.dot(alpha));
		
		// Concatenation prints "null" if the initial belief is not a key.
		System.out.println("the final upper bound in the initial belief is " + policy.second._beliefsValuesMap.get(pomdp._initBelief));
			
	}

	public static void testGapMinCheapEaten() throws Exception{
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tigerCheapEaten.75.POMDP", 0);

		GapMin gapMin = new GapMin(pomdp);
		Pair<LBData, UBData> policy = gapMin.solve(0);

		for(double[] alpha : policy.second._alphaVectors)
			System.out.println("init ub value is " + pomdp._initBelief.dot(alpha));
		
		System.out.println("the final upper bound in the initial belief is " + policy.second._beliefsValuesMap.get(pomdp._initBelief));
			
	}

}
