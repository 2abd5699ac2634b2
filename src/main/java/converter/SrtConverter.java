package converter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.regex.Matcher;

import org.lordevia.SubtitleParser;

/**
 * SubRip (.srt): numbered blocks of "start --> end" and text, separated by blank lines. Reading
 * shifts every cue by the offset given.
 */
public class SrtConverter implements SubtitleParser {
	private final long offsetMs;
	private final ArrayDeque<Caption> lines = new ArrayDeque<>();

	public SrtConverter() {
		this(0);
	}

	public SrtConverter(long offsetMs) {
		this.offsetMs = offsetMs;
	}

	@Override
	public ArrayDeque getLines() {
		return lines;
	}

	@Override
	public boolean parse(InputStream content, String encoding) throws IOException {
		lines.clear();
		for (String block : Caption.readAll(content, encoding).split("\n\\s*\n")) {
			Matcher m = SRT_TIMING_PATTERN.matcher(block);
			if (m.find()) {
				lines.add(new Caption(Caption.parseTime(m.group(1)) + offsetMs, Caption.parseTime(m.group(2)) + offsetMs,
						m.group(3).trim()));
			}
		}
		return !lines.isEmpty();
	}

	@Override
	public File convert(String encoding, File output, ArrayDeque pending) throws IOException {
		StringBuilder sb = new StringBuilder();
		int index = 1;
		for (Object o : pending) {
			Caption c = (Caption) o;
			sb.append(index++).append('\n')
					.append(Caption.formatTime(c.start, ',')).append(" --> ").append(Caption.formatTime(c.end, ',')).append('\n')
					.append(c.text).append("\n\n");
		}
		return Caption.write(output, encoding, sb.toString());
	}
}
