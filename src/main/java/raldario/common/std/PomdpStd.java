package raldario.common.std;

import raldario.common.BeliefState;
import raldario.common.CustomMatrix;
import raldario.common.CustomVector;

/**
 * A POMDP as read from a Cassandra .POMDP file. States, actions and observations are identified
 * by their index; the name arrays are null when the file gave counts.
 */
public class PomdpStd {
	
	private int _nrS, _nrA, _nrO;
	private double _gamma; // -1.0 when the file has no discount line
	private String[] _namesS, _namesA, _namesO;
	private CustomVector[] _R; // _R[a]: expected immediate reward of each state
	private CustomMatrix[] _T; // _T[a]: s x s'
	private CustomMatrix[] _O; // _O[a]: s' x o
	private BeliefState _init;
	
	public PomdpStd(double gamma, String[] namesS, String[] namesA, String[] namesO,
			CustomVector[] R, CustomMatrix[] T, CustomMatrix[] O, BeliefState init) {
		_nrS = T[0].getRawData().numRows();
		_nrA = T.length;
		_nrO = O[0].getRawData().numColumns();
		_gamma = gamma;
		_namesS = namesS;
		_namesA = namesA;
		_namesO = namesO;
		_R = R;
		_T = T;
		_O = O;
		_init = init;
	}
	
	public int nrStates() { return _nrS; }
	public int nrActions() { return _nrA; }
	public int nrObservations() { return _nrO; }
	public double getGamma() { return _gamma; }
	public String[] getNamesStates() { return _namesS; }
	public String[] getNamesActions() { return _namesA; }
	public String[] getNamesObs() { return _namesO; }
	public CustomVector[] getR() { return _R; }
	public CustomMatrix[] getT() { return _T; }
	public CustomMatrix[] getO() { return _O; }
	public BeliefState getInitialBeliefState() { return _init; }
	
	@Override
	public String toString() {
		String rep = "states: " + _nrS + ", actions: " + _nrA + ", observations: " + _nrO + ", discount: " + _gamma + "\n";
		rep += "start: " + _init.getPoint() + "\n";
		for (int a = 0; a < _nrA; a++) {
			String name = (_namesA == null ? "" + a : _namesA[a]);
			rep += "T: " + name + "\n" + _T[a] + "O: " + name + "\n" + _O[a] + "R: " + name + "\n" + _R[a] + "\n";
		}
		return rep;
	}
}
