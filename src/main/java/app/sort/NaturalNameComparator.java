package app.sort;

import app.imageload.SmbFileItem;
import java.text.Collator;

/**
 * Orders names naturally, so "file9" sorts before "file10".
 */
public class NaturalNameComparator extends ReversibleComparator
{
	 private Collator collator;

	    public NaturalNameComparator(boolean reversed)
	    {
	        super(reversed);
	        initCollator();
	    }

	    private void initCollator()
	    {
	        // Collator for the default locale; it is never null here.
	        collator = java.text.Collator.getInstance();
	    }

	    /**
	     * Natural comparison of two strings. Runs of digits are compared by
	     * their numeric value, other runs with the collator if one is given,
	     * otherwise char by char.
	     *
	     * @param a
	     *            the first string to compare
	     * @param b
	     *            the second string to compare
	     * @param caseSensitive
	     *            flag if char by char comparison should be case sensitive
	     * @param collator
	     *            collator for the text runs, may be null
	     */
	    private static int compareNatural(
	        String a,
	        String b,
	        boolean caseSensitive,
	        Collator collator)
	    {
	        int diff = 0;
	        int ia = 0;
	        int ib = 0;
	        int intCountA = 0;
	        int intCountB = 0;
	        char ca;
	        char cb;
	        int startA = 0;
	        int startB = 0;
	        final int lengthA = a.length();
	        final int lengthB = b.length();
	        nextRun:
	        while (true)
	        {
	            // only count the length of leading zeros if any
	            intCountA = intCountB = 0;
	            // When one string runs out first, that string sorts first.
	            if (ia == lengthA && ib == lengthB) return 0;
	            if (ia == lengthA) return -1;
	            if (ib == lengthB) return 1;
	            // get the current char at the two indices
	            ca = a.charAt(ia);
	            cb = b.charAt(ib);

	            // check if we are 'digesting' number in each string
	            boolean numberA = Character.isDigit(ca);
	            boolean numberB = Character.isDigit(cb);
	            if (numberA && numberB)
	            {
	                // skip leading zeros in A
	                while (ca == '0')
	                {
	                    intCountA++;
	                    if (++ia == lengthA) break;
	                    ca = a.charAt(ia);
	                }
	                // skip leading zeros in B
	                while (cb == '0')
	                {
	                    intCountB++;
	                    if (++ib == lengthB) break;
	                    cb = b.charAt(ib);
	                }
	                // check if digits follow the leading zeros
	                boolean moreA = ia != lengthA && Character.isDigit(ca);
	                boolean moreB = ib != lengthB && Character.isDigit(cb);
	                // both numbers consisted of zeros only
	                if (!moreA && !moreB) continue;
	                // An all-zero number is smaller than one with nonzero digits.
	                if (!moreA) return -1;
	                if (!moreB) return 1;
	                diff = 0;
	                do
	                {
	                    // The first differing digit is kept and only decides when both numbers
	                    // have the same length. For "19" vs "123", diff is 7, but "123" has a
	                    // third digit, so -1 is returned.
	                    if (diff == 0) diff = ca - cb;
	                    ia++;
	                    ib++;
	                    if (ia == lengthA && ib == lengthB)
	                    {
	                        // equal values are told apart by the count of leading zeros
	                        return diff == 0 ? intCountA - intCountB : diff;
	                    }
	                    if (ia == lengthA)
	                    {
	                        // A runs out while the digits are equal so far, so A has fewer digits
	                        // and is smaller.
	                        if (diff == 0) return -1;
	                        moreB = Character.isDigit(b.charAt(ib));
	                        return moreB ? -1 : diff;
	                    }
	                    if (ib == lengthB)
	                    {
	                        if (diff == 0) return 1;
	                        moreA = Character.isDigit(a.charAt(ia));
	                        return moreA ? 1 : diff;
	                    }
	                    ca = a.charAt(ia);
	                    cb = b.charAt(ib);
	                    moreA = Character.isDigit(ca);
	                    moreB = Character.isDigit(cb);
	                    if (!moreA && !moreB)
	                    {
	                        // both numbers have the same length
	                        if (diff != 0) return diff;
	                        // Equal numbers with no trailing digits go on to the next run, and
	                        // their leading-zero counts are dropped.
	                        continue nextRun;
	                    }
	                    // the number with fewer digits is the smaller one
	                    if (!moreA) return -1;
	                }
	                while (moreB);
	                return 1;
	            }
	            // text stuff or just one digit around
	            else if ( collator != null ){
	                // Each side takes at least one char, even a digit, then every char up to the
	                // next digit. The two text runs are compared with the collator.
	                startA = ia;
	                startB = ib;
	                do
	                {
	                    ia++;
	                }
	                while (ia < lengthA && !Character.isDigit(a.charAt(ia)));
	                do
	                {
	                    ib++;
	                }
	                while (ib < lengthB && !Character.isDigit(b.charAt(ib)));
	                diff = collator.compare(
	                    a.substring(startA, ia),
	                    b.substring(startB, ib));
	                // Equal text runs go on to the next run.
	                if (diff != 0) return diff;
	            }
	   else {
	                // consume chars until a digit turns up in either string
	                do
	                {
	                    if (ca != cb)
	                    {
	                        if (caseSensitive) return ca - cb;
	                        ca = Character.toUpperCase(ca);
	                        cb = Character.toUpperCase(cb);
	                        if (ca != cb)
	                        {
	                            ca = Character.toLowerCase(ca);
	                            cb = Character.toLowerCase(cb);
	                            if (ca != cb) return ca - cb;
	                        }
	                    }
	                    ia++;
	                    ib++;
	                    if (ia == lengthA && ib == lengthB) return 0;
	                    if (ia == lengthA) return -1;
	                    if (ib == lengthB) return 1;
	                    ca = a.charAt(ia);
	                    cb = b.charAt(ib);
	                    numberA = Character.isDigit(ca);
	                    numberB = Character.isDigit(cb);
	                }
	                while (!numberA && !numberB);
	            }
	        }
	    }

	    public int compareNames(SmbFileItem f1, SmbFileItem f2)
	    {
	    	if (reversed)
	        {
	            SmbFileItem tmp = f2;
	            f2 = f1;
	            f1 = tmp;
	        }
	    	// Case is ignored only in the char-by-char path; the collator decides text runs.
	    	return compareNatural(f1.name, f2.name, false, collator);
	    }
	    
	    @Override
	    public int compare(Object f1, Object f2)
	    {
	        return compareNames((SmbFileItem)f1, (SmbFileItem)f2);
	    }
}
