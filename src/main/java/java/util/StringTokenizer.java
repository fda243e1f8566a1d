package java.util;

/**
 * Splits a string into tokens separated by delimiter characters.
 *
 */

public class
StringTokenizer 
	implements Enumeration<Object>
{
	/**
	 * Delimiters are matched one character at a time, so a delim of ",;" splits on either ',' or
	 * ';'.
	 */
	public 
	StringTokenizer (String str, String delim,
			 boolean returnDelims)
	{
		target = str.toCharArray();
		sep = (delim==null)?null:delim.toCharArray(); 
		d_toks = returnDelims;
		cur = 0;
	}


	public 
	StringTokenizer (String str, String delim)
	{
		this (str, delim, false);
	}
	
	
	public 
	StringTokenizer (String str)
	{
		this (str, " \t\n\r\f", false);
	}
	

	public boolean 
	hasMoreTokens( )
	{
		// When delimiters are returned as tokens they are not skipped, so a trailing delimiter
		// still counts as a remaining token.
		if (d_toks == false)
			/* nuke delimiters */
			while (this.cur < target.length &&
			       this.isSep (target[this.cur]))
				this.cur++;

		if (this.cur != target.length)
			return true;
		else
			return false;
	}

	
	public String 
	nextToken( )
	{
		int start;

		/* we are at the end of the string */
		if (this.cur == target.length) 
			throw new NoSuchElementException ();

		
		/* 
		   Delimiter is next token if returnDelims is true 
		*/
		if (this.isSep (this.target[this.cur]) && d_toks==true)
			return new String (this.target, this.cur++, 1);

		/* nuke delimiters */
		while (this.cur < target.length &&
		       this.isSep (this.target[this.cur]))
			this.cur++;

		/* reached end of string with delimiters at the end */
		if (this.cur == target.length) 
			throw new NoSuchElementException ();

		
		/* this.cur is not a delimiter, so scan to the next one  */
		start = this.cur;
		// Example with delim ",": "a,,b" yields "a" and "b"; with returnDelims it yields "a", ",",
		// ",", "b".
		while (this.cur<target.length &&
		       !this.isSep (this.target[this.cur])) 
			this.cur++;

		/* copy the token and return it */
		return new String (this.target, start, this.cur - start);
	}


	public String 
	nextToken (String delim)
	{
		// The new delimiter set stays in effect for all later calls, not just this one.
		this.sep = delim.toCharArray();
		return nextToken ();
	}

	
	public boolean 
	hasMoreElements()
	{
		return hasMoreTokens ();
	}


	public Object 
	nextElement()
	{
		return nextToken ();
	}

	
	public int
	countTokens()
	{
		int ret;
		int cur;

		synchronized (this) {
			cur = this.cur;
		
			// Counting consumes tokens, so cur is saved and restored; with returnDelims each
			// delimiter counts as a token.
			for (ret=0; hasMoreTokens (); ret++)
				nextToken ();

			this.cur = cur;
		}
		
		return ret;
	}


	/* state */
	public char[] target;		// string containing the data
	public char[] sep;		// string containing delimiters
	public boolean d_toks;		// should we return delimiters
	public int cur;		// position in target

	private boolean
	isSep (char c)
	{
		for (int i=0; i<sep.length; i++) {
			if (sep[i] == c) return true;
		}

		return false;
	}

}
