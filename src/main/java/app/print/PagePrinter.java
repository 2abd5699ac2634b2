/*
 * Prints a 1-based range of lines from a text list adapter as a job through the Android print
 * framework. printRange checks the range and hands the print manager an adapter. That adapter's
 * onLayout turns the printer's media size and margins into a pixel page box at printer resolution,
 * then counts pages on a worker thread by stacking line heights. onWrite repeats the same stacking
 * on another worker, draws the lines of the requested pages into a scaled PDF and reports the
 * pages it actually wrote. Both callbacks share the page size, the themed context and the
 * attributes stored during layout, so a write depends on an earlier layout.
 */
package app.print;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.viewer.text.LongText.TextListAdapter;

public class PagePrinter {

    /**
     * Worker thread with a cooperative stop flag: cancel only clears running, and the run bodies
     * poll isCancelled between lines, so a line that is already being measured or drawn finishes
     * first.
     */
    abstract class CancellableTask extends Thread {
        protected boolean running = true;
        public void cancel() {
            this.running = false;
        }
        protected boolean isCancelled() {
            return !this.running;
        }
    }

    public void printRange(final Context context, final String jobName, final PrintAttributes.Margins margins, final ListView listView, final TextListAdapter textListAdapter, final int startLine, final int endLine) {
        // Lines are 1-based and inclusive, and an endLine of -1 means through the last line; a
        // zero, out-of-range or reversed pair returns without starting a job.
        if (startLine > 0 && endLine != 0 && endLine >= -1 && startLine <= textListAdapter.getCount() && endLine <= textListAdapter.getCount()) {
            if (endLine == -1 || startLine <= endLine) {
                // For example, startLine 3 with endLine -1 over 10 lines gives indexes 2 through
                // 9, while startLine 5 with endLine 4 prints nothing.
                final int firstIndex = startLine - 1;
                final int lastIndex = endLine == -1 ? textListAdapter.getCount() - 1 : endLine - 1;
                // This A4 request only seeds the job; onLayout works from whatever media size the
                // attributes it receives carry.
                final PrintAttributes attributes = new PrintAttributes.Builder().setColorMode(1).setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(margins).build();
                ((PrintManager) context.getSystemService("print")).print(jobName, new PrintDocumentAdapter() {
                    // Printable area in pixels at the printer's resolution, set by onLayout and
                    // read by both workers; both start at 0, so a first layout with a non-zero
                    // size counts as a change.
                    private int pageWidth;
                    private int pageHeight;
                    // Attributes from the last layout that got past its early returns; onWrite
                    // builds its PDF document from them.
                    private PrintAttributes printAttrs;
                    // Page info from the last layout that finished measuring, reused when the size
                    // has not changed.
                    private PrintDocumentInfo pdi;
                    // Context at the printer's density, so the views the adapter builds are sized
                    // in printer pixels.
                    private Context themedContext;

                    // Merges the written page indexes, stored in write order under keys 0, 1, 2
                    // and so on, into contiguous ranges: values 0, 1, 2, 5, 6 become 0-2 and 5-6,
                    // and an empty map gives an empty array.
                    private PageRange[] buildPageRanges(final SparseIntArray sparseIntArray) {
                        final List<PageRange> list = new ArrayList<PageRange>();
                        for (int size = sparseIntArray.size(), i = 0; i < size; ++i) {
                            final int startPage = sparseIntArray.valueAt(i);
                            int endPage = startPage;
                            // A range runs on while the next written page follows its last one.
                            while (i + 1 < size && sparseIntArray.valueAt(i + 1) - endPage <= 1) {
                                endPage = sparseIntArray.valueAt(++i);
                            }
                            list.add(new PageRange(startPage, endPage));
                        }
                        final PageRange[] array = new PageRange[list.size()];
                        list.toArray(array);
                        return array;
                    }

                    // Checks the page against each requested range with inclusive bounds and
                    // returns true at the first range that holds it.
                    private boolean containsPage(final PageRange[] ranges, final int page) {
                        for (int length = ranges.length, i = 0; i < length; ++i) {
                            if (ranges[i].getStart() <= page && ranges[i].getEnd() >= page) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onLayout(final PrintAttributes printAttributes, final PrintAttributes printAttrs, final CancellationSignal cancellationSignal, final LayoutResultCallback layoutResultCallback, final Bundle bundle) {
                        if (cancellationSignal.isCanceled()) {
                            layoutResultCallback.onLayoutCancelled();
                            return;
                        }
                        boolean changed = true;
                        try {
                            // Copies the caller's margins into the new attributes by looking up
                            // setMinMargins by name at runtime; any failure is only logged, and
                            // layout goes on with the margins the attributes already carry.
                            final PrintAttributes.Margins minMargins = new PrintAttributes.Margins(margins.getLeftMils(), margins.getTopMils(), margins.getRightMils(), margins.getBottomMils());
                            final Method method = printAttrs.getClass().getMethod("setMinMargins", PrintAttributes.Margins.class);
                            if (method != null) {
                                method.invoke(printAttrs, minMargins);
                            }
                        }
                        catch (Throwable t) {
                            AppLog.logThrowable(t);
                        }
                        // Sizes are in mils, thousandths of an inch, so mils times dpi over 1000
                        // gives pixels, using the larger of the two resolutions. A page 8268 mils
                        // wide at 300 dpi with 500-mil side margins gives 2480 - 150 - 150 = 2180
                        // pixels.
                        final int dpi = Math.max(printAttrs.getResolution().getHorizontalDpi(), printAttrs.getResolution().getVerticalDpi());
                        final float dpiScale = dpi;
                        final int leftMargin = (int)(printAttrs.getMinMargins().getLeftMils() * dpiScale / 1000.0f);
                        final int rightMargin = (int)(printAttrs.getMinMargins().getRightMils() * dpiScale / 1000.0f);
                        final int width = (int)(printAttrs.getMediaSize().getWidthMils() * dpiScale / 1000.0f) - leftMargin - rightMargin;
                        boolean widthChanged;
                        if (this.pageWidth != width) {
                            this.pageWidth = width;
                            widthChanged = true;
                        }
                        else {
                            widthChanged = false;
                        }
                        final int topMargin = (int)(printAttrs.getMinMargins().getTopMils() * dpiScale / 1000.0f);
                        final int bottomMargin = (int)(printAttrs.getMinMargins().getBottomMils() * dpiScale / 1000.0f);
                        final int height = (int)(dpiScale * printAttrs.getMediaSize().getHeightMils() / 1000.0f) - topMargin - bottomMargin;
                        // changed ends true when either the width or the height differs from the
                        // stored value: a new height keeps it true, otherwise it takes the width
                        // result.
                        if (this.pageHeight != height) {
                            this.pageHeight = height;
                        }
                        else {
                            changed = widthChanged;
                        }
                        // A new configuration context is made only when none exists or its density
                        // differs from dpi, and it is given a fixed Holo light theme.
                        if (this.themedContext == null || this.themedContext.getResources().getConfiguration().densityDpi != dpi) {
                            final Configuration configuration = new Configuration();
                            configuration.densityDpi = dpi;
                            (this.themedContext = context.createConfigurationContext(configuration)).setTheme(android.R.style.Theme_Holo_Light);
                        }
                        // When the size is unchanged, the info cached from the last successful
                        // layout is reported as not changed; with none cached (that layout was
                        // cancelled or failed) the lines are measured again.
                        if (!changed) {
                            if (this.pdi != null) {
                                layoutResultCallback.onLayoutFinished(this.pdi, false);
                                return;
                            }
                        }
                        // Measuring runs off the calling thread. A cancel reports
                        // onLayoutCancelled straight from cancel, so the worker just returns when
                        // it sees the flag and does not report again.
                        final CancellableTask cancellableTask = new CancellableTask() {
                            @Override
                            public void cancel() {
                                super.cancel();
                                layoutResultCallback.onLayoutCancelled();
                            }

                            @Override
                            public void run() {
                                if (this.running) {
                                    PrintDocumentInfo printDocumentInfo = null;
                                    try {
                                        final long currentTimeMillis = System.currentTimeMillis();
                                        // A fresh adapter over the same provider builds views in
                                        // the printer-density context instead of reusing the
                                        // on-screen list views.
                                        final TextListAdapter adapter = new TextListAdapter(themedContext, textListAdapter.getProvider());
                                        View.MeasureSpec.makeMeasureSpec(listView.getWidth(), 0);
                                        final int lineWidth = pageWidth;
                                        final LinearLayout linearLayout = new LinearLayout(themedContext);
                                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                                        int usedHeight = 0;
                                        int pageBreaks = 0;
                                        for (int i = firstIndex; i <= lastIndex; i++) {
                                            if (this.isCancelled()) {
                                                return;
                                            }
                                            final View textView = adapter.getTextView(i, null, linearLayout, false);
                                            // Each line is measured at exactly the page width with
                                            // unbounded height, so a wrapped line reports its full
                                            // height.
                                            textView.measure(View.MeasureSpec.makeMeasureSpec(lineWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                                            final int measuredHeight = textView.getMeasuredHeight();
                                            usedHeight += measuredHeight;
                                            // A line that overflows the page starts the next page,
                                            // and the running height restarts at that line's
                                            // height. With pageHeight 1000 and three lines of 400,
                                            // the sums are 400, 800 and 1200, which gives one
                                            // break and two pages.
                                            if (usedHeight > pageHeight) {
                                                pageBreaks++;
                                                usedHeight = measuredHeight;
                                            }
                                        }
                                        AppLog.logDebug("PrintDocument", "consumeTime1= " + (System.currentTimeMillis() - currentTimeMillis));
                                        // The page count is the number of breaks plus one; content
                                        // type 0 marks the job as a document, and true tells the
                                        // framework the layout changed.
                                        printDocumentInfo = new PrintDocumentInfo.Builder(jobName).setContentType(0).setPageCount(pageBreaks + 1).build();
                                        layoutResultCallback.onLayoutFinished(printDocumentInfo, true);
                                    }
                                    catch (Exception ex) {
                                        AppLog.logThrowable(ex);
                                        // Any exception while building or measuring views reports
                                        // a failure with no message.
                                        layoutResultCallback.onLayoutFailed(null);
                                    }
                                    finally {
                                        // The cache is updated only when info was built, so a
                                        // cancelled or failed run leaves the previous info in
                                        // place.
                                        if (printDocumentInfo != null) {
                                            pdi = printDocumentInfo;
                                        }
                                    }
                                }
                            }
                        };
                        cancellableTask.start();
                        // The listener is set after the thread starts; setOnCancelListener calls a
                        // listener at once if the signal is already cancelled, so an early cancel
                        // still reaches the task.
                        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                            @Override
                            public void onCancel() {
                                cancellableTask.cancel();
                            }
                        });
                        // Saved for onWrite; the early returns above skip this, which keeps the
                        // attributes from the earlier layout.
                        this.printAttrs = printAttrs;
                    }

                    @Override
                    public void onWrite(final PageRange[] pageRanges, final ParcelFileDescriptor parcelFileDescriptor, final CancellationSignal cancellationSignal, final WriteResultCallback writeResultCallback) {
                        if (cancellationSignal.isCanceled()) {
                            writeResultCallback.onWriteCancelled();
                            return;
                        }
                        // Maps write order to page index, with one entry appended as each page
                        // starts; it becomes the ranges passed to onWriteFinished.
                        final SparseIntArray writtenPages = new SparseIntArray();
                        final PrintedPdfDocument printedPdfDocument = new PrintedPdfDocument(context, this.printAttrs);
                        // Cancelling only stops the worker. The worker reports the cancel and
                        // closes the document itself, so the document is never closed under a page
                        // being drawn or written, and a cancel once the write is done reports nothing.
                        final CancellableTask cancellableTask = new CancellableTask() {
                            @Override
                            public void run() {
                                if (this.running) {
                                    final TextListAdapter adapter = new TextListAdapter(themedContext, textListAdapter.getProvider());
                                    View.MeasureSpec.makeMeasureSpec(listView.getWidth(), 0);
                                    final int lineWidth = pageWidth;
                                    final LinearLayout linearLayout = new LinearLayout(themedContext);
                                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                                    // One scale maps the pixel layout onto the PDF content area
                                    // and keeps its proportions by taking the smaller of the width
                                    // and height ratios. A 2180-pixel width laid out at 300 dpi is
                                    // about 523 points, so against a 523-point content width the
                                    // canvas scales by about 0.24.
                                    final float min = Math.min((float) printedPdfDocument.getPageContentRect().width() / pageWidth, (float) printedPdfDocument.getPageContentRect().height() / pageHeight);
                                    final long currentTimeMillis = System.currentTimeMillis();
                                    // pageIndex starts at -1 so that the first line always opens
                                    // page 0, and later breaks follow the same overflow rule as
                                    // onLayout.
                                    int pageIndex = -1;
                                    PdfDocument.Page startPage = null;
                                    int usedHeight = 0;
                                    for (int i = firstIndex; i <= lastIndex; i++) {
                                        if (this.isCancelled()) {
                                            break;
                                        }
                                        final View textView = adapter.getTextView(i, null, linearLayout, true);
                                        textView.measure(View.MeasureSpec.makeMeasureSpec(lineWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                                        final int measuredHeight = textView.getMeasuredHeight();
                                        usedHeight += measuredHeight;
                                        // Every page is paginated, but only pages inside the
                                        // requested ranges are started in the PDF. On a skipped
                                        // page startPage is null, so its lines are measured and
                                        // dropped while the height count keeps later page indexes
                                        // correct.
                                        if (pageIndex < 0 || usedHeight > pageHeight) {
                                            pageIndex++;
                                            if (startPage != null) {
                                                // The previous page is finished before another one
                                                // starts, because a PDF document holds only one open
                                                // page at a time.
                                                printedPdfDocument.finishPage(startPage);
                                            }
                                            if (containsPage(pageRanges, pageIndex)) {
                                                startPage = printedPdfDocument.startPage(pageIndex);
                                                startPage.getCanvas().scale(min, min);
                                                writtenPages.append(writtenPages.size(), pageIndex);
                                                usedHeight = measuredHeight;
                                            }
                                            else {
                                                usedHeight = measuredHeight;
                                                startPage = null;
                                            }
                                        }
                                        if (startPage != null) {
                                            // Each line is laid out at its measured size and drawn
                                            // at the canvas origin, then the canvas moves down by
                                            // its height so the next line sits below it.
                                            textView.layout(0, 0, textView.getMeasuredWidth(), measuredHeight);
                                            textView.draw(startPage.getCanvas());
                                            startPage.getCanvas().translate(0.0f, textView.getHeight());
                                        }
                                    }
                                    AppLog.logDebug("PrintDocument", "consumeTime2= " + (System.currentTimeMillis() - currentTimeMillis));
                                    // The last open page is finished here, including after a
                                    // cancel has broken the loop.
                                    if (startPage != null) {
                                        printedPdfDocument.finishPage(startPage);
                                    }
                                    try {
                                        // A cancel seen at this point reports cancelled without
                                        // writing; the return still runs the finally block that
                                        // closes the document.
                                        if (this.isCancelled()) {
                                            writeResultCallback.onWriteCancelled();
                                            return;
                                        }
                                        // The whole document goes to the descriptor, and only the
                                        // pages actually written are reported back as ranges,
                                        // which can be fewer than were requested.
                                        printedPdfDocument.writeTo(new FileOutputStream(parcelFileDescriptor.getFileDescriptor()));
                                        final PageRange[] builtPageRanges = buildPageRanges(writtenPages);
                                        writeResultCallback.onWriteFinished(builtPageRanges);
                                    }
                                    catch (IOException ex) {
                                        // An I/O failure reports a write failure with no message.
                                        writeResultCallback.onWriteFailed(null);
                                    }
                                    finally {
                                        try {
                                            // An IllegalStateException from close is logged rather
                                            // than rethrown.
                                            printedPdfDocument.close();
                                        }
                                        catch (IllegalStateException ex2) {
                                            AppLog.logThrowable(ex2);
                                        }
                                    }
                                }
                                else {
                                    // If the worker was cancelled before it ran, it reports the
                                    // cancel and closes the unused document.
                                    writeResultCallback.onWriteCancelled();
                                    printedPdfDocument.close();
                                }
                            }
                        };
                        cancellableTask.start();
                        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                            @Override
                            public void onCancel() {
                                cancellableTask.cancel();
                            }
                        });
                    }
                }, attributes);
            }
        }
    }
}
