/*
 * Implements a finger-painting surface that keeps finished drawing in an off-screen main bitmap
 * and previews the shape being drawn on a second, transparent overlay bitmap of the same size.
 * Touches flow from onTouchEvent into touchStart, touchMove and touchUp. These build a shape
 * chosen by the integer shapeType, reshape it as the finger moves, and on release either paint it
 * into the main bitmap and push it onto the host's edit history, or leave it pending for dragging
 * while the host's closeOverlayOnBack flag is set. onDraw composites the main bitmap and the
 * overlay each frame. Undo, redo and clearAll wipe the main bitmap, repaint an optional background
 * image and replay the history, while saveImage flattens a background view and this view onto
 * white.
 */
package org.test.flashtest.fingerpainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

import app.graphics.items.ArrowShape;
import app.graphics.items.BaseShape;
import app.graphics.items.MarkedPathShape;
import app.graphics.items.HeartShape;
import app.graphics.items.LineShape;
import app.graphics.items.OvalShape2;
import app.graphics.items.RectShape;
import app.graphics.items.BrushShape;
import app.graphics.items.ArrowShape2;
import app.graphics.items.BitmapItem;
import app.graphics.items.TextItem;
import app.graphics.items.PathItem;
import app.paint2.SerializablePath;

public class MyView extends View {
    private final String logTag = MyView.class.getSimpleName();
    /**
     * Both constructors set this to false, and nothing in this class changes it.
     */
    public final boolean isLocked;
    /**
     * Holds every committed stroke; it is allocated once in onSizeChanged, and mainCanvas draws
     * into it.
     */
    public Bitmap mainBitmap;
    private Canvas mainCanvas;
    private Paint bitmapPaint;
    /**
     * The CLEAR transfer mode makes drawPaint with this paint set every pixel of a canvas fully
     * transparent; it wipes both the main and overlay bitmaps.
     */
    private Paint clearPaint = new Paint();  // for eraser
    /**
     * Erased and redrawn every frame with only the active shape, so a shape in progress never
     * touches the main bitmap until it is released or committed.
     */
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    private final FingerPaint host;
    private Paint strokePaint;
    /**
     * Optional underlay paint drawn beneath strokePaint for freehand paths of types 0 and 9;
     * setPaint(Paint) sets it back to null.
     */
    private Paint secondaryPaint;
    /**
     * Grey dashed outline that onDraw passes to drawBounds around the active shape.
     */
    private Paint guidePaint;
    // State variables
    public BaseShape currentShape;
    /**
     * currentShape is the shape being built, and activeShape is what onDraw renders and what gets
     * dragged or committed; they usually hold the same object and are cleared together on commit.
     */
    public BaseShape activeShape;
    /**
     * Last accepted touch point. It is the quadTo control point while smoothing, and touchUp uses
     * it as the final end point because touchUp receives no coordinates.
     */
    private float lastX, lastY;
    /**
     * Besides 0 to 3, the code handles 4 (path for text), 5 and 6 (arrows), 7 (heart), 8 (stamp
     * brush), 9 (freehand like 0), 11 (image) and 20 (marked path); any other value makes
     * touchStart clear both shapes.
     */
    private int shapeType = 0; // 0 for freehand, 1 for line, 2 for rect, 3 for oval
    /**
     * A value of -1 together with a non-empty shapeFilePath makes type 8 load its stamp from that
     * file instead of from a resource.
     */
    private int stampResId = R.drawable.paint_stamp_star1; // Resource ID for the stamp
    /**
     * File used as the custom stamp for type 8 or as the picture for type 11.
     */
    private String shapeFilePath;
    private boolean smoothEnabled = true;

    /**
     * Background image decoded by setBeforeWorkImg; it is painted under the strokes whenever the
     * main bitmap is reset.
     */
    private Bitmap beforeWorkBitmap;
    int viewWidth, viewHeight;
    /**
     * Tells onDraw whether the background has already been copied into the main bitmap since it
     * was loaded, so it is copied once instead of every frame over the strokes.
     */
    private AtomicBoolean bitmapDrawn = new AtomicBoolean(false);
    private Paint textPaint;

