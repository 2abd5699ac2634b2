package converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The subtitle converters behind the charset/format conversion screen: read, shift, write. */
public class SubtitleConvertersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ByteArrayInputStream in(String text, String charset) {
		return new ByteArrayInputStream(text.getBytes(Charset.forName(charset)));
	}

	private static ArrayList<Caption> cues(ArrayDeque lines) {
		ArrayList<Caption> list = new ArrayList<>();
		for (Object o : lines) {
			list.add((Caption) o);
		}
		return list;
	}

	@Test
	public void samiCuesEndAtTheNextSyncAndBlankSyncsClearTheScreen() throws Exception {
		String smi = "<SAMI><HEAD><STYLE><!-- P {} --></STYLE></HEAD><BODY>\n"
				+ "<SYNC Start=1000><P Class=KRCC>first<br>line &amp; more\n"
				+ "<SYNC Start=2000><P Class=KRCC>&nbsp;\n"
				+ "<SYNC Start=5000><P Class=KRCC>second\n"
				+ "</BODY></SAMI>";
		SmiConverter reader = new SmiConverter();
		assertTrue(reader.parse(in(smi, "UTF-8"), "UTF-8"));
		ArrayList<Caption> list = cues(reader.getLines());
		assertEquals(2, list.size());
		assertEquals(1000, list.get(0).start);
		assertEquals(2000, list.get(0).end);
		assertEquals("first\nline & more", list.get(0).text);
		assertEquals(5000, list.get(1).start);
		assertEquals(8000, list.get(1).end); // the last cue shows for 3 s

		File out = new SrtConverter().convert("UTF-8", tmp.newFile("a.srt"), reader.getLines());
		SrtConverter back = new SrtConverter();
		assertTrue(back.parse(new FileInputStream(out), "UTF-8"));
		assertEquals("first\nline & more", cues(back.getLines()).get(0).text);
	}

	@Test
	public void vttSettingsAndNotesAreNotCueText_andSamiIsWrittenInTheTargetCharset() throws Exception {
		String vtt = "WEBVTT\n\nNOTE made by hand\n\ncue-1\n01:02.003 --> 01:04.000 align:start\n한글 자막\n";
		VttConverter reader = new VttConverter(-1000);
		assertTrue(reader.parse(in(vtt, "UTF-8"), "UTF-8"));
		ArrayList<Caption> list = cues(reader.getLines());
		assertEquals(1, list.size());
		assertEquals(61003, list.get(0).start);
		assertEquals("한글 자막", list.get(0).text);

		File out = new SmiConverter().convert("EUC-KR", tmp.newFile("a.smi"), reader.getLines());
		SmiConverter back = new SmiConverter();
		assertTrue(back.parse(new FileInputStream(out), "EUC-KR"));
		assertEquals("한글 자막", cues(back.getLines()).get(0).text);
		assertEquals(63000, cues(back.getLines()).get(0).end);
	}

	@Test
	public void textWithoutCuesIsNotASubtitle() throws Exception {
		assertFalse(new SrtConverter().parse(in("just some text\n", "UTF-8"), "UTF-8"));
		assertFalse(new VttConverter().parse(in("WEBVTT\n\nNOTE nothing\n", "UTF-8"), "UTF-8"));
		assertFalse(new SmiConverter().parse(in("<SAMI><BODY></BODY></SAMI>", "UTF-8"), "UTF-8"));
	}
}
