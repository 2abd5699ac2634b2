/*
 * Raw-typed Comparator marker that each comparator in this package implements.
 */
package app.sort;

import java.util.Comparator;

public interface FileItemComparator extends Comparator
{
}
