/*
 * Static helpers for a run: a one-line printout of the Java and OS environment, stripping a file
 * extension, and rounding or truncating a double to n significant figures through BigDecimal.
 */
package fenrotro;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class CCommon {

	/** Prints the Java and OS facts of this run. */
	public static void sys_info() {
		System.out.println("java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), "
				+ System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
				+ ", " + Runtime.getRuntime().availableProcessors() + " processors, max memory "
				+ Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
	}

	/** "dir/tiger.95.POMDP" -> "dir/tiger.95" */
	public static String stripExtension(String name) {
		final int dot = name.lastIndexOf('.');
		// A dot at index 0, or no dot at all, leaves the name unchanged.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static double roundToSignificantFigures(double num, int n) {
		return toSignificantFigures(num, n, RoundingMode.HALF_UP);
	}

	/** Cuts the digits after the first n significant figures off: -24.6564 at 4 figures is -24.65. */
	public static double pruneToSignificantFigures(double num, int n) {
		return toSignificantFigures(num, n, RoundingMode.DOWN);
	}

	private static double toSignificantFigures(double num, int n, RoundingMode mode) {
		// NaN and infinities are returned as they are, since new BigDecimal would throw on them.
		if (num == 0 || Double.isNaN(num) || Double.isInfinite(num))
			return num;
		// new BigDecimal(num) takes the exact binary value, so 2.675 at 3 figures with HALF_UP
		// gives 2.67, not 2.68.
		return new BigDecimal(num).round(new MathContext(n, mode)).doubleValue();
	}
}
