package undo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The hex editor's undo/redo history. */
public class CommandHistoryTest {

    private final List<String> log = new ArrayList<String>();

    private Command edit(final String name) {
        return new Command() {
            @Override
            public void execute() {
                log.add("do " + name);
            }

            @Override
            public void undo() {
                log.add("undo " + name);
            }
        };
    }

    @Test
    public void pushAfterUndoDropsTheRedoTail() {
        CommandHistory history = new CommandHistory();
        history.push(edit("a"));
        history.push(edit("b"));
        history.undo();
        history.push(edit("c"));
        history.redo();
        history.undo();
        history.undo();
        history.undo();

        assertEquals("[do a, do b, undo b, do c, undo c, undo a]", log.toString());
    }
}
