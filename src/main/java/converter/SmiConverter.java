package converter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.regex.Matcher;

import org.lordevia.SubtitleParser;

/**
 * SAMI (.smi): <SYNC Start=ms> blocks whose HTML text shows until the next block; a block of
 * only "&nbsp;" clears the screen. Reading shifts every cue by the offset given.
 */
public class SmiConverter implements SubtitleParser {
	/** How long the last cue shows when no later block ends it. */
	private static final long LAST_CUE_MS = 3000;

	private final long offsetMs;
	private final ArrayDeque<Caption> lines = new ArrayDeque<>();

	public SmiConverter() {
		this(0);
	}

	public SmiConverter(long offsetMs) {
		this.offsetMs = offsetMs;
	}

	@Override
	public ArrayDeque getLines() {
		return lines;
	}

	@Override
	public boolean parse(InputStream content, String encoding) throws IOException {
		lines.clear();
		String text = HTML_COMMENT_PATTERN.matcher(Caption.readAll(content, encoding)).replaceAll("");
		String[] blocks = SMI_SYNC_PATTERN.split(text);
		ArrayList<Long> starts = new ArrayList<>();
		ArrayList<String> texts = new ArrayList<>();
		for (int i = 1; i < blocks.length; i++) {
			Matcher m = SMI_START_PATTERN.matcher(blocks[i]);
			if (m.find()) {
				String body = m.group(2).replaceAll("(?is)</body>.*", "");
				body = BR_TAG_PATTERN.matcher(body).replaceAll("\n");
				body = HTML_TAG_PATTERN.matcher(body).replaceAll("");
				body = body.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
				body = NEWLINE_INDENT_PATTERN.matcher(body.trim()).replaceAll("\n");
				starts.add(Long.parseLong(m.group(1)));
				texts.add(TRAILING_SPACE_PATTERN.matcher(body).replaceAll("\n").trim());
			}
		}
		for (int i = 0; i < starts.size(); i++) {
			if (texts.get(i).isEmpty()) {
				continue;
			}
			long end = i + 1 < starts.size() ? starts.get(i + 1) : starts.get(i) + LAST_CUE_MS;
			lines.add(new Caption(starts.get(i) + offsetMs, end + offsetMs, texts.get(i)));
		}
		return !lines.isEmpty();
	}

	@Override
	public File convert(String encoding, File output, ArrayDeque pending) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<SAMI>\n<HEAD>\n<TITLE></TITLE>\n<STYLE TYPE=\"text/css\">\n<!--\n")
				.append("P { text-align:center; }\n.ENCC { Name:English; lang:en-US; SAMIType:CC; }\n")
				.append("-->\n</STYLE>\n</HEAD>\n<BODY>\n");
		for (Object o : pending) {
			Caption c = (Caption) o;
			String body = c.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
			sb.append("<SYNC Start=").append(Math.max(0, c.start)).append("><P Class=ENCC>").append(body).append('\n');
			sb.append("<SYNC Start=").append(Math.max(0, c.end)).append("><P Class=ENCC>&nbsp;\n");
		}
		sb.append("</BODY>\n</SAMI>\n");
		return Caption.write(output, encoding, sb.toString());
	}
}
