package raldario.common;

/**
 * A belief: the probability of each state.
 */
public class BeliefState {
	
	private CustomVector _point;
	
	public BeliefState(CustomVector point) {
		_point = point;
	}
	
	public CustomVector getPoint() {
		return _point;
	}
}
