package app.converter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RangeTable
{

	/**
	 * levels holds the exclusive upper bound of each level;
	 * values at or above the last bound fall into level 12.
	 */
	private List levels = Arrays.asList( new Integer[] {1, 6, 12, 20, 29, 39, 50, 62, 75, 89,103,118});


	/**
	 * levelIndex returns the index of the level the value falls into
	 */
	public String levelIndex( double value )
	{
		// Bounds rise strictly, so the first bound above value is its level: 5 gives "1", anything
		// below 1 gives "0".
		for ( Iterator it = levels.iterator(); it.hasNext();)
		{
			Integer limit = (Integer) it.next();
			if ( value < limit.intValue() )
			{
				return String.valueOf(levels.indexOf(limit));
			}
		}

		// Reached from 118 upward, and for NaN, since every comparison with NaN is false.
		return "12";
	}

	/**
	 * rangeLabel returns the range of the nth level as "from - to"
	 */
	public String rangeLabel( double nthLevel )
	{
		// Fractional levels are truncated; level 1 reads "1 - 5", level 12 "118 - 999".
		int from = nthLevel <= 0 ? 0 : (Integer) levels.get( (int) ( nthLevel - 1 ) );
		int to = nthLevel <= 0 ? 1 : ( nthLevel >= 12 ? 999 : (Integer) levels.get( (int) ( nthLevel) ) - 1 );
		return from + " - " +  to;
	}

	/**
	 * clampLevel keeps the value between 0 and 12
	 */
	public double clampLevel( double value )
	{
		if ( value < 0 ) value = 0;
		else if ( value > 12 ) value = 12;
		return value;
	}
}
