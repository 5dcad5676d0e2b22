/*
 * Parses small POMDP texts, written to temporary files, through FileParser.loadPomdp. It checks
 * the dense results of each way of giving discount, states, actions, start, T, O and R, and that
 * malformed input fails with an error naming the line.
 */
package raldario.parser;

import java.io.File;
import java.io.FileWriter;

import org.junit.Assert;
import org.junit.Test;

import raldario.common.std.PomdpStd;

public class FileParserTest {
	
	private static PomdpStd load(String text) throws Exception {
		File f = File.createTempFile("parser", ".POMDP");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		// The second argument is passed as 0 in every test.
		return FileParser.loadPomdp(f.getPath(), 0);
	}
	
	private static void assertRows(double[][] expected, double[][] actual) {
		// Only the rows of expected are compared, so extra rows in actual go unchecked.
		for (int i = 0; i < expected.length; i++)
			Assert.assertArrayEquals(expected[i], actual[i], 1e-12);
	}
	
	private static double[][] dense(no.uib.cipr.matrix.sparse.FlexCompColMatrix m) {
		double[][] d = new double[m.numRows()][m.numColumns()];
		for (int i = 0; i < m.numRows(); i++)
			for (int j = 0; j < m.numColumns(); j++)
				d[i][j] = m.get(i, j);
		return d;
	}
	
	private static double[] dense(no.uib.cipr.matrix.sparse.SparseVector v) {
		double[] d = new double[v.size()];
		for (int i = 0; i < v.size(); i++)
			d[i] = v.get(i);
		return d;
	}
	
	@Test
	public void testForms() throws Exception {
		PomdpStd p = load("# no discount line\n"
				+ "values: cost\n"
				+ "states: s0 s1 s2\n"
				+ "actions: 2 # a count\n"
				+ "observations: o0 o1\n"
				+ "start include: s0 2\n"
				+ "T: *\nidentity\n"
				+ "T: 1 : s1\nuniform\n"
				+ "T: 1 : s2 : * 0\n"
				+ "T: 1 : s2 : s0 1.0\n"
				+ "O: *\nuniform\n"
				+ "O: 0 : s1\n1 0\n"
				+ "O: 0 : s2 : o0 0.25\nO: 0 : 2 : o1 0.75\n"
				+ "O: 1\n0.1 0.9\n0.2 0.8\n0.3 0.7\n"
				+ "R: * : * : * : * 1\n"
				+ "R: 0 : s1 : *\n2 4\n"
				+ "R: 1 : s2\n1 2\n3 4\n5 6\n");
		// With no discount line, the model's gamma reads -1.
		Assert.assertEquals(-1.0, p.getGamma(), 0);
		Assert.assertArrayEquals(new String[] {"s0", "s1", "s2"}, p.getNamesStates());
		// Actions given as a count leave the action names null.
		Assert.assertNull(p.getNamesActions());
		Assert.assertEquals(2, p.nrObservations());
		assertRows(new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, dense(p.getT()[0].getRawData()));
		// Later entries overwrite earlier ones. Row 0 keeps the identity, row s1 becomes uniform,
		// and row s2 is cleared by "* 0" and then gets s0 = 1.0.
		assertRows(new double[][] {{1, 0, 0}, {1 / 3.0, 1 / 3.0, 1 / 3.0}, {1, 0, 0}}, dense(p.getT()[1].getRawData()));
		// Row s2 mixes a name and an index for the same state.
		assertRows(new double[][] {{0.5, 0.5}, {1, 0}, {0.25, 0.75}}, dense(p.getO()[0].getRawData()));
		assertRows(new double[][] {{0.1, 0.9}, {0.2, 0.8}, {0.3, 0.7}}, dense(p.getO()[1].getRawData()));
		// R(s,a) = sum_s' T sum_o O R(a,s,s',o), negated for cost; (s2, 1) goes to s0: 0.1*1 + 0.9*2
		Assert.assertArrayEquals(new double[] {-1, -2, -1}, dense(p.getR()[0].getRawData()), 1e-12);
		Assert.assertArrayEquals(new double[] {-1, -1, -1.9}, dense(p.getR()[1].getRawData()), 1e-12);
		// "start include" spreads the mass evenly over s0 and state 2.
		Assert.assertArrayEquals(new double[] {0.5, 0, 0.5}, dense(p.getInitialBeliefState().getPoint().getRawData()), 1e-12);
		
		double u = 1 / 3.0;
		String[] starts = {"start: 0.2 0.3 0.5", "start: b", "start: 2", "start exclude: a", "start: uniform", ""};
		// By name b, by index 2, excluding a leaves b and c, and uniform; no start line at all
		// also gives uniform.
		double[][] expected = {{0.2, 0.3, 0.5}, {0, 1, 0}, {0, 0, 1}, {0, 0.5, 0.5}, {u, u, u}, {u, u, u}};
		for (int i = 0; i < starts.length; i++) {
			p = load("discount: 0.9\nstates: a b c\nactions: x\nobservations: 1\n" + starts[i] + "\nT: x\nidentity\nO: x\nuniform\nR: x : * : * : * 3\n");
			Assert.assertArrayEquals(starts[i], expected[i], dense(p.getInitialBeliefState().getPoint().getRawData()), 1e-12);
		}
		// Here p is the last model loaded in the loop.
		Assert.assertEquals(0.9, p.getGamma(), 0);
	}
	
	@Test
	public void testErrors() throws Exception {
		String head = "discount: 0.9\nstates: a b c\nactions: x\nobservations: 1\n";
		String[][] cases = {{head + "T: x : q : a 1.0\n", "line 5"}, {head + "\nT: x : a\n0.5 0.5\nO: x\nuniform\n", "line 7"},
				{"discount: 0.9 0.8\n", "line 1"}, {"values: gain\n", "line 1"}, {head + "R: x : 3 : * : * 1\n", "line 5"}};
		for (String[] c : cases) {
			try {
				load(c[0]);
				// Assert.fail throws an Error, which the catch of Exception below does not take,
				// so the test fails as intended.
				Assert.fail("no error for " + c[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
				// The message must name the line followed by a colon.
				Assert.assertTrue(e.getMessage(), e.getMessage().contains(c[1] + ":"));
			}
		}
	}
}
