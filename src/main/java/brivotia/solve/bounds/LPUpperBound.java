package brivotia.solve.bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fenrotro.PairDoubleObj;

import brivotia.solve.pbvi;

import no.uib.cipr.matrix.sparse.SparseVector;
import no.uib.cipr.matrix.sparse.SparseVectorMask;

import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

/**
 * Upper bound on a belief's value by linear interpolation: the belief is written as a nonnegative
 * combination of stored beliefs and corners (the corners valued at the per-state maxima of the
 * alpha vectors, as in SawToothUpperBound), at the least total value. The result pairs the bound,
 * capped by the evaluateBeliefPoint value, with the weights: the first numStates entries hold the
 * corner weights, and entry numStates+i holds the weight given to beliefSet[i].
 */
public class LPUpperBound {
	private static LPUpperBound _instance = null;
	
	private LPUpperBound()
	{
		
	}
	
	public static LPUpperBound getInstance()
	{
		if(_instance == null)
			_instance = new LPUpperBound();
		return _instance;
	}
	
	/**
	 * Interpolates over every state and every stored belief.
	 */
	public PairDoubleObj<SparseVector> getBound(SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors) throws Exception
	{
		final int numStates = belief.size();
		
		final double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);
		
		// As in the sawtooth code: a zero-mass belief gives a null coefficient vector, and only
		// then is an empty set accepted.
		if(belief.sum() < 1e-08)
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		
		if(beliefSet == null || beliefSet.length == 0)
			throw new Exception("ERROR: belief set cannot be empty here");
		
		final int[] states = new int[numStates];
		for(int s = 0; s < numStates; s++)
			states[s] = s;
		final boolean[] usedBeliefs = new boolean[beliefSet.length];
		Arrays.fill(usedBeliefs, true);
		
