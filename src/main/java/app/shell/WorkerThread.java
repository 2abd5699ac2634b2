/*
 * Empty abstract Thread subclass that ShellQuote extends; it adds no members.
 */
package app.shell;

public abstract class WorkerThread extends Thread {
}
