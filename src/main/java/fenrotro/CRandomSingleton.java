package fenrotro;

import java.util.Random;

/**
 * The one random generator of a run; seeded from _seed when it was set (--seed) before the first
 * getInstance(), so a run can be repeated.
 */
public class CRandomSingleton {
	public static long _seed = -1;
	private static CRandomSingleton _instance;
	private final Random _generator;

	private CRandomSingleton() {
		_generator = _seed != -1 ? new Random(_seed) : new Random();
	}

	public static synchronized CRandomSingleton getInstance() {
		if (_instance == null)
			_instance = new CRandomSingleton();
		return _instance;
	}

	public Random getGenerator() {
		return _generator;
	}
}
