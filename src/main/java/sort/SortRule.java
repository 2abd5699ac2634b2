package sort;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One ordering of files. Rules are chained: the first rule that tells two files apart decides.
 */
public interface SortRule extends Comparator, Serializable {
}
