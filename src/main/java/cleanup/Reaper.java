/*
 * A single-method contract for closing a reaper, implemented by ReaperAdapter.
 */
package cleanup;

interface Reaper{
    void close();
}
