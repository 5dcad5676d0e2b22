package raldario.parser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.uib.cipr.matrix.sparse.FlexCompColMatrix;
import no.uib.cipr.matrix.sparse.SparseVector;

import raldario.common.BeliefState;
import raldario.common.CustomMatrix;
import raldario.common.CustomVector;
import raldario.common.std.PomdpStd;

/**
 * Reads a POMDP in Cassandra's .POMDP text format. The file is cut into tokens (':' is a token of
 * its own, '#' starts a comment); a statement starts with a keyword followed by ':' and runs to the
 * next statement. States, actions and observations are referred to by name or by index, '*' is
 * the wildcard. Later T, O and R entries overwrite earlier ones. Any error names its line.
 */
public class FileParser {
	
	private static final List<String> KEYWORDS = Arrays.asList("discount", "values", "states", "actions", "observations", "start", "T", "O", "R");
	
	private String _path;
	private List<String> _tok = new ArrayList<String>();
	private List<Integer> _line = new ArrayList<Integer>();
	private int _pos = 0;
	
	private double _gamma = -1.0;
	private double _sign = 1.0; // -1 for "values: cost"
	private int _nrS, _nrA, _nrO;
	private String[] _namesS, _namesA, _namesO;
	private double[][][] _T, _O; // _T[a][s][s'], _O[a][s'][o]
	private double[] _start;
	private List<double[]> _rEntries = new ArrayList<double[]>(); // R statements, applied once T and O are complete
	
	/**
	 * @param path the .POMDP file
	 * @param format 0 (Cassandra) is the only format
	 */
	public static PomdpStd loadPomdp(String path, int format) throws Exception {
		if (format != 0)
			throw new Exception("ERROR: unknown data format " + format);
		return new FileParser(path).parse();
	}
	
	private FileParser(String path) throws Exception {
		_path = path;
		BufferedReader in = new BufferedReader(new FileReader(path));
		String l;
		for (int n = 1; (l = in.readLine()) != null; n++) {
			if (l.indexOf('#') >= 0)
				l = l.substring(0, l.indexOf('#'));
			for (String t : l.replace(":", " : ").trim().split("\\s+")) {
				if (t.length() > 0) {
					_tok.add(t);
					_line.add(n);
				}
			}
		}
		in.close();
	}
	
	private PomdpStd parse() throws Exception {
		while (_pos < _tok.size()) {
			if (!statementStart(_pos)) {
				next();
				error("unexpected '" + _tok.get(_pos - 1) + "'");
			}
			String key = next();
			if (KEYWORDS.indexOf(key) >= KEYWORDS.indexOf("start"))
				allocateModel();
			if (key.equals("start") && !peek(":")) {
				boolean include = next().equals("include");
				next();
				List<Integer> listed = new ArrayList<Integer>();
				while (!atStatementEnd())
					listed.add(index(_namesS, _nrS, false));
				_start = new double[_nrS];
				for (int s = 0; s < _nrS; s++)
					_start[s] = (listed.contains(s) == include ? 1.0 / (include ? listed.size() : _nrS - listed.size()) : 0.0);
				continue;
			}
			next(); // the ':'
			if (key.equals("discount"))
				_gamma = number(next());
			else if (key.equals("values")) {
				String v = next();
				if (!v.equals("reward") && !v.equals("cost"))
					error("values must be reward or cost");
				_sign = (v.equals("cost") ? -1.0 : 1.0);
			}
			else if (key.equals("start"))
				readStart();
			else if (key.equals("T"))
				readMatrix(_T, _nrS, _namesS);
			else if (key.equals("O"))
				readMatrix(_O, _nrO, _namesO);
			else if (key.equals("R"))
				readReward();
			else {
				// states, actions, observations: a count or a list of names
				List<String> list = new ArrayList<String>();
				while (!atStatementEnd())
					list.add(next());
				if (list.isEmpty())
					error("missing count or names");
				String[] names = list.toArray(new String[0]);
				int n = names.length;
				if (n == 1 && names[0].matches("\\d+")) {
					n = Integer.parseInt(names[0]);
					names = null;
				}
				if (key.equals("states")) { _nrS = n; _namesS = names; }
				else if (key.equals("actions")) { _nrA = n; _namesA = names; }
				else { _nrO = n; _namesO = names; }
			}
		}
		allocateModel();
		return build();
	}
	
