/*
 * Base for comparators whose subclasses swap arguments when reversed is true.
 */
package app.sort;

public abstract class ReversibleComparator implements FileItemComparator
{
    protected boolean reversed;

    public ReversibleComparator(boolean reversed)
    {
        this.reversed = reversed;
    }
}
