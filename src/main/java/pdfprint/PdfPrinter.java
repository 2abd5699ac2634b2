package pdfprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.test.flashtest.util.AppLog;

/**
 * Prints one picture through the system print service as a one-page PDF: the picture is fitted
 * into the page inside the given margins, or fills it (cropped) in fill mode.
 */
public class PdfPrinter {
    public static final int SCALE_MODE_FIT = 1;
    public static final int SCALE_MODE_FILL = 2;
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;

    private final Context context;
    private int orientation = ORIENTATION_PORTRAIT;
    private int scaleMode = SCALE_MODE_FIT;

    public PdfPrinter(Context context) {
        this.context = context;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    /**
     * The job is named after pdfFilePath's file name; onFinish (may be null) runs when the print
     * service is done with the document.
     */
    public void print(String pdfFilePath, final Bitmap bitmap, PrintAttributes.Margins margins, final Runnable onFinish) {
        PrintAttributes.MediaSize size = orientation == ORIENTATION_LANDSCAPE
                ? PrintAttributes.MediaSize.ISO_A4.asLandscape() : PrintAttributes.MediaSize.ISO_A4.asPortrait();
        final PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(size)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).setMinMargins(margins).build();
        final String jobName = new File(pdfFilePath).getName();
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(jobName, new PrintDocumentAdapter() {
            private PrintAttributes printAttributes = attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                printAttributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build(),
                        !newAttributes.equals(oldAttributes));
            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                PrintedPdfDocument document = new PrintedPdfDocument(context, printAttributes);
                try {
                    PdfDocument.Page page = document.startPage(0);
                    drawPicture(page.getCanvas(), new RectF(page.getInfo().getContentRect()), bitmap);
                    document.finishPage(page);
                    document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    document.close();
                }
            }

            @Override
            public void onFinish() {
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        }, attributes);
    }

    /**
     * Centres the picture in the content area: in fit mode wholly inside it, in fill mode covering
     * it, the overflow clipped.
     */
    void drawPicture(Canvas canvas, RectF content, Bitmap bitmap) {
        float sx = content.width() / bitmap.getWidth();
        float sy = content.height() / bitmap.getHeight();
        float scale = scaleMode == SCALE_MODE_FILL ? Math.max(sx, sy) : Math.min(sx, sy);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(content.centerX() - bitmap.getWidth() * scale / 2f,
                content.centerY() - bitmap.getHeight() * scale / 2f);
        canvas.save();
        canvas.clipRect(content);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }
}
