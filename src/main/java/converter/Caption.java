package converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * One subtitle cue as the converters pass it from the format read to the format written: shown
 * from start to end (milliseconds), with its text, lines separated by '\n'.
 */
public class Caption {
	public final long start;
	public final long end;
	public final String text;

	public Caption(long start, long end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}

	/** "hh:mm:ss" then the separator and milliseconds, e.g. 01:02:03,004 for SubRip. */
	static String formatTime(long ms, char separator) {
		if (ms < 0) {
			ms = 0;
		}
		return String.format(java.util.Locale.US, "%02d:%02d:%02d%c%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60,
				separator, ms % 1000);
	}

	/** Reads "[hh:]mm:ss,mmm" or "[hh:]mm:ss.mmm"; a short fraction counts as its leading digits. */
	static long parseTime(String time) {
		String[] hms = time.trim().replace(',', '.').split(":");
		long ms = 0;
		for (int i = 0; i < hms.length - 1; i++) {
			ms = ms * 60 + Long.parseLong(hms[i]);
		}
		String[] secFrac = hms[hms.length - 1].split("\\.");
		ms = (ms * 60 + Long.parseLong(secFrac[0])) * 1000;
		if (secFrac.length > 1) {
			String frac = (secFrac[1] + "00").substring(0, 3);
			ms += Long.parseLong(frac);
		}
		return ms;
	}

	/** The whole stream as text, line ends turned into '\n'. */
	static String readAll(InputStream in, String encoding) throws IOException {
		StringBuilder sb = new StringBuilder();
		Reader reader = new InputStreamReader(in, encoding);
		try {
			char[] buf = new char[8192];
			int n;
			while ((n = reader.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
		} finally {
			reader.close();
		}
		String text = sb.toString().replace("\r\n", "\n").replace('\r', '\n');
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	static File write(File output, String encoding, String content) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(output), encoding);
		try {
			writer.write(content);
		} finally {
			writer.close();
		}
		return output;
	}
}