	/** start: a vector, uniform, or one state. */
	private void readStart() throws Exception {
		_start = new double[_nrS];
		if (peek("uniform")) {
			next();
			Arrays.fill(_start, 1.0 / _nrS);
		}
		else if (_nrS > 1 && (!isNumber(_tok.get(_pos)) || _tok.get(_pos).matches("\\d+")) && statementEnd(_pos + 1))
			_start[index(_namesS, _nrS, false)] = 1.0;
		else
			_start = values(_nrS);
	}
	
	/**
	 * T and O, whose rows are the states: "X: a : s : j v", "X: a : s" and a row, or "X: a" and a
	 * matrix; the row may be the word uniform, the matrix uniform or identity.
	 */
	private void readMatrix(double[][][] M, int cols, String[] colNames) throws Exception {
		int[] e = {index(_namesA, _nrA, true), -1, -1};
		int level = 0;
		if (peek(":")) {
			next();
			e[1] = index(_namesS, _nrS, true);
			level = 1;
			if (peek(":")) {
				next();
				e[2] = index(colNames, cols, true);
				level = 2;
			}
		}
		double[] v;
		int n = (level == 2 ? 1 : level == 1 ? cols : _nrS * cols);
		if (level < 2 && peek("uniform")) {
			next();
			v = new double[n];
			Arrays.fill(v, 1.0 / cols);
		}
		else if (level == 0 && peek("identity")) {
			next();
			v = new double[n];
			for (int k = 0; k < n; k++)
				v[k] = (k / cols == k % cols ? 1.0 : 0.0);
		}
		else
			v = values(n);
		for (int a = from(e[0]); a < to(e[0], _nrA); a++)
			for (int s = from(e[1]); s < to(e[1], _nrS); s++)
				for (int j = from(e[2]); j < to(e[2], cols); j++)
					M[a][s][j] = v[level == 2 ? 0 : level == 1 ? j : s * cols + j];
	}
	
	/**
	 * R: "R: a : s : s' : o v", "R: a : s : s'" and a row over o, or "R: a : s" and an s' x o
	 * matrix. Kept as {a, s, s', o, values...} (-1 for '*') until T and O are complete.
	 */
	private void readReward() throws Exception {
		int[] e = {index(_namesA, _nrA, true), -1, -1, -1};
		expect(":");
		e[1] = index(_namesS, _nrS, true);
		int n = _nrS * _nrO;
		if (peek(":")) {
			next();
			e[2] = index(_namesS, _nrS, true);
			n = _nrO;
			if (peek(":")) {
				next();
				e[3] = index(_namesO, _nrO, true);
				n = 1;
			}
		}
		double[] v = values(n);
		double[] entry = new double[4 + n];
		for (int k = 0; k < 4; k++)
			entry[k] = e[k];
		System.arraycopy(v, 0, entry, 4, n);
		_rEntries.add(entry);
	}
	
	private PomdpStd build() throws Exception {
		// R(a,s,s',o), kept only where T(s,a,s') O(a,s',o) > 0, the last entry winning; a single
		// value, a row over o or an s' x o matrix, told apart by the number of values
		Map<Long, Double> r = new HashMap<Long, Double>();
		for (double[] e : _rEntries) {
			int n = e.length - 4;
			for (int a = from(e[0]); a < to(e[0], _nrA); a++)
				for (int s = from(e[1]); s < to(e[1], _nrS); s++)
					for (int s2 = from(e[2]); s2 < to(e[2], _nrS); s2++)
						for (int o = from(e[3]); o < to(e[3], _nrO); o++)
							if (_T[a][s][s2] * _O[a][s2][o] != 0)
								r.put(((long) (a * _nrS + s) * _nrS + s2) * _nrO + o, e[4 + (n == 1 ? 0 : n == _nrO ? o : s2 * _nrO + o)]);
		}
		double[][] R = new double[_nrA][_nrS];
		for (Map.Entry<Long, Double> x : r.entrySet()) {
			long k = x.getKey();
			int o = (int) (k % _nrO), s2 = (int) (k / _nrO % _nrS), s = (int) (k / _nrO / _nrS % _nrS), a = (int) (k / _nrO / _nrS / _nrS);
			R[a][s] += _sign * _T[a][s][s2] * _O[a][s2][o] * x.getValue();
		}
		CustomVector[] cR = new CustomVector[_nrA];
		CustomMatrix[] cT = new CustomMatrix[_nrA], cO = new CustomMatrix[_nrA];
		for (int a = 0; a < _nrA; a++) {
			cR[a] = new CustomVector(sparse(R[a]));
			cT[a] = new CustomMatrix(sparse(_T[a]));
			cO[a] = new CustomMatrix(sparse(_O[a]));
		}
		if (_start == null) {
			_start = new double[_nrS];
			Arrays.fill(_start, 1.0 / _nrS);
		}
		return new PomdpStd(_gamma, _namesS, _namesA, _namesO, cR, cT, cO, new BeliefState(new CustomVector(sparse(_start))));
	}
	
