package beldetia.util;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A range of integers referencing an excerpt of a sequence of numbers.
 * 
 * Example:
 * 
 * 1,3,5,10-20,-3,8-15
 * 
 */
public class IntRange {
	/**
	 * the separator to separate subranges within a range
	 */
	public final static String SUBRANGE_SEPARATOR = ",";

	/**
	 * the separator to define a range of integers
	 */
	public final static String INTERVAL_SEPARATOR = "-";
	
	/**
	 * the subranges flattened into a two-dimensional array.
	 */
	private int[][] intervals = null;
	
	/**
	 * the current subrange
	 */
	private int rangeIndex;
	
	/**
	 * the current position within the current range
	 */
	private int current;
	
	/**
	 * the value already fetched by hasNext(), or -1 if none
	 */
	private int lookahead;
	
	/**
	 * Constructs an intrange out of a textual description of the format
	 * s1 {separator i2 {separator i3 separator ...}}
	 * <p>
	 * In each substring of type i1 can be
	 * - only one number (in this case this subrange will have only this one number)
	 * - two numbers separated by the INTERVAL_SEPARATOR (e.g. -)
	 * - a left hand side extendable subrange starting at 1 (e.g. -12)
	 * - a right hand side extendable subrange (e.g. 17-)
	 * <p>
	 * e.g.:
	 *    "1-2,-3,10,11-"
	 */
	public IntRange(String s) throws IllegalArgumentException {
		// current and lookahead use -1 to mean "nothing fetched yet", so iteration starts before
		// the first subrange.
		rangeIndex	= 0;
		current		= -1;
		lookahead	= -1;
		parse(s);
	}
	
	/**
	 * StringTokenizer skips empty tokens, so ",," adds nothing and an empty string gives no
	 * subranges. For example, "1-2,-3,10" gives {1,2},{1,3},{10,10}.
	 */
	private void parse(String s) throws IllegalArgumentException {
		// General format of the range:
		//     r1 { SUBRANGE_SEPARATOR r2 {SUBRANGE_SEPARATOR r3 ...}}
		//     where
		//        r = ( number {INTERVAL_SEPARATOR number} ) 
		ArrayList parts = new ArrayList();
		StringTokenizer st = new StringTokenizer(s, SUBRANGE_SEPARATOR);
		while( st.hasMoreTokens() ) {
			String subrange = st.nextToken().trim();
			int min = -1;
			int max = -1;
			// The first '-' splits the token, so a leading minus marks an open left end: "-3"
			// means 1 to 3, not minus three.
			int ix = subrange.indexOf(INTERVAL_SEPARATOR);
			try {
				if( ix == -1 ) {
					// single instance
					min = Integer.parseInt( subrange );
					max = min;
				} else {
					// interval
					String sub = subrange.substring( 0, ix ).trim();
					if( sub.length()==0 ) {
						min = 1; 
					} else {
						min = Integer.parseInt( sub );
					}
					sub = subrange.substring( ix+1 ).trim();
					if( sub.length()==0 ) {
						max = Integer.MAX_VALUE;
					} else {
						max = Integer.parseInt( sub );
					}
				}
			} catch( NumberFormatException ex ) {
				throw new IllegalArgumentException( "Illegal range format: "+s, ex );
			}
			parts.add( new int[] {min, max} );
		}
		intervals = new int[parts.size()][2];
		parts.toArray( intervals );
	}
	
	/**
	 * Returns the number of elements of the range. 
	 */
	public int size() {
		int ret = 0;
		for( int[] ie:intervals ) {
			// Both ends are counted: {1,3} adds 3, so "1-2,-3,10" has size 6.
			ret += (ie[1]-ie[0]+1);
		}
		return ret;
	}
	
	public boolean hasNext() {
		if( lookahead != -1 ) {
			return true;
		}
		advance();
		// The fetched value is kept so that repeated calls skip nothing, and next() returns it
		// without advancing.
		lookahead = current; // advance sets current to -1 if not found anything
		return lookahead != -1;
	}

	public int next() throws NoSuchElementException {
		if( lookahead == -1 ) {
			advance();
		}
		lookahead = -1;
		if( current == -1 ) {
			throw new NoSuchElementException();
		}
		return current;
	}

	private void advance() {
		if( rangeIndex < intervals.length ) {
			int[] subrange = intervals[rangeIndex];
			// -1 means this subrange has not started. Past its max, the recursive call enters the
			// next subrange and loads its start.
			if( current == -1 ) {
				current = subrange[0]; // startnumber of the subrange
			} else {
				if( ++current > subrange[1] ) {
					rangeIndex++;
					current = -1;
					advance();
				}
			}
		} else {
			current = -1;
		}
	}
}
