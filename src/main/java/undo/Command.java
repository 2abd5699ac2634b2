package undo;

/**
 * An edit that CommandHistory can run again (execute) and take back (undo).
 */
public interface Command {

    void execute();

    void undo();
}