	private static SparseVector sparse(double[] v) {
		SparseVector x = new SparseVector(v.length);
		for (int i = 0; i < v.length; i++)
			if (v[i] != 0)
				x.set(i, v[i]);
		return x;
	}
	
	private static FlexCompColMatrix sparse(double[][] m) {
		FlexCompColMatrix x = new FlexCompColMatrix(m.length, m[0].length);
		for (int i = 0; i < m.length; i++)
			for (int j = 0; j < m[0].length; j++)
				if (m[i][j] != 0)
					x.set(i, j, m[i][j]);
		return x;
	}
	
	private static int from(double i) {
		return (i < 0 ? 0 : (int) i);
	}
	
	private static int to(double i, int n) {
		return (i < 0 ? n : (int) i + 1);
	}
	
	/** Allocates T and O once the counts are known; T, O, R and start need them. */
	private void allocateModel() throws Exception {
		if (_nrS == 0 || _nrA == 0 || _nrO == 0)
			error("states, actions and observations must be declared first");
		if (_T == null) {
			_T = new double[_nrA][_nrS][_nrS];
			_O = new double[_nrA][_nrS][_nrO];
		}
	}
	
	/** A state, action or observation by name or index; -1 for '*' when wildcards are allowed. */
	private int index(String[] names, int count, boolean wildcard) throws Exception {
		String t = next();
		if (wildcard && t.equals("*"))
			return -1;
		int i = (t.matches("\\d+") ? Integer.parseInt(t) : (names == null ? -1 : Arrays.asList(names).indexOf(t)));
		if (i < 0 || i >= count)
			error("unknown name or index '" + t + "'");
		return i;
	}
	
	/** Exactly n numbers. */
	private double[] values(int n) throws Exception {
		double[] v = new double[n];
		for (int k = 0; k < n; k++) {
			if (atStatementEnd())
				error("expected " + n + " values, found " + k);
			v[k] = number(next());
		}
		return v;
	}
	
	private double number(String t) throws Exception {
		if (!isNumber(t))
			error("'" + t + "' is not a number");
		return Double.parseDouble(t);
	}
	
	private static boolean isNumber(String t) {
		try {
			Double.parseDouble(t);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	private boolean statementStart(int i) {
		return i < _tok.size() && (KEYWORDS.contains(_tok.get(i)) && i + 1 < _tok.size() && _tok.get(i + 1).equals(":")
				|| _tok.get(i).equals("start") && i + 2 < _tok.size() && _tok.get(i + 1).matches("include|exclude") && _tok.get(i + 2).equals(":"));
	}
	
	private boolean statementEnd(int i) {
		return i >= _tok.size() || statementStart(i);
	}
	
	private boolean atStatementEnd() {
		return statementEnd(_pos);
	}
	
	private boolean peek(String t) {
		return _pos < _tok.size() && _tok.get(_pos).equals(t);
	}
	
	private void expect(String t) throws Exception {
		if (!peek(t))
			error("expected '" + t + "'");
		next();
	}
	
	private String next() throws Exception {
		if (_pos >= _tok.size())
			error("unexpected end of file");
		return _tok.get(_pos++);
	}
	
	private void error(String msg) throws Exception {
		int line = (_pos == 0 ? 0 : _line.get(_pos - 1)); // the line of the last token read
		throw new Exception(_path + ", line " + line + ": " + msg);
	}
}
