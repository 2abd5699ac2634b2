/*
 * Builds a ComparatorChain from a sort type code and flags, then sorts lists of ImageInfo with it.
 * Each recognised code can add a leading rule, DirectoriesFirst or PlainSort, when sepfolder is
 * set, followed by the rules for that code. ascending, the negation of reverseSort, is passed to
 * every rule that takes a direction.
 */
package sort2;

import sort.DirectoriesFirst;
import sort.NameSort;
import sort.NaturalFileComparator;
import sort.PlainSort;
import sort.ReverseSort;
import sort.SizeSort;
import sort.TypeSort;

import java.util.Collections;
import java.util.List;

public class SortFactory {
    private ComparatorChain chain;

    private SortFactory(ComparatorChain chain) {
        this.chain = chain;
    }

    public static SortFactory create(int sortType, boolean sepfolder, boolean folders_first, boolean reverseSort) {
        // Same as build with naturalSort off, so code 32 always gets ReverseSort here.
        return build(sortType, sepfolder, folders_first, reverseSort, false);
    }

    public static SortFactory build(int sortType, boolean sepfolder, boolean folders_first, boolean reverseSort, boolean naturalSort) {
        boolean ascending = !reverseSort;
        ComparatorChain chain = new ComparatorChain();
        // Example: build(33, true, true, false, false) gives ascending true and the chain
        // DirectoriesFirst then NameSort(true); with sepfolder false it is NameSort(true) alone.
        switch (sortType) {
            case 33:
                if (sepfolder) {
                    if (folders_first) {
                        chain.add(new DirectoriesFirst());
                        chain.add(new NameSort(ascending));
                    } else {
                        chain.add(new PlainSort());
                        chain.add(new NameSort(ascending));
                    }
                } else {
                    chain.add(new NameSort(ascending));
                }
                break;
            case 34:
                // With sepfolder false nothing is added here, so the chain is just the SizeSort
                // and ReverseSort added after the branch.
                if (!sepfolder) {
                } else if (folders_first) {
                    chain.add(new DirectoriesFirst());
                    chain.add(new SizeSort(ascending));
                    chain.add(new ReverseSort(ascending));
                } else {
                    chain.add(new PlainSort());
                    chain.add(new SizeSort(ascending));
                    chain.add(new ReverseSort(ascending));
                }
                chain.add(new SizeSort(ascending));
                chain.add(new ReverseSort(ascending));
                break;
            case 35:
                if (sepfolder) {
                    if (folders_first) {
                        chain.add(new DirectoriesFirst());
                        // TypeSort takes no direction, so reverseSort affects only the ReverseSort
                        // that follows it.
                        chain.add(new TypeSort());
                        chain.add(new ReverseSort(ascending));
                    } else {
                        chain.add(new PlainSort());
                        chain.add(new TypeSort());
                        chain.add(new ReverseSort(ascending));
                    }
                } else {
                    chain.add(new TypeSort());
                    chain.add(new ReverseSort(ascending));
                }
                break;
            case 32:
                if (sepfolder) {
                    if (folders_first) {
                        chain.add(new DirectoriesFirst());
                        // naturalSort picks NaturalFileComparator over ReverseSort as the rule
                        // after the optional folder rule.
                        if (naturalSort) {
                            chain.add(new NaturalFileComparator(ascending));
                        } else {
                            chain.add(new ReverseSort(ascending));
                        }
                    } else {
                        chain.add(new PlainSort());
                        if (naturalSort) {
                            chain.add(new NaturalFileComparator(ascending));
                        } else {
                            chain.add(new ReverseSort(ascending));
                        }
                    }
                } else {
                    if (naturalSort) {
                        chain.add(new NaturalFileComparator(ascending));
                    } else {
                        chain.add(new ReverseSort(ascending));
                    }
                }
                break;
            // An unknown code leaves the chain empty; its compare returns 0 for every pair and
            // Collections.sort is stable, so sort keeps the list's order.
            default:
                break;
        }

        return new SortFactory(chain);
    }

    public void sort(List list) {
        if (chain != null) {
            // Elements must be ImageInfo, since the chain casts each one.
            Collections.sort(list, chain);
        }
    }

}
