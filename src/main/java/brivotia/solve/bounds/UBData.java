/*
 * Holds upper-bound data as a set of alpha vectors and a map from belief points to their values,
 * and copies both into plain arrays in the form the bound routines take. _beliefs[i] and
 * _values[i] line up only because both are filled by iterating the same map. After any change to
 * the map or set, reload the arrays together through reloadArrays.
 */
package brivotia.solve.bounds;

import gnu.trove.iterator.TObjectDoubleIterator;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.HashSet;
import java.util.Set;

import brivotia.common.AlphaVector;
import brivotia.common.POMDPFlatMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

public class UBData 
{
	public double _ub;
	public Set<AlphaVector> _alphaVectorsSet = new HashSet<AlphaVector>();
	public TObjectDoubleMap<SparseVector> _beliefsValuesMap = new TObjectDoubleHashMap<SparseVector>();
	
	public double[][] _alphaVectors;
	public SparseVector[] _beliefs;
	public double[] _values;
	
	public UBData()
	{
		
	}
	
	public void reloadArrays()
	{
		reloadAlphaArray();
		reloadBeliefArray();
		reloadValuesArray();
	}
	
	public void reloadAlphaArray()
	{
		_alphaVectors = new double[_alphaVectorsSet.size()][];
		int i = 0;
		// Each row is the vector's own _array, so writing to a row changes the stored AlphaVector.
		for (AlphaVector v : _alphaVectorsSet)
			_alphaVectors[i++] = v._array;
	}
	
	public void reloadBeliefArray()
	{
		_beliefs = new SparseVector[_beliefsValuesMap.size()];
		
		final TObjectDoubleIterator<SparseVector> iter = _beliefsValuesMap.iterator();
		int i = 0;
		while(iter.hasNext())
		{
			iter.advance();
			_beliefs[i] = iter.key();
			i++;
		}
	}
	
	public void reloadValuesArray()
	{
		_values = new double[_beliefsValuesMap.size()];
		
		final TObjectDoubleIterator<SparseVector> iter = _beliefsValuesMap.iterator();
		int i = 0;
		while(iter.hasNext())
		{
			iter.advance();
			_values[i] = iter.value();
			i++;
		}
	}
	
	
	/**
	 * Until reloadArrays has run, the arrays are null and these loops fail.
	 */
	public void print()
	{
		for(double[] alpha : _alphaVectors)
			System.out.println("UB vector: " + POMDPFlatMTJ.toString(alpha));
		
		for(SparseVector b : _beliefs)
			System.out.println("Belief vector: " + b.toStr());
		
		for(int i = 0; i < _values.length; i++)
			System.out.println("Belief value: " + _values[i]);
	}
}