		return solve(belief, states, beliefSet, values, alphaVectors, usedBeliefs, true, QMDPub);
	}
	
	/**
	 * Same as getBound, but only the belief's nonzero states and the stored beliefs whose mass lies
	 * on them are used.
	 */
	public PairDoubleObj<SparseVector> getBoundNonZeroS(SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors) throws Exception
	{
		return getBoundOnSupport(belief, beliefSet, values, alphaVectors, null, true);
	}
	
	/**
	 * Same optimum as getBoundNonZeroS, from a linear program over the stored beliefs' weights
	 * only: the corners take what is left of the belief.
	 */
	public PairDoubleObj<SparseVector> getBoundNonZeroSNoCorners(SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors) throws Exception
	{
		return getBoundOnSupport(belief, beliefSet, values, alphaVectors, null, false);
	}
	
	/**
	 * Same as getBoundNonZeroSNoCorners, except beliefs flagged in removedBeliefs are skipped.
	 */
	public PairDoubleObj<SparseVector> getApproxNonZeroSNoCorners(SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors, boolean[] removedBeliefs) throws Exception
	{
		return getBoundOnSupport(belief, beliefSet, values, alphaVectors, removedBeliefs, false);
	}
	
	/**
	 * removedBeliefs may be null (no belief removed); it is read only for beliefs that pass the
	 * sum test, as in the sawtooth code.
	 */
	private PairDoubleObj<SparseVector> getBoundOnSupport(SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors, boolean[] removedBeliefs, boolean corners) throws Exception
	{
		final int numStates = belief.size();
		final int numBeliefs = (beliefSet != null ? beliefSet.length : 0);
		
		final double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);
		
		if(belief.sum() < 1e-08)
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		
		if(beliefSet == null || beliefSet.length == 0)
			throw new Exception("ERROR: belief set cannot be empty here");
		
		final SparseVectorMask beliefMask = belief.getMask();
		
		// note which beliefs remain compatible: all their mass lies on the belief's support
		final boolean[] compatibleBeliefs = new boolean[numBeliefs];
		int numCompatibleBeliefs = 0;
		for(int i = 0; i < numBeliefs; i++) {
			if(Math.abs(beliefSet[i].sum(beliefMask) - 1.0) < 1e-08 &&
			   (removedBeliefs == null || !removedBeliefs[i])) {
				compatibleBeliefs[i] = true;
				numCompatibleBeliefs++;
			}
		}
		
		// A single nonzero state or no compatible belief leaves only the corners: the
		// coefficients are the belief itself and the bound is the evaluateBeliefPoint value.
		if(beliefMask._used == 1 || numCompatibleBeliefs == 0)
		{
			final SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}
		
		return solve(belief, belief.getIndex(), beliefSet, values, alphaVectors, compatibleBeliefs, corners, QMDPub);
	}
	
	/**
	 * Solves the program over the given states and the flagged beliefs. With corners: minimise
	 * sum c_i v_i + sum w_s corner(s) subject to sum c_i B_i + sum w_s e_s = b. Without: minimise
	 * sum c_i (v_i - B_i.corner) subject to sum c_i B_i <= b, and the value is the corner value
	 * plus that minimum. The value is capped by QMDPub.
	 */
	private PairDoubleObj<SparseVector> solve(SparseVector belief, int[] states, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors, boolean[] usedBeliefs, boolean corners, double QMDPub) throws Exception
	{
		final int numStates = belief.size();
		final int numBeliefs = beliefSet.length;
		
		// corner point values
		final double[] cornerVals = new double[numStates];
		for(int s = 0; s < numStates; s++)
		{
			double maxVal = Double.NEGATIVE_INFINITY;
			for(int a = 0; a < alphaVectors.length; a++)
			{
				final double tmp = alphaVectors[a][s];
				if(maxVal < tmp)
				{
					maxVal = tmp;
				}
			}
			cornerVals[s] = maxVal;
		}
		
		// variables: the weights of the used beliefs, then (with corners) one per state. Without
		// corners a belief's cost is its improvement on the corner value at that point.
		int numUsed = 0;
		final int[] beliefIds = new int[numBeliefs];
		for(int bi = 0; bi < numBeliefs; bi++)
		{
			if(usedBeliefs[bi])
				beliefIds[numUsed++] = bi;
		}
		final int numVars = numUsed + (corners ? states.length : 0);
		
		final double[] objective = new double[numVars];
		for(int j = 0; j < numUsed; j++)
			objective[j] = values[beliefIds[j]] - (corners ? 0.0 : beliefSet[beliefIds[j]].dot(cornerVals));
		
		final List<LinearConstraint> constraints = new ArrayList<LinearConstraint>();
		for(int k = 0; k < states.length; k++)
		{
			final double[] row = new double[numVars];
			for(int j = 0; j < numUsed; j++)
				row[j] = beliefSet[beliefIds[j]].get(states[k]);
			if(corners)
			{
				row[numUsed + k] = 1.0;
				objective[numUsed + k] = cornerVals[states[k]];
			}
			constraints.add(new LinearConstraint(row, (corners ? Relationship.EQ : Relationship.LEQ), belief.get(states[k])));
		}
		
		final PointValuePair solution = new SimplexSolver().optimize(new LinearObjectiveFunction(objective, 0.0),
				new LinearConstraintSet(constraints), GoalType.MINIMIZE, new NonNegativeConstraint(true));
		final double[] x = solution.getPoint();
		
		// The solver sums the objective with an accurate linear combination, so exact values such
		// as 0.9 come out exactly. Without corners the corner value is added to the improvements.
		double vStar = solution.getValue() + (corners ? 0.0 : belief.dot(cornerVals));
		final SparseVector cStar = new SparseVector(numStates + numBeliefs);
		final SparseVector leftOver = belief.copy();
		for(int j = 0; j < numUsed; j++)
		{
			if(x[j] > 0)
			{
				cStar.set(numStates + beliefIds[j], x[j]);
				leftOver.add(-x[j], beliefSet[beliefIds[j]]);
			}
		}
		
		// the corner weights: the program's, or what is left of the belief. Weights are
		// nonnegative, so a negative round-off residue is dropped like a zero.
		for(int k = 0; k < states.length; k++)
		{
			final double w = (corners ? x[numUsed + k] : leftOver.get(states[k]));
			if(w > 0)
				cStar.set(states[k], w);
		}
		
		vStar = Math.min(vStar, QMDPub);
		
		return new PairDoubleObj<SparseVector>(vStar, cStar);
	}
}
