/*
 * A PrintStream that copies each byte written to both a given stream and a file, opened for
 * appending or from empty.
 */
package fenrotro;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Everything printed goes to the given stream and to the file.
 */
public class TeePrintStream extends PrintStream {
	public TeePrintStream(final PrintStream out, String file, boolean append) throws FileNotFoundException {
		// Autoflush is on, so each println flushes both the stream and the file.
		super(new OutputStream() {
			private final FileOutputStream _file = new FileOutputStream(file, append);

			@Override
			public void write(int b) {
				out.write(b);
				// An IOException from the file is rethrown unchecked, so it reaches the caller
				// instead of setting the PrintStream error flag.
				try { _file.write(b); } catch (java.io.IOException e) { throw new RuntimeException(e); }
			}

			@Override
			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				try { _file.write(b, off, len); } catch (java.io.IOException e) { throw new RuntimeException(e); }
			}

			@Override
			public void flush() {
				out.flush();
				try { _file.flush(); } catch (java.io.IOException e) { throw new RuntimeException(e); }
			}
		}, true);
	}
}
