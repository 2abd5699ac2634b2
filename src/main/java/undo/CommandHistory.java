/*
 * Linear undo/redo history: cursor points at the last executed command, and commands after it form
 * the redo tail.
 */
package undo;

import java.util.ArrayList;
import java.util.List;

public class CommandHistory {

    /**
     * -1 means no command has been executed, or all of them have been undone.
     */
    private int cursor = -1;
    private List commands = new ArrayList<>();

    public synchronized void clear() {
        this.commands.clear();
        cursor = -1;
    }

    public synchronized void push(Command c) {
        // remove other commands after current command
        for (int i = this.commands.size() - 1; i > cursor; i--) {
            this.commands.remove(i);
        }
        this.commands.add(c);
        redo();
    }

    public synchronized void redo() {
        if (this.commands.size() > cursor + 1) {
            Command c = (Command) this.commands.get(cursor + 1);
            c.execute();
            cursor++;
        }
    }

    public synchronized void undo() {
        // Undoes the command at the cursor and moves the cursor back one; at -1 it does nothing.
        if (cursor >= 0 && this.commands.size() > cursor) {
            Command c = (Command) this.commands.get(cursor);
            c.undo();
            cursor--;
        }
    }
}
