/*
 * Keeps drawn shapes on two stacks: shapes currently shown and shapes that were undone. draw
 * replays the shown shapes onto a canvas in insertion order, so later shapes paint over earlier
 * ones. Undo and redo move the most recent shape between the two stacks, and pushing a new shape
 * discards the redo stack.
 */
package draw;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import app.graphics.items.BaseShape;

public class DrawHistory {
    private List activeItems = new ArrayList<>();
    private List undoneItems = new ArrayList<>();

    public synchronized void push(BaseShape Shape) {
        // A new shape ends the redo chain, so hasRedo is false right after any push.
        this.undoneItems.clear();
        this.activeItems.add(Shape);
    }

    public synchronized void clear() {
        this.activeItems.clear();
        this.undoneItems.clear();
    }

    public synchronized void draw(Canvas canvas) {
        if (this.activeItems != null) {
            for (int i = 0; i < this.activeItems.size(); i++) {
                BaseShape item = (BaseShape) this.activeItems.get(i);
                if (item != null) {
                    item.draw(canvas);
                }
            }
        }
    }

    public boolean hasRedo() {
        return this.undoneItems.toArray().length > 0;
    }

    public boolean hasUndo() {
        return this.activeItems.toArray().length > 0;
    }

    public synchronized void redo() {
        int undoneItemsLength = this.undoneItems.toArray().length;
        if (undoneItemsLength > 0) {
            BaseShape item = (BaseShape) this.undoneItems.get(undoneItemsLength - 1);
            this.undoneItems.remove(undoneItemsLength - 1);
            this.activeItems.add(item);
        }
    }

    public synchronized void undo() {
        int activeItemsLength = this.activeItems.size();
        if (activeItemsLength > 0) {
            BaseShape item = (BaseShape) this.activeItems.get(activeItemsLength - 1);
            this.activeItems.remove(activeItemsLength - 1);
            // onRelease runs before the shape goes onto the redo stack; redo later moves it back
            // without a matching call.
            item.onRelease();
            this.undoneItems.add(item);
        }
    }
}
