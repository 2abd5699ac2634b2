package org.lordevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelmelix.movemodule.ServiceHost.until;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.StartPageJobTest;
import org.test.flashtest.browser.BrowserHost;
import org.test.flashtest.browser.FileBrowserActivity;

/** Job 33: a subtitle file, opened from its details in the browser, converted to another charset or format and saved. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleJobTest {
    private static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\n안녕하세요\n\n";
    private File movies;
    private File srt;

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        srt = BrowserHost.file(movies, "movie.srt", SRT);
    }

    /** The browser's file menu, details, and the details' subtitle convert button. */
    private SubTitleActivity openFromDetails() throws Exception {
        FileBrowserActivity browser = BrowserHost.open(movies, Environment.getExternalStorageDirectory());
        BrowserHost.fileMenu(browser, "movie.srt", 21);
        String label = browser.getString(R.string.subtitle_convert);
        Button[] convert = new Button[1];
        until("subtitle convert row", () -> (convert[0] = button(ShadowDialog.getLatestDialog().findViewById(R.id.detailList), label)) != null);
        convert[0].performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SubTitleActivity.class.getName(), open.getComponent().getClassName());
        SubTitleActivity screen = Robolectric.buildActivity(SubTitleActivity.class, open).setup().get();
        until("source shown", () -> text(screen, R.id.leftSubTitleTv).contains("안녕하세요"));
        // the source spinner's first selection, if laid out after the load, reloads the file and sets the target charset back
        StartPageJobTest.waitFor(() -> true);
        return screen;
    }

    private static Button button(ListView rows, String label) {
        for (int i = 0; rows != null && i < rows.getAdapter().getCount(); i++) {
            View b = rows.getAdapter().getView(i, null, rows).findViewById(R.id.button);
            if (b instanceof Button && label.contentEquals(((Button) b).getText())) return (Button) b;
        }
        return null;
    }

    private static String text(SubTitleActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Convert, agree, wait for the converted text, save. */
    private static void convertAndSave(SubTitleActivity screen) throws Exception {
        screen.findViewById(R.id.convertBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        until("converted", () -> !text(screen, R.id.rightSubTitleTv).isEmpty());
        screen.findViewById(R.id.saveBtn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void charsetConversionRewritesTheFileAndKeepsTheOriginalAsBak() throws Exception {
        SubTitleActivity screen = openFromDetails();
        ((Spinner) screen.findViewById(R.id.rightCharsetSpn)).setSelection(3); // Korean (EUC-KR)
        convertAndSave(screen);

        assertEquals(SRT, new String(Files.readAllBytes(srt.toPath()), Charset.forName("EUC-KR")));
        assertEquals(SRT, new String(Files.readAllBytes(new File(movies, "movie.bak").toPath()), "UTF-8"));
    }

    @Test
    public void anotherFormatIsWrittenBesideTheSourceWithTheSyncOffset() throws Exception {
        SubTitleActivity screen = openFromDetails();
        ((Spinner) screen.findViewById(R.id.subtitleTypeSpn)).setSelection(SubtitleParser.SubtitleFormat.VTT.ordinal());
        ((EditText) screen.findViewById(R.id.syncEd)).setText("-0.5");
        convertAndSave(screen);

        assertEquals("WEBVTT\n\n00:00:00.500 --> 00:00:02.000\n안녕하세요\n\n",
                new String(Files.readAllBytes(new File(movies, "movie.vtt").toPath()), "UTF-8"));
        assertEquals(SRT, new String(Files.readAllBytes(srt.toPath()), "UTF-8"));
    }

    @Test
    public void anOffsetOfOnlyASignIsRefusedAndTheScreenStays() throws Exception {
        SubTitleActivity screen = openFromDetails();
        int dialogs = ShadowDialog.getShownDialogs().size();
        ((EditText) screen.findViewById(R.id.syncEd)).setText("-");
        screen.findViewById(R.id.convertBtn).performClick();

        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFormatPickedAfterConvertingIsNotSavedUntilConvertedAgain() throws Exception {
        SubTitleActivity screen = openFromDetails();
        ((EditText) screen.findViewById(R.id.syncEd)).setText("0.5");
        screen.findViewById(R.id.convertBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        until("converted", () -> !text(screen, R.id.rightSubTitleTv).isEmpty());
        ((Spinner) screen.findViewById(R.id.subtitleTypeSpn)).setSelection(SubtitleParser.SubtitleFormat.VTT.ordinal());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        screen.findViewById(R.id.saveBtn).performClick();

        assertFalse(screen.isFinishing());
        assertFalse(new File(movies, "movie.vtt").exists());
        assertEquals(SRT, new String(Files.readAllBytes(srt.toPath()), "UTF-8"));
    }
}