    /**
     * Refers to the same Rect object as the current shape's bounds (see touchStart and applyText),
     * so growing it also grows those bounds.
     */
    private Rect dirtyRect;
    private String text = "Hello";

    public MyView(Context context) {
        super(context);
        isLocked = false;
        // Any context that is not a FingerPaint makes this cast throw ClassCastException.
        host = (FingerPaint) context;
        init();
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isLocked = false;
        host = (FingerPaint) context;
        init();
    }

    public Paint getPaint() {
        return strokePaint;
    }

    private void init() {
        // Clears the will-not-draw flag so the system calls onDraw for this view.
        this.setWillNotDraw(false);
        if (!isInEditMode()) {
            // The hardware layer is skipped in the layout editor preview, where isInEditMode is
            // true.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);
        PorterDuffXfermode pdMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        clearPaint.setXfermode(pdMode);
        guidePaint = new Paint();
        guidePaint.setARGB(255, 127, 127, 127);
        guidePaint.setStyle(Paint.Style.STROKE);
        // The dash pattern draws 10 px and then skips 20 px along a 5 px wide outline.
        guidePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        guidePaint.setStrokeWidth(5);
    }

    /**
     * Drops the pending shape without drawing it into the main bitmap or adding it to history.
     */
    public void clearCurrentShape() {
        this.currentShape = null;
        this.activeShape = null;
        this.invalidate();
    }

    /**
     * Wipes the main bitmap to transparent, then repaints the background if one is still held. A
     * flag of true recycles and discards the background first, so the result is an empty canvas.
     * Setting bitmapDrawn stops onDraw from painting the background again over the replayed
     * strokes.
     */
    private void resetCanvas(boolean flag) {
        if (mainBitmap != null && !mainBitmap.isRecycled()) {
            mainCanvas.drawPaint(clearPaint);
        }
        if (beforeWorkBitmap != null && flag) {
            if (!beforeWorkBitmap.isRecycled()) {
                beforeWorkBitmap.recycle();
            }
            beforeWorkBitmap = null;
        }
        if (beforeWorkBitmap != null && !beforeWorkBitmap.isRecycled()) {
            mainCanvas.drawBitmap(beforeWorkBitmap, 0, 0, bitmapPaint);
            bitmapDrawn.set(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paints a newly loaded background into the main bitmap on the first draw after
        // setBeforeWorkImg.
        if (beforeWorkBitmap != null) {
            if (!bitmapDrawn.get()) {
                mainCanvas.drawBitmap(beforeWorkBitmap, 0, 0, bitmapPaint);
                bitmapDrawn.set(true);
            }
        }
        // Stops drawing once the main bitmap has been recycled.
        if (mainBitmap != null && mainBitmap.isRecycled()) return;
        // In eraser mode the active path is drawn straight into the main bitmap on every frame,
        // with no overlay preview, so the erase shows at once. A MarkedPathShape end marker goes
        // only onto the screen canvas and is never stored.
        if (host.eraserActive) {
            if (overlayCanvas != null) {
                if (activeShape != null && activeShape.path != null) {
                    mainCanvas.drawPath(activeShape.path, strokePaint);
                }
            }
            canvas.drawBitmap(mainBitmap, 0, 0, bitmapPaint);
            if (activeShape instanceof MarkedPathShape) {
                MarkedPathShape pathShape = (MarkedPathShape) activeShape;
                pathShape.drawEndMarker(canvas);
            }
        } else {
            canvas.drawBitmap(mainBitmap, 0, 0, bitmapPaint);
            if (overlayCanvas != null && activeShape != null) {
                // Clearing the overlay first removes the previous frame's preview before the shape
                // is redrawn at its new size or position.
                overlayCanvas.drawPaint(clearPaint);
                // While a pending shape is being dragged, the shape draws itself, whatever its
                // type.
                if (host.textInputActive) {
                    activeShape.draw(overlayCanvas);
                } else {
                    switch (shapeType) {
                        case 0: // Freehand
                        case 9:
                            // For types 0 and 9 the secondary paint is drawn first, so the stroke
                            // paint lies on top of it.
                            if (secondaryPaint != null) {
                                overlayCanvas.drawPath(activeShape.path, secondaryPaint);
                            }
                            overlayCanvas.drawPath(activeShape.path, strokePaint);
                            break;
                        case 1: // Line
                            LineShape line = (LineShape) activeShape;
                            // Lines and rectangles are drawn straight from the start and end
                            // points that touchMove updates.
                            overlayCanvas.drawLine(line.startPoint.x, line.startPoint.y, line.endPoint.x, line.endPoint.y, strokePaint);
                            break;
                        case 2: // Rectangle
                            RectShape rect = (RectShape) activeShape;
                            overlayCanvas.drawRect(rect.startPoint.x, rect.startPoint.y, rect.endPoint.x, rect.endPoint.y, strokePaint);
                            break;
                        case 3: // Oval
                            OvalShape2 oval = (OvalShape2) activeShape;
                            // The oval is drawn from ovalBounds, which the shape keeps updated
                            // through setEnd.
                            overlayCanvas.drawOval(oval.ovalBounds, strokePaint);
                            break;
                        case 4:
                            activeShape.draw(overlayCanvas);
                            break;
                        case 5: // Arrow
                            ArrowShape arrow = (ArrowShape) activeShape;
                            // Arrow and heart shapes are drawn with their own strokePaint fields,
                            // not the view's paint.
                            overlayCanvas.drawPath(arrow.path, arrow.strokePaint);
                            break;
                        case 6:
                            ArrowShape2 arrow2 = (ArrowShape2) activeShape;
                            overlayCanvas.drawPath(arrow2.path, arrow2.strokePaint);
                            break;
                        case 7: // Heart
                            HeartShape heart = (HeartShape) activeShape;
                            overlayCanvas.drawPath(heart.path, heart.strokePaint);
                            break;
                        case 8: // Brush
                            BrushShape brush = (BrushShape) activeShape;
                            brush.draw(overlayCanvas);
                            break;
                        case 10:
                            com.bumptech.glide.b_2.a(activeShape);
                            throw null;
                        case 11: // Image
                            BitmapItem bitmapItem = (BitmapItem) activeShape;
                            bitmapItem.draw(overlayCanvas);
                            break;
                    }
                }
                // The guide outline goes onto the overlay, and the overlay is then composited
                // above the main bitmap.
                activeShape.drawBounds(overlayCanvas, guidePaint);
                canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmaps are allocated only at the first non-zero size; later size changes keep the
        // existing bitmaps and viewWidth/viewHeight, so strokes survive a resize. With ARGB_8888
        // at 4 bytes per pixel, a 1080x1920 view costs about 8.3 MB per bitmap, two bitmaps in
        // all.
        if (w > 0 && h > 0 && mainBitmap == null) {
            Bitmap.Config GD_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
            mainBitmap = Bitmap.createBitmap(w, h, GD_BITMAP_CONFIG);
            mainCanvas = new Canvas(mainBitmap);
            overlayBitmap = Bitmap.createBitmap(w, h, GD_BITMAP_CONFIG);
            overlayCanvas = new Canvas(overlayBitmap);
            viewWidth = w;
            viewHeight = h;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only down, move and up are handled; any other action does nothing but is still consumed
        // by the true return.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(x, y);
                // While a pending shape is being dragged, the whole view is redrawn, because
                // dirtyRect follows the drawing bounds rather than the moved shape.
                if (this.host.textInputActive) {
                    invalidate();
                } else {
                    // dirtyRect is null until the first shape has been started.
                    if (dirtyRect != null) {
                        invalidate(dirtyRect);
                    } else {
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                if (this.host.textInputActive) {
                    invalidate();
                } else if (dirtyRect != null) {
                    invalidate(dirtyRect);
                } else {
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                invalidate();
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private void touchMove(float x, float y) {
        // In drag mode a move shifts the whole pending shape instead of reshaping it.
        if (host.textInputActive && activeShape != null) {
            activeShape.drag(x, y);
            return;
        } else if (activeShape == null) {
            return;
        }

        float dx = 0, dy = 0;
        switch (shapeType) {
            // Freehand smoothing accepts a point only when it has moved at least 4 px on either
            // axis, and curves to the midpoint using the previous point as control. From
            // (100,100), a touch at (106,101) adds quadTo(100,100, 103,100.5) and sets lastX to
            // 106. A touch at (102,102) is ignored and lastX stays 100.
            case 0://freehand
            case 9:
            case 20:
                dx = Math.abs(x - lastX);
                dy = Math.abs(y - lastY);
                if (dx >= 4 || dy >= 4) {
                    currentShape.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case 1:
                ((LineShape) currentShape).setEnd(x, y);
                lastX = x;
                lastY = y;
                break;
            case 2:
                ((RectShape) currentShape).setEnd(x, y);
                lastX = x;
                lastY = y;
                break;
            case 3:
                ((OvalShape2) currentShape).setEnd(x, y);
                lastX = x;
                lastY = y;
                break;
            case 4:
                // The type 4 text path is smoothed the same way as freehand.
                dx = Math.abs(x - lastX);
                dy = Math.abs(y - lastY);
                if (dx >= 4 || dy >= 4) {
                    currentShape.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case 5:
                ((ArrowShape) currentShape).setEnd(x, y);
                lastX = x;
                lastY = y;
                break;
            case 6:
                ((ArrowShape2) currentShape).updateCorner(x, y);
                lastX = x;
                lastY = y;
                break;
            case 7:
                ((HeartShape) currentShape).resize(x, y);
                lastX = x;
                lastY = y;
                break;
            case 8:
                ((BrushShape) currentShape).extendTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case 10:
                com.bumptech.glide.b_2.a(currentShape);
                throw null;
            case 11:
                ((BitmapItem) currentShape).fitToPoints(x, y);
                lastX = x;
                lastY = y;
                break;
        }


        // Update dirty rectangle
        if (x > dirtyRect.right - 5) {
            // Grows the rectangle so the touch keeps a 5 px margin, changing only one side per
            // axis on each move. With right at 200, x = 198 exceeds 195, so right becomes 203.
            dirtyRect.right = (int) x + 5;
        } else if (x < dirtyRect.left + 5) {
            dirtyRect.left = (int) x - 5;
        }
        if (y > dirtyRect.bottom - 5) {
            dirtyRect.bottom = (int) y + 5;
        } else if (y < dirtyRect.top + 5) {
            dirtyRect.top = (int) y - 5;
        }
        // Only left and top are clamped at zero.
        if (dirtyRect.left < 0) dirtyRect.left = 0;
        if (dirtyRect.top < 0) dirtyRect.top = 0;
    }

    private void touchStart(float x, float y) {
        // A pending shape is dragged when touched, otherwise it is committed
        if (host.closeOverlayOnBack) {
            // In pending mode a touch inside the pending shape starts dragging it and sets
            // textInputActive, which routes the following moves and the release to drag handling.
            // A touch outside commits the shape and consumes the touch, so no new shape starts.
            if (activeShape != null) {
                if (activeShape.contains((int) x, (int) y)) {
                    activeShape.startDrag(x, y);
                    host.textInputActive = true;
                    lastX = x;
                    lastY = y;
                    return;
                } else {
                    commitActiveShape();
                    host.textInputActive = false;
                    return;
                }
            }
        }
        // Any other touch leaves drag mode before a new shape is created.
        host.textInputActive = false;

        switch (shapeType) {
            case 0:
            case 9:
                // Types 0 and 9 carry both paints so the underlay can be drawn with the stroke.
                currentShape = new BaseShape(new SerializablePath(), strokePaint, secondaryPaint);
                currentShape.path.moveTo(x, y);
                activeShape = currentShape;
                break;
            case 20:
                currentShape = new MarkedPathShape(new SerializablePath(), strokePaint);
                currentShape.path.moveTo(x, y);
                activeShape = currentShape;
                break;
            case 1:
                // A line starts with zero length, with start and end at the touch point; rectangle
                // and oval start the same way.
                currentShape = new LineShape(strokePaint);
                ((LineShape) currentShape).startPoint = new PointF(x, y);
                ((LineShape) currentShape).endPoint = new PointF(x, y);
                activeShape = currentShape;
                break;
            case 2:
                currentShape = new RectShape(strokePaint);
                ((RectShape) currentShape).startPoint = new PointF(x, y);
                ((RectShape) currentShape).endPoint = new PointF(x, y);
                activeShape = currentShape;
                break;
            case 3:
                currentShape = new OvalShape2(strokePaint);
                ((OvalShape2) currentShape).startPoint = new PointF(x, y);
                ((OvalShape2) currentShape).endPoint = new PointF(x, y);
                ((OvalShape2) currentShape).ovalBounds = new RectF(x, y, x, y);
                activeShape = currentShape;
                break;
            case 4:
                // The text path records its start position for later text placement.
                currentShape = new PathItem(new SerializablePath(), strokePaint, smoothEnabled, x, y);
                currentShape.path.moveTo(x, y);
                activeShape = currentShape;
                break;
            case 5:
                // Arrow size comes from stampSize, which is fixed at 10 below.
                currentShape = new ArrowShape(x, y, stampSize, strokePaint);
                activeShape = currentShape;
                break;
            case 6:
                currentShape = new ArrowShape2(x, y, strokePaint);
                activeShape = currentShape;
                break;
            case 7:
                currentShape = new HeartShape(x, y, strokePaint);
                activeShape = currentShape;
                break;
            case 8:
                // Brush size is at least 6: a stroke width of 3 gives 6, and 12.5 gives 12 after
                // the int cast.
                float size = Math.max(strokePaint.getStrokeWidth(), 6.0f);
                boolean isAvailable = false;
                // The stamp is loaded from a file only when stampResId is -1 and a path is set;
                // otherwise the resource is used. If no stamp loads, both shapes are cleared and
                // the method returns before dirtyRect is touched.
                if (stampResId == -1 && StringUtils.isNotEmpty(shapeFilePath)) {
                    currentShape = new BrushShape(this.host, strokePaint.getColor(), (int) size, new File(shapeFilePath), x, y, strokePaint);
                    if (((BrushShape) currentShape).getStamp() != null) {
                        isAvailable = true;
                    }
                } else {
                    currentShape = new BrushShape(this.host, strokePaint.getColor(), (int) size, stampResId, x, y, strokePaint);
                    if (((BrushShape) currentShape).getStamp() != null) {
                        isAvailable = true;
                    }
                }
                if (isAvailable) {
                    activeShape = currentShape;
                } else {
                    currentShape = null;
                    activeShape = null;
                    return;
                }
                break;
            case 11:
                // An image shape needs both a path and a successfully loaded bitmap; otherwise
                // nothing is started.
                if (StringUtils.isNotEmpty(shapeFilePath)) {
                    currentShape = new BitmapItem(strokePaint.getColor(), strokePaint, new File(shapeFilePath));
                    if (((BitmapItem) currentShape).getBitmap() != null) {
                        ((BitmapItem) currentShape).startPoint = new PointF(x, y);
                        ((BitmapItem) currentShape).endPoint = new PointF(x, y);
                        activeShape = currentShape;
                    } else {
                        currentShape = null;
                        activeShape = null;
                        return;
                    }
                } else {
                    currentShape = null;
                    activeShape = null;
                    return;
                }
                break;
            default:
                currentShape = null;
                activeShape = null;
                return;
        }
        lastX = x;
        lastY = y;

        // Collapses the shared bounds rectangle to the touch point; touchMove grows it from there.
        dirtyRect = currentShape.bounds;
        dirtyRect.left = (int) x;
        dirtyRect.top = (int) y;
        dirtyRect.right = (int) x;
        dirtyRect.bottom = (int) y;
    }

    private void touchUp() {
        // isRelease decides whether the shape is painted and pushed to history now or stays
        // pending on the overlay.
        boolean isRelease = true;
        if (host.closeOverlayOnBack) {
            // Ending a drag calls commitDrag and returns, leaving the shape pending. A new shape
            // with area that is not yet selected also stays pending, shown on the overlay until
            // commitActiveShape draws it.
            if (host.textInputActive) {
                if (activeShape != null) {
                    activeShape.commitDrag();
                }
                return;
            } else if (activeShape != null && activeShape.hasArea() && !activeShape.selected) {
                isRelease = false;
            }
        }
        if (activeShape == null) {
            return;
        }

        switch (shapeType) {
            case 0://freehand
            case 9:
                // quadTo only reaches the midpoint, so this segment carries the path to the last
                // accepted point, from (103,100.5) to (106,101) in the smoothing example.
                currentShape.path.lineTo(lastX, lastY);
                if (isRelease) {
                    if (secondaryPaint != null) {
                        mainCanvas.drawPath(activeShape.path, secondaryPaint);
                    }
                    mainCanvas.drawPath(currentShape.path, strokePaint);
                }
                break;
            case 1:
                ((LineShape) currentShape).endPoint.x = lastX;
                ((LineShape) currentShape).endPoint.y = lastY;
                if (isRelease) {
                    mainCanvas.drawLine(((LineShape) currentShape).startPoint.x, ((LineShape) currentShape).startPoint.y, ((LineShape) currentShape).endPoint.x, ((LineShape) currentShape).endPoint.y, strokePaint);
                }
                break;
            case 2:
                ((RectShape) currentShape).endPoint.x = lastX;
                ((RectShape) currentShape).endPoint.y = lastY;
                if (isRelease) {
                    mainCanvas.drawRect(((RectShape) currentShape).startPoint.x, ((RectShape) currentShape).startPoint.y, ((RectShape) currentShape).endPoint.x, ((RectShape) currentShape).endPoint.y, strokePaint);
                }
                break;
            case 3:
                ((OvalShape2) currentShape).ovalBounds.right = lastX;
                ((OvalShape2) currentShape).ovalBounds.bottom = lastY;
                if (isRelease) {
                    mainCanvas.drawOval(((OvalShape2) currentShape).ovalBounds, strokePaint);
                }
                break;
            case 4:
                // A text path is never painted or pushed here: it goes to the host's
                // applyTextSettings, and both shapes are cleared; the text itself arrives later
                // through applyText.
                currentShape.path.lineTo(lastX, lastY);
                if (currentShape instanceof PathItem) {
                    host.applyTextSettings((PathItem) currentShape);
                }
                currentShape = null;
                activeShape = null;
                break;
            case 5:
                ((ArrowShape) currentShape).setEnd(lastX, lastY);
                if (isRelease) {
                    mainCanvas.drawPath(((ArrowShape) currentShape).path, ((ArrowShape) currentShape).strokePaint);
                }
                break;
            case 6:
                ((ArrowShape2) currentShape).updateCorner(lastX, lastY);
                if (isRelease) {
                    mainCanvas.drawPath(((ArrowShape2) currentShape).path, ((ArrowShape2) currentShape).strokePaint);
                }
                break;
            case 7:
                ((HeartShape) currentShape).resize(lastX, lastY);
                if (isRelease) {
                    mainCanvas.drawPath(((HeartShape) currentShape).path, ((HeartShape) currentShape).strokePaint);
                }
                break;
            case 8:
                ((BrushShape) currentShape).extendTo(lastX, lastY);
                if (isRelease) {
                    ((BrushShape) currentShape).draw(mainCanvas);
                }
                break;
            case 10:
                com.bumptech.glide.b_2.a(currentShape);
                throw null;
            case 11:
                ((BitmapItem) currentShape).fitToPoints(lastX, lastY);
                if (isRelease) {
                    ((BitmapItem) currentShape).draw(mainCanvas);
                }
                break;
        }

        // Committing marks the shape selected, pushes it onto the edit history and clears both
        // references.
        if (activeShape != null && isRelease) {
            activeShape.selected = true;
            host.editHistory.push(currentShape);
            currentShape = null;
            activeShape = null;
        }
    }

    public void applyText(PathItem shapePathItem, String text, float textSize, boolean isEdit, File file) {
        if (shapePathItem == null) {
            return;
        }

        try {
            this.text = text;
            textPaint.setTextSize(textSize);
            if (file != null) {
                textPaint.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
            } else {
                textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            // isEdit chooses text drawn along the path over text drawn at a single position.
            shapePathItem.onPath = isEdit;
            currentShape = new TextItem(shapePathItem.path, textPaint, isEdit, shapePathItem.position.x, shapePathItem.position.y, this.text);
            currentShape.bounds.set(shapePathItem.bounds);
            dirtyRect = currentShape.bounds;
            boolean isEraser = false;
            // Outside pending mode, isEraser is true: the text is drawn straight into the main
            // bitmap. In pending mode the text becomes the active shape instead.
            if (host.closeOverlayOnBack) {
                isEraser = false;
                activeShape = currentShape;
            } else {
                isEraser = true;
            }
            if (shapePathItem.onPath) {
                if (isEraser) {
                    mainCanvas.drawTextOnPath(this.text, shapePathItem.path, 0, 0, textPaint);
                }
                Rect textBounds = new Rect();
                textPaint.getTextBounds(this.text, 0, this.text.length(), textBounds);
                // Pads the bounds by the measured text plus a 14 px margin. For text measuring
                // 80x20, left moves out by 54, top by 34, right by 94 and bottom by 24.
                dirtyRect.left -= (textBounds.width() / 2 + 14);
                dirtyRect.top -= (textBounds.height() + 14);
                dirtyRect.right += (textBounds.width() + 14);
                dirtyRect.bottom += (textBounds.height() / 2 + 14);
            } else {
                if (isEraser) {
                    mainCanvas.drawText(this.text, shapePathItem.position.x, shapePathItem.position.y, textPaint);
                }
                Rect textBounds = new Rect();
                textPaint.getTextBounds(this.text, 0, this.text.length(), textBounds);
                dirtyRect.left -= (textBounds.width() / 2 + 14);
                dirtyRect.top -= (textBounds.height() + 14);
                dirtyRect.right += (textBounds.width() + 14);
                dirtyRect.bottom += (textBounds.height() / 2 + 14);
            }
            if (activeShape != null && isEraser) {
                activeShape.selected = true;
                host.editHistory.push(currentShape);
                currentShape = null;
                activeShape = null;
            }
            invalidate();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    public void setPaintColor(int value) {
        // With host brush 3 in freehand mode the color goes to the secondary paint, only if one
        // exists; otherwise it goes to the stroke paint. Paints are copied before recoloring, so
        // shapes already holding the old Paint keep their color.
        if (host.currentBrush == 3 && shapeType == 0) {
            if (secondaryPaint != null) {
                secondaryPaint = new Paint(secondaryPaint);
                secondaryPaint.setColor(value);
            }
        } else {
            strokePaint = new Paint(strokePaint);
            strokePaint.setColor(value);
        }
        textPaint = new Paint(textPaint);
        textPaint.setColor(value);
    }

    /**
     * Pushes the pending shape onto history, paints it into the main bitmap and marks it selected;
     * does nothing when there is no pending shape.
     */
    void commitActiveShape() {
        if (activeShape != null) {
            host.editHistory.push(activeShape);
            activeShape.draw(mainCanvas);
            activeShape.selected = true;
            activeShape = null;
            currentShape = null;
        }
    }

    public void setPaint(Paint paint) {
        // A single paint means no underlay, so the secondary paint is dropped.
        strokePaint = new Paint(paint);
        secondaryPaint = null;
    }

    public void setPaint(Paint strokePaint, Paint secondaryPaint) {
        // Both paints are copied, so later changes to the caller's objects do not affect this
        // view.
        this.strokePaint = new Paint(strokePaint);
        this.secondaryPaint = new Paint(secondaryPaint);
    }

    public void setTextPaint(Paint paint) {
        textPaint = new Paint(paint);
    }

    public void setShape(int value) {
        shapeType = value;
    }

    /**
     * The path names the file used by stamp type 8 or image type 11.
     */
    public void setShape(int value, String path) {
        shapeType = value;
        shapeFilePath = path;
    }

    /**
     * Passing -1 as stampResId, with a path, selects a file stamp for type 8.
     */
    public void setShape(int value, int stampResId, String path) {
        shapeType = value;
        this.stampResId = stampResId;
        shapeFilePath = path;
    }

    public void setTextPaintColor(int color) {
        textPaint = new Paint(textPaint);
        textPaint.setColor(color);
    }

    public void setBeforeWorkImg(String file) {
        // Decodes the background and recycles any previous one. Resetting bitmapDrawn makes the
        // next onDraw paint it into the main bitmap; no redraw is requested here. A file that
        // cannot be decoded makes BitmapFactory return null, which leaves no background.
        if (!TextUtils.isEmpty(file)) {
            File beforeFile = new File(file);
            if (beforeFile.exists() && beforeFile.isFile()) {
                try {
                    Bitmap decoded = BitmapFactory.decodeFile(file);
                    if (beforeWorkBitmap != null && beforeWorkBitmap != decoded && !beforeWorkBitmap.isRecycled()) {
                        beforeWorkBitmap.recycle();
                    }
                    beforeWorkBitmap = decoded;
                    bitmapDrawn.set(false);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * Clears the drawing, the background image and the edit history.
     * */
    public void clearAll() {
        this.host.textInputActive = false;
        activeShape = null;
        // true discards the background image as well as the strokes.
        resetCanvas(true);
        this.host.editHistory.clear();
        invalidate();
    }

    /**
     * undo 기능.
     * */
    public void undo() {
        this.host.textInputActive = false;
        activeShape = null;
        // Undo rebuilds the picture: the canvas is cleared while keeping the background, the last
        // entry is dropped, and the remaining history is replayed into the main bitmap.
        if (this.host.editHistory.hasUndo()) {
            resetCanvas(false);
            this.host.editHistory.undo();
            this.host.editHistory.draw(mainCanvas);
        }
        invalidate();
    }

    /**
     * redo 기능.
     * */
    public void redo() {
        this.host.textInputActive = false;
        // A pending, unselected shape is discarded instead of a redo being applied; otherwise the
        // history is replayed with the next entry restored.
        if (activeShape != null && activeShape.hasArea() && !activeShape.selected) {
            activeShape = null;
        } else {
            if (this.host.editHistory.hasRedo()) {
                resetCanvas(false);
                this.host.editHistory.redo();
                this.host.editHistory.draw(mainCanvas);
            }
        }
        invalidate();
    }

    public boolean saveImage(File saveFile, boolean isJpegImage, BackView view) {
        boolean isSuccess = false;
        try {
            // Flattens white, then the background view's drawing cache, then this view's cache.
            // Before the view is sized, the zero width or height makes createBitmap throw
            // IllegalArgumentException, which is caught, so the method returns false.
            Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                this.setDrawingCacheEnabled(true);
                this.buildDrawingCache();
                Paint paint = new Paint();
                paint.setDither(true);
                paint.setFilterBitmap(true);
                paint.setAntiAlias(true);
                view.drawDrawingCache(canvas, paint);
                canvas.drawBitmap(getDrawingCache(), 0, 0, paint);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(saveFile);
                    boolean compressed;
                    if (isJpegImage) {
                        // Quality 100 matters for JPEG only; PNG is lossless and ignores it.
                        compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } else {
                        compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                    isSuccess = compressed;
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e2) {
                        AppLog.logThrowable(e2);
                        // A failure to close the stream also reports the save as failed.
                        isSuccess = false;
                    }
                }
                // The temporary bitmap is recycled once written, whether or not the save
                // succeeded.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                this.setDrawingCacheEnabled(false);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
        }
        return isSuccess;
    }

    /**
     * Size passed to every ArrowShape created for type 5.
     */
    private int stampSize = 10;
}
