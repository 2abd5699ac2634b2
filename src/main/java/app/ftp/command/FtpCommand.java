/*
 * Base for the command objects: each one carries a name taken from its subclass's NAME constant, a
 * cancelled flag that starts false, and an empty Vector of items, which getItems returns live so
 * callers add to it directly.
 */
package app.ftp.command;

import java.util.Vector;

public abstract class FtpCommand {
    protected String name;
    protected boolean cancelled;
    protected Vector items;

    public FtpCommand(String name) {
        this.name = name;
        cancelled = false;
        items = new Vector();
    }

    public String getName() {
        return name;
    }

    public Vector getItems() {
        return items;
    }

}
