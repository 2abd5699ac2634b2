package converter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

import org.lordevia.SubtitleParser;

/**
 * WebVTT (.vtt): a "WEBVTT" header, then cues of "start --> end" (with or without hours, maybe
 * followed by cue settings) and text; NOTE blocks are skipped. Reading shifts every cue by the offset given.
 */
public class VttConverter implements SubtitleParser {
	private final long offsetMs;
	private final ArrayDeque<Caption> lines = new ArrayDeque<>();

	public VttConverter() {
		this(0);
	}

	public VttConverter(long offsetMs) {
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
			if (VTT_NOTE_PATTERN.matcher(block.trim()).matches()) {
				continue;
			}
			String[] rows = block.split("\n");
			for (int r = 0; r < rows.length; r++) {
				if (!rows[r].contains("-->")) {
					continue;
				}
				// "start --> end" and, after the end, optional cue settings
				String[] times = rows[r].split("-->");
				String endTime = times[1].trim().split("\\s+")[0];
				StringBuilder text = new StringBuilder();
				for (int t = r + 1; t < rows.length; t++) {
					text.append(text.length() > 0 ? "\n" : "").append(rows[t]);
				}
				lines.add(new Caption(Caption.parseTime(times[0]) + offsetMs, Caption.parseTime(endTime) + offsetMs,
						text.toString().trim()));
				break;
			}
		}
		return !lines.isEmpty();
	}

	@Override
	public File convert(String encoding, File output, ArrayDeque pending) throws IOException {
		StringBuilder sb = new StringBuilder("WEBVTT\n\n");
		for (Object o : pending) {
			Caption c = (Caption) o;
			sb.append(Caption.formatTime(c.start, '.')).append(" --> ").append(Caption.formatTime(c.end, '.')).append('\n')
					.append(c.text).append("\n\n");
		}
		return Caption.write(output, encoding, sb.toString());
	}
}
