/*
 * Implements a growable character buffer that keeps text in a byte array while every character
 * fits in 0 to 255, and switches to a char array once a wider character arrives. The top bit of
 * count records which array value holds, and the low 31 bits hold the length, so most methods test
 * that bit first and then cast value to match. The shared flag marks that substring has handed the
 * current array to a String; the mutating helpers check it and copy the array before editing
 * inside the text. Appends and inserts go through the private internalByte*, internalChar* and
 * insertCharsIntoBytes helpers. These grow capacity to the larger of the needed size and twice the
 * old capacity plus two.
 */
package java.lang;

import COM.velvivia.util.VelviViaSystem;

/**
 *	Core implementation of the StringBuilder and StringBuffer classes.
 */
public abstract class AbstractStringBuilder
implements CharSequence, Appendable {
	/**
	 * Holds either a byte[] or a char[], chosen by the top bit of count. Only indices below the
	 * length are meaningful text.
	 */
	public Object value;
	/**
	 * Length is in the low 31 bits and the storage flag in the top bit: a five-character builder
	 * is 0x00000005 in byte storage and 0x80000005 in char storage. Comparing count with count &
	 * 0x7fffffff is the byte-storage test used in several methods.
	 */
	public int count;
	/**
	 * Set by substring when a String starts pointing at value. Methods that replace value with a
	 * fresh array clear it.
	 */
	public boolean shared;

	/**
	 * Leaves value null, so a subclass must give it an array before other methods run.
	 */
	AbstractStringBuilder() {}
	/**
	 * Starts in byte storage with length zero and the given capacity.
	 */
	AbstractStringBuilder(final int size) {
		value = new byte[size];
	}
	
	/**
	 * Handles the four storage pairings of this builder and str. A null argument appends the
	 * four-element null constant that matches this builder's storage.
	 */
	void append_(final AbstractStringBuilder str) {
		if (str == null) {
			if ((count & 0x80000000) == 0) {
				internalByteAppend((byte[])value, BYTE_NULL, 0, BYTE_NULL.length);
			} else
				internalCharAppend(CHAR_NULL, 0, CHAR_NULL.length);
		} else if ((count & 0x80000000) == 0) {
			if ((str.count & 0x80000000) == 0) {
				internalByteAppend((byte[])value, (byte[])str.value, 0, str.count); 
			} else {
				// A char-stored source forces this builder to widen first, and the flag is set
				// only once value really is a char[] so later casts match. The widened array is
				// new, so shared is cleared.
				value = makeCharArray((byte[])value, 0, ((byte[])value).length);
				count |= 0x80000000;
				shared = false;
				internalCharAppend((char[])str.value, 0, str.count & 0x7fffffff);
			}
		} else if ((str.count & 0x80000000) == 0) {
			// Only the source is byte-stored here, so a temporary char copy of its used part is
			// appended and str is left untouched.
			internalCharAppend(makeCharArray((byte[])str.value, 0, str.count),0, str.count);
		} else
			internalCharAppend((char[])str.value, 0, str.count & 0x7fffffff); 
	}
	
	
	
	/**
	 * Reads the String's buf, offset and count directly; a String carries the same top-bit flag,
	 * so its count is masked before use as a length. Every path inserts at the current length,
	 * which makes each one an append.
	 */
	public void append_(final String str) {
		// Check for null
		if (str == null) {
			if ((count & 0x80000000) == 0)
				internalByteInsert(BYTE_NULL, 0, 4, count); 
			else
				internalCharInsert(CHAR_NULL, 0, 4, count & 0x7fffffff);
		} else if ((count & 0x80000000) == 0) {
			if ((str.count & 0x80000000) == 0) {
				internalByteInsert((byte[])str.buf, str.offset, str.count, count);
			} else {
				value = makeCharArray((byte[])value, 0, ((byte[])value).length);
				count |= 0x80000000;
				shared = false;
				internalCharInsert((char[])str.buf, str.offset, str.count & 0x7fffffff, count & 0x7fffffff); 
			}
		} else if ((str.count & 0x80000000) == 0) {
			internalCharInsert(makeCharArray((byte[])str.buf, str.offset, str.count),0, str.count, count & 0x7fffffff);
		} else
			internalCharInsert((char[])str.buf, str.offset, str.count & 0x7fffffff, count & 0x7fffffff); 
	}
		
	/**
	 * Bounds are checked before the zero-length return, so a bad range throws even when nothing
	 * would be copied.
	 */
	void append_(final char[] ch, final int start, final int length) {
		// test for bounds errors
		if (start + length > ch.length || start < 0 || length < 0)
			throw new ArrayIndexOutOfBoundsException();
		if (length == 0)
			return;
		if ((count & 0x80000000) == 0) {
			// Byte storage goes through insertCharsIntoBytes at the end position, which widens to
			// char storage only if some appended char is above 255.
			insertCharsIntoBytes(count,ch,start,length);
		} else
			internalCharAppend(ch,start,length);
	}

	public int length() { return count & 0x7fffffff; }
	/**
	 * Reports the size of whichever array is active, not the text length.
	 */
	public int capacity() {
		if ((count & 0x80000000) == 0)
			return ((byte[])value).length;
		else
			return ((char[])value).length;
	}
	/**
	 * Writing a char above 255, such as 256, into byte storage first widens the whole array at its
	 * current capacity and then stores the char.
	 */
	public void setCharAt(int index, final char ch) {
		if (index < 0 || (count & 0x7fffffff) <= index)
			throw new StringIndexOutOfBoundsException(index);
		if ((count & 0x80000000) == 0) {
			// Widening always builds a new array, so this path needs no separate shared copy.
			if (ch > 255) {
				final char[] c = makeCharArray((byte[])value,0,((byte[])value).length);
				c[index] = ch;
				value = c;
				count |= 0x80000000;
				shared = false;
			} else {
				byte[] b;
				// A shared array is copied before the write so a String made by substring keeps
				// its characters.
				if (shared) {
					b = new byte[((byte[])value).length];
					VelviViaSystem.arraycopyB((byte[])value,0,b,0,count);
					value = b;
					shared = false;
				} else
					b = (byte[])value;
				b[index] = (byte)ch;
			}
		} else {
			char[] c;
			if (shared) {
				c = new char[((char[])value).length];
				VelviViaSystem.arraycopyC((char[])value,0,c,0,count&0x7fffffff);
				value = c;
				shared = false;
			} else
				c = (char[])value;
			c[index] = ch;
		}
	}
	
	/**
	 * Covers three cases: shrinking or growing past capacity, growing within the byte array, and
	 * growing within the char array. New positions are filled with zero chars.
	 */
	public void setLength(final int newLength) {
		if (newLength < 0)
			throw new StringIndexOutOfBoundsException(newLength);
		
		// oldLength == count is true only when the flag bit is clear, and that picks the array
		// type used for oldCap.
		final int oldLength = count &0x7fffffff, oldCap = (oldLength==count)? ((byte[])value).length : ((char[])value).length;
		
		if (newLength < oldLength || newLength > oldCap) {
			// A shared array is never edited. A fresh one of size max(capacity, newLength)
			// receives min(oldLength, newLength) elements, and its remaining slots already hold
			// zero. For example, length 8, capacity 10 and newLength 3 copies 3 elements into a
			// new 10-slot array.
			if (shared) {
				if (oldLength == count) {
					final byte[] compact = (byte[])value;
					final byte[] newValue = new byte[(compact.length < newLength)? newLength : compact.length];
					VelviViaSystem.arraycopyB(compact,0, newValue,0, (oldLength < newLength)? oldLength : newLength);
					value = newValue;
					count = newLength;
				} else {
					final char[] compact = (char[])value;
					final char[] newValue = new char[(compact.length < newLength)? newLength : compact.length];
					VelviViaSystem.arraycopyC(compact,0, newValue,0, (oldLength < newLength)? oldLength : newLength);
					value = newValue;
					count = newLength | 0x80000000;
				}
				shared = false;
			} else {
				if (newLength < oldLength) {
					// Shrinking an unshared buffer only lowers the length and keeps the flag; the
					// old characters stay in the array until overwritten.
					count = newLength | (count & 0x80000000);
				} else {
					// After growth the byte branch zero-fills by advancing count itself, so count
					// ends at newLength with the flag still clear.
					ensureCapacity_(newLength);
					
					if ((count & 0x80000000) == 0) {
						final byte[] newValue = ((byte[])value);
						while(count < newLength)
							newValue[count++] = 0;
					} else {
						final char[] newValue = ((char[])value);
						for (int x = oldLength;  x < newLength; x++)
							newValue[x] = 0;
						count = newLength | 0x80000000;
					}
				}
			}
		} else if (oldLength == count) {
			// grow within the current capacity
			final byte[] newValue = ((byte[])value);
			// Slots between the old and new length may hold characters left by an earlier shrink,
			// so they are zeroed explicitly.
			for (int x = oldLength; x < newLength; x++)
				newValue[x] = 0;
			count = newLength;
		} else {
			final char[] newValue = ((char[])value);
			for (int x = oldLength; x < newLength; x++)
				newValue[x] = 0;
			count = newLength | 0x80000000;
		}
	}
	
	/**
	 * A shared array is left intact and the reversed text goes into a new array of the same
	 * capacity. Otherwise the used part is reversed in place by swapping from both ends.
	 */
	void reverse_() {
		if ((count & 0x80000000) == 0) {
			if (shared) {
				final byte[] str = (byte[])value;
				final byte[] v = new byte[str.length];
				int f = count -1, r;
				for (r=0;f>=0;f--,r++)
					v[r] = str[f];
				value = v;
				shared = false;
			} else {
				final byte[] str = (byte[])value;
				int end = 0, start = count; 
				// start is pre-decremented so it first points at the last character. With length 4
				// the loop swaps 0 with 3, then 1 with 2, and stops when end reaches start.
				for(;end<--start;end++) {
					final byte temp = str[end];
					str[end] = str[start];
					str[start] = temp;
				}
			}
		} else  {
			if (shared) {
				final char[] str = (char[])value; 
				final char[] v = new char[str.length];
				int f = (count & 0x7fffffff) -1, r;
				for (r=0;f>=0;f--,r++)
					v[r] = str[f];
				shared = false;
				value = v;
			} else {
				char[] str = (char[])value;
				int end = 0, start = count & 0x7fffffff;
				for(;end<--start;end++) {
					final char temp = str[end];
					str[end] = str[start];
					str[start] = temp;
				}
			}
		}
	}
	
	/**
	 * Returns a String that points at this builder's array instead of copying it, carrying over
	 * the storage flag. For a char-stored builder, substring(2, 5) yields offset 2 and count 3 |
	 * 0x80000000.
	 */
	public String substring(final int start, final int end) {
		String str;
		if (start < 0)
			throw new StringIndexOutOfBoundsException(start);
		
		if (end < 0 || end > (count & 0x7fffffff))
			throw new StringIndexOutOfBoundsException(end);
		
		// This check catches start > end, so the later start test only covers a start beyond the
		// length.
		if (end - start < 0)
			throw new StringIndexOutOfBoundsException(end - start);
		
		if (start > (count & 0x7fffffff))
			throw new StringIndexOutOfBoundsException(count &0x7fffffff);
		// share the array
		str = new String();
		str.buf = value; str.count = (end-start)|(count & 0x80000000); str.offset = start;
		// From here on this builder must copy value before editing inside the text, which the
		// helpers do by testing shared.
		shared = true;
		return str;
	}
	
	/**
	 * Copies a shared array first so the String still sees its text. It then either truncates when
	 * end reaches the length or slides the tail left; deleting 2 to 5 from 10 characters moves 5
	 * elements from index 5 to index 2 and leaves length 7.
	 */
	void delete_(final int start, final int end) {
		final int initLength = count &0x7fffffff;
		if (start < 0)
			throw new StringIndexOutOfBoundsException(start);
		
		// end is not checked against the length here; an end at or beyond it is treated below as
		// deleting to the end.
		if (start > initLength || start > end)
			throw new StringIndexOutOfBoundsException();
		
		if (shared) {
			if (count == initLength) {
				final byte[] val = (byte[])value;
				final byte[] newVal = new byte[val.length];
				VelviViaSystem.arraycopyB(val,0,newVal,0,initLength);
				value = newVal;
			} else {
				final char[] val = (char[])value;
				final char[] newVal = new char[val.length];
				VelviViaSystem.arraycopyC(val,0,newVal,0,initLength);
				value = newVal;
			}
			shared = false;
		}
		
		// start == end deletes nothing, but the shared copy above has already been made.
		if (start != end)  {
			if (end >= initLength) {
				count = start | (count & 0x80000000);
			} else {
				if (count == initLength) {
					VelviViaSystem.arraycopyB((byte[])value,end,(byte[])value,start,initLength-end);
					count = (initLength - (end - start));
				} else {
					VelviViaSystem.arraycopyC((char[])value,end,(char[])value,start,initLength-end);
					count = (initLength - (end - start)) | 0x80000000;
				}
			}
		}
	}
		
	/**
	 * Only the upper bound is tested explicitly. A negative index fails on the array access, and
	 * that exception is rethrown as StringIndexOutOfBoundsException.
	 */
	public char charAt(final int index) {
		if ((count & 0x7fffffff) <= index)
			throw new StringIndexOutOfBoundsException(index);
		
		try {
			// Bytes are masked with 0xff so values 128 to 255 come back as positive chars rather
			// than sign-extended ones.
			if ((count & 0x80000000) == 0)
			return (char)(((byte[])value)[index] &0xff);
		else
			return ((char[])value)[index];
		} catch(ArrayIndexOutOfBoundsException ex) {
			throw new StringIndexOutOfBoundsException(index);
		}
	}
	
	
	/**
	 * Grows to the larger of minimum and 2*capacity+2: with capacity 10, a minimum of 15 gives 22
	 * and a minimum of 30 gives 30. If capacity already suffices, nothing changes, shared
	 * included.
	 */
	void ensureCapacity_(final int minimum) {
		final int curCap = capacity();
		if (curCap < minimum) {
			final int val2 = 2*curCap+2;
			final int newCap = (minimum > val2) ? minimum : val2;
			if ((count & 0x80000000) == 0) {
				final byte[] newValue = new byte[(newCap)];
				// The flag is clear in this branch, so count is the plain length.
				VelviViaSystem.arraycopyB((byte[])value,0,newValue,0,count);
				value = newValue;
			} else {
				final char[] newValue = new char[(newCap)];
				VelviViaSystem.arraycopyC((char[])value,0,newValue,0,count & 0x7fffffff);
				value = newValue;
			}
			shared = false;
		}
	}
	
	/**
	 * Checks the source range against the length and the destination range against dst before
	 * copying. Byte storage is copied through the byte-to-char helper.
	 */
	public void getChars(final int srcBegin, final int srcEnd, final char[] dst, final int dstBegin) {
		final int initLength = count & 0x7fffffff;
		if (srcBegin < 0)
			throw new StringIndexOutOfBoundsException(srcBegin);
		else if ((srcEnd < 0) || (srcEnd > initLength))
			throw new StringIndexOutOfBoundsException(srcEnd);
		else if (srcBegin > srcEnd)
			throw new StringIndexOutOfBoundsException("srcBegin > srcEnd");
		else if (dstBegin < 0 || dstBegin + srcEnd -srcBegin > dst.length)
			throw new ArrayIndexOutOfBoundsException();
		
		// initLength == count means the flag bit is clear, so value is a byte[].
		if (initLength == count)
			VelviViaSystem.arraycopyB2C((byte[])value,srcBegin,dst,dstBegin, (srcEnd - srcBegin));
		else
			VelviViaSystem.arraycopyC((char[])value,srcBegin,dst,dstBegin,srcEnd - srcBegin);
	}

	/**
	 * Values in int range take the shorter int path. Integer.MIN_VALUE fails the strict comparison
	 * and is handled here instead.
	 */
	public void append_(final long ch) {
		if (ch <= Integer.MAX_VALUE && ch > Integer.MIN_VALUE) {	// used as an optimization
			append_((int)ch);
			return;
		}
		final byte[] val1;
		char[] val2;
		boolean specialCase;
		final boolean neg;
		final int initLength = count & 0x7fffffff;
		
		if (ch < 0) {
			specialCase = ch == Long.MIN_VALUE; 
			neg  = true;
		}
		else {
			specialCase = false;
			neg = false;
		}
		
		// Long.MIN_VALUE has no positive long counterpart, so Long.MAX_VALUE is formatted instead
		// and its last digit is raised by one afterwards.
		long val = (specialCase)? Long.MAX_VALUE : (neg)? -ch:ch;
		
		// Any value reaching here has a magnitude of at least 2147483648, so the digit count
		// starts at 10; the nested comparisons pick 10 to 19 digits.
		int remaining = 10;
		
		if (val > 99999999999999L) {
			if (val > 99999999999999999L) {
				if (val > 999999999999999999L)
					remaining = 19;
				else
					remaining = 18;
			} else if (val > 9999999999999999L)
				remaining = 17;
			else
				if (val > 999999999999999L)
					remaining = 16;
				else
					remaining = 15;
		} else if (val > 99999999999L) {
			if (val > 9999999999999L)
				remaining = 14;
			else if (val > 999999999999L)
				remaining = 13;
			else
				remaining = 12;
		} else
			if (val > 9999999999L)
				remaining = 11;
			else
				remaining = 10;
		
		if (neg)
			remaining++;  // account for sign;
		
		// Capacity is ensured before value is cast, since ensureCapacity_ may replace the array.
		ensureCapacity_(initLength+remaining);
		if (initLength == count) {  // byte[]
			val1 = (byte[])value;
			if (neg)
				val1[count] = '-';
			// Digits are written right to left from the end of the reserved span, leaving the
			// first slot for the sign. Long.MIN_VALUE reserves 20 slots: the sign, then the digits
			// of Long.MAX_VALUE, whose final 7 then becomes 8.
			int pos = count + remaining;
			while (val > 0) {
				val1[--pos] = (byte)('0'+(val % 10));
				val = val / 10;
			}
			// Long.MIN_VALUE was written as Long.MAX_VALUE; bump the last digit
			if (specialCase)
				val1[count+remaining-1]++;
			count += remaining;
		} else {
			val2 = (char[])value;
			if (neg)
				val2[initLength] = '-';
			int pos = initLength + remaining;
			while (val > 0) {
				val2[--pos] = (char)('0'+(val % 10));
				val = val / 10;
			}
			if (specialCase)
				val2[initLength+remaining-1]++;
			// The char branch rebuilds count from initLength because count carries the flag bit
			// and cannot simply be added to.
			count = (initLength + remaining) | 0x80000000;
		}
	}
	
	/**
	 * Zero is handled first because the digit loop below writes nothing for a value of 0.
	 */
	public void append_(final int ch) {
		int initLength = count & 0x7fffffff;

		if (ch == 0) {
			if (initLength == count) {
				internalByteInsert((byte)'0', initLength);
			} else
				internalCharInsert('0', initLength);
			return;
		}
		
		boolean specialCase, neg;
		byte[] val1;
		char[] val2;

		int val;
		
		if (ch < 0) {
			specialCase = ch == Integer.MIN_VALUE; 
			neg  = true;
		}
		else {
			specialCase = false;
			neg = false;
		}
		
		// Integer.MIN_VALUE cannot be negated, so Integer.MAX_VALUE is formatted and its last
		// digit 7 later becomes 8.
		val = (specialCase)? Integer.MAX_VALUE : (neg)? -ch:ch;
		
		int remaining = 0;
			
		// Nested comparisons give the decimal digit count from 1 to 10. For example, 4521 is above
		// 999 and not above 9999, which gives 4.
		if (val > 99999) {
			if (val > 99999999) {
				// 10, 9
				if (val > 999999999)
					remaining = 10;
				else
					remaining = 9;
			} else {
				// 8, 7, 6
				if (val > 9999999)
					remaining = 8;
				else {
					if (val > 999999)
						remaining = 7;
					else
						remaining = 6;
				}
			}
		} else {
			// 5, 4, 3, 2, 1
			if (val > 999) {
				// 5, 4
				if (val > 9999)
					remaining = 5;
				else
					remaining = 4;
			} else {
				if (val > 9) {
					if (val > 99)
						remaining = 3;
					else
						remaining = 2;
				} else
					remaining = 1;
			}
		}
	
		if (neg)
			remaining++;  // account for sign;
		
		ensureCapacity_(initLength+remaining);
		if (initLength == count) {  // byte[]
			val1 = (byte[])value;
			if (neg)
				val1[count] = '-';
			// For -42 with length 0 the reserved span is 3: the sign goes at 0, then 2 at index 2
			// and 4 at index 1.
			int pos = count + remaining;
			while (val > 0) {
				val1[--pos] = (byte)('0'+(val % 10));
				val = val / 10;
			}
			// Integer.MIN_VALUE was written as Integer.MAX_VALUE; bump the last digit
			if (specialCase)
				val1[count+remaining-1]++;
			count += remaining;
		} else {
			val2 = (char[])value;
			if (neg)
				val2[initLength] = '-';
			int pos = initLength + remaining;
			while (val > 0) {
				val2[--pos] = (char)('0'+(val % 10));
				val = val / 10;
			}
			if (specialCase)
				val2[initLength+remaining-1]++;
			count = (initLength + remaining) | 0x80000000;
		}
	}
	
	/**
	 * A null String inserts the four-element null constant that matches current storage. Otherwise
	 * the whole string is inserted through the ranged overload.
	 */
	void insert_(final int index, final String str) {
		if (index < 0 || index > (count & 0x7fffffff))
			throw new StringIndexOutOfBoundsException(index);
		
		if (str == null) {
			if ((count & 0x80000000) == 0) {
				internalByteInsert(BYTE_NULL, 0, 4, index);
			} else
				internalCharInsert(CHAR_NULL, 0, 4, index);
		} else {
			insert_(index,str,0,str.length());  // handles case where count needs to be forced to string.
		}
	}

	/**
	 * offset and length are relative to the String's own visible range, so they are added to
	 * str.offset when reading its buf.
	 */
	void insert_(final int index, final String str, final int offset, final int length) {
		if (index < 0 || index > (count & 0x7fffffff))
			throw new StringIndexOutOfBoundsException(index);
		final int strCount = str.count & 0x7fffffff;
		if (offset < 0 || offset > strCount || length < 0 || offset+length > strCount)
			throw new StringIndexOutOfBoundsException();
	
		if ((count & 0x80000000) == 0) {
			if ((str.count & 0x80000000) == 0) {
				internalByteInsert((byte[])str.buf, str.offset+offset, length, index);
			} else {
				// A char-stored source widens this builder first, keeping its full capacity.
				value = makeCharArray((byte[])value,0,((byte[])value).length);
				count |= 0x80000000;
				shared = false;
				internalCharInsert((char[])str.buf, str.offset+offset, length, index);
			}
		} else if ((str.count & 0x80000000) == 0) {
			// Only the copied range of a byte-stored source is widened, into a temporary array
			// that is read from index 0.
			internalCharInsert(makeCharArray((byte[])str.buf, str.offset+offset, length),0, length, index);
		} else
			internalCharInsert((char[])str.buf, str.offset+offset, length, index);
	}

	/**
	 * Has no bounds checks of its own; both callees reject a bad destination or source range.
	 */
	void insert_(final int offset, final char[] str, final int index, final int length) {
		if ((count & 0x80000000) == 0) {
			insertCharsIntoBytes(offset,str,index,length);
		} else
			internalCharInsert(str, index, length, offset);
	}

	/**
	 * A char above 255 widens a byte-stored builder before the insert. Otherwise the
	 * single-element insert for the current storage is used.
	 */
	void insert_(final int offset, final char ch) {
		int initLength = count & 0x7fffffff;
		if (count == initLength) {
			if (ch > 255) {  // convert to char
				value = makeCharArray((byte[])value, 0,((byte[])value).length);
				count |= 0x80000000;
				shared = false;
				internalCharInsert(ch, offset);
			} else
				internalByteInsert((byte)ch, offset);
		} else
			internalCharInsert(ch, offset);
	}

	/**
	 * Public mutators are declared here for subclasses to implement; each returns an
	 * AbstractStringBuilder.
	 */
	public abstract AbstractStringBuilder append(final char ch);
	public abstract AbstractStringBuilder append(final double ch);
	public abstract AbstractStringBuilder append(final float ch);
	public abstract AbstractStringBuilder append(final int ch);
	public abstract AbstractStringBuilder append(final long ch);
	public abstract AbstractStringBuilder append(final CharSequence ch);
	public abstract AbstractStringBuilder append(final CharSequence ch, final int start, final int end);
	public abstract AbstractStringBuilder append(final Object obj);
	public abstract AbstractStringBuilder append(final String str);
	public abstract AbstractStringBuilder append(final StringBuffer str);
	public abstract AbstractStringBuilder append(final boolean bool);
	public abstract AbstractStringBuilder append(final char[] ch);
	public abstract AbstractStringBuilder append(final char[] ch, final int offset, final int length);
	public abstract AbstractStringBuilder appendCodePoint(final int ch);
	public abstract AbstractStringBuilder delete(final int start, final int end);
	public abstract AbstractStringBuilder deleteCharAt(final int index);
	public abstract AbstractStringBuilder insert(final int offset, final char obj);
	public abstract AbstractStringBuilder insert(final int offset, final double obj);
	public abstract AbstractStringBuilder insert(final int offset, final float obj);
	public abstract AbstractStringBuilder insert(final int offset, final int obj);
	public abstract AbstractStringBuilder insert(final int offset, final long obj);
	public abstract AbstractStringBuilder insert(final int offset, final Object obj);
	public abstract AbstractStringBuilder insert(final int offset, final String obj);
	public abstract AbstractStringBuilder insert(final int offset, final boolean obj);
	public abstract AbstractStringBuilder insert(final int offset, final char[] obj);
	public abstract AbstractStringBuilder insert(final int offset, final char[] obj, final int index, final int length);
	public abstract AbstractStringBuilder replace(final int start, final int end, final String obj);
	public abstract AbstractStringBuilder reverse();

	/**
	 * Inserts all of s; a null s fails on s.length().
	 */
	public AbstractStringBuilder insert(final int dstOffset, final CharSequence s) {
		return insert(dstOffset, s, 0, s.length());
	}

	public AbstractStringBuilder insert(int dstOffset, final CharSequence s, 
																			int start, final int end) {
		// This local count is the length of s and shadows the field, so the builder's own count is
		// written as this.count below.
		final int count = s.length();
		if (start < 0 || start > count || end < 0 || end > count || end < start)
			throw new IndexOutOfBoundsException("start "+start+", end "+end+", s.length() "+count);
		// Strings and builders take the String path; a builder is first turned into a String.
		if (s instanceof String) {
			insert_(dstOffset, (String)s, start, end - start);
		} else if (s instanceof AbstractStringBuilder) {
			insert_(dstOffset, new String((AbstractStringBuilder)s), start, end - start);
		} else {
			// Any other CharSequence is read one char at a time with charAt. The builder is
			// therefore switched to char storage in every case, even when each char would fit in a
			// byte.
			if (dstOffset < 0 || dstOffset > (this.count & 0x7fffffff))
				throw new StringIndexOutOfBoundsException();
			if ((this.count & 0x80000000) == 0) {
				value = makeCharArray((byte[])value,0,((byte[])value).length);
				this.count |= 0x80000000;
				shared = false;
			}
			final int length = end-start;
			final int initLength = this.count & 0x7fffffff;
			ensureCapacity_(initLength+length);
			final char[] pvalue = (char[])value;
			// The tail is moved right by length to open a gap, unless the insert is at the end.
			if (dstOffset != initLength)
				VelviViaSystem.arraycopyC(pvalue, dstOffset, pvalue, dstOffset+length, 
						initLength-dstOffset);
			for (;start<end;start++)
				pvalue[dstOffset++] = s.charAt(start);
			this.count = (initLength+length)|0x80000000;
		}
		return this;
	}

	/**
	 * In byte storage each byte is a whole code point. In char storage, surrogate pairs are
	 * combined by Character.codePointAt.
	 */
	public int codePointAt(final int index) {
		if (index >= 0 && index < (count & 0x7fffffff)) {
			if ((count & 0x80000000) == 0)
				return ((byte[])value)[index] & 0xff;
			else
				return Character.codePointAt((char[])value, index);
		}
		throw new StringIndexOutOfBoundsException("String index out of range: "+index);
	}

	public int codePointBefore(final int index) {
		if (index >= 1 && index <= (count & 0x7fffffff)) {
			if ((count & 0x80000000) == 0)
				return ((byte[])value)[index-1] & 0xff;
			else
				return Character.codePointBefore((char[])value, index);
		}
		throw new StringIndexOutOfBoundsException("String index out of range: "+index);
	}

	/**
	 * Byte storage cannot hold surrogates, so the count is simply the index difference.
	 */
	public int codePointCount(final int beginIndex, final int endIndex) {
		final int count = this.count & 0x7fffffff;
		if (beginIndex >= 0 && beginIndex <= count && endIndex >= 0 && endIndex <= count
			&& endIndex >= beginIndex) {
			if ((this.count & 0x80000000) == 0)
				return endIndex-beginIndex;
			else
				return Character.codePointCount((char[])value, beginIndex, endIndex);
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * In byte storage one code point is one index, so the result is index plus the offset, checked
	 * to lie between 0 and the length.
	 */
	public int offsetByCodePoints(final int index, final int codePointOffset) {
		if (index >= 0 && index <= (count & 0x7fffffff)) { 
			if ((count & 0x80000000) == 0) {
				int val2;
				if ((val2 = index+codePointOffset) >= 0 && val2 <= count)
					return val2;
				throw new IndexOutOfBoundsException();
			} else {
				final char[] v = (char[])value; 
				return Character.offsetByCodePoints(v, 0, v.length, index, codePointOffset);
			}
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Replaces value with an array exactly the length of the text when the current one is larger.
	 * A builder already at full capacity keeps both its array and its shared flag.
	 */
	public void trimToSize() {
		if ((count & 0x80000000) == 0) {
			final byte[] bytes = (byte[])value;
			if (count < bytes.length) {
				final byte[] newValue = new byte[count];
				VelviViaSystem.arraycopyB(bytes,0,newValue,0,count);
				value = newValue;
				shared = false;
			}
		} else {
			final char[] str = (char[])value;
			final int newCount = count & 0x7fffffff;
			if (newCount < str.length) {
				final char[] newValue = new char[newCount];
				VelviViaSystem.arraycopyC(str,0,newValue,0,newCount);
				value = newValue;
				shared = false;
			}
		}
	}
	
	/**
	 * Appends bytes at the current length of a byte-stored builder, and allocatedArray must be the
	 * current value. Growth uses max(needed, 2*capacity+2): with capacity 4, count 4 and 3 bytes
	 * to add, the new size is 10.
	 */
	private void internalByteAppend(byte[] allocatedArray, byte[] appendingArray, int offset, int actualLength) {
		final int capacity = allocatedArray.length;
		final int newCapacity = count+actualLength;
		
		if (capacity < newCapacity) {
			final int val2 = 2*capacity+2;
			final byte[] newValue = new byte[newCapacity > val2 ? newCapacity : val2];
			VelviViaSystem.arraycopyB(allocatedArray, 0, newValue, 0, count);
			// The parameter is reassigned as well, since the copy below writes through
			// allocatedArray.
			allocatedArray = newValue;
			value = newValue;
			shared = false;
		}
		
		// A single byte is stored directly instead of going through the copy helper.
		if (actualLength == 1) {
			allocatedArray[count] = appendingArray[offset];
			count++;
		} else {
			VelviViaSystem.arraycopyB(appendingArray, offset, allocatedArray, count, actualLength);
			count += actualLength;
		}
	}

	/**
	 * Inserts length bytes from str, starting at index, into position offset. When the array is
	 * shared and the insert lands inside the text, a private copy with room for the new bytes is
	 * built instead of editing in place.
	 */
	private void internalByteInsert(byte[] str,int index, int length, int offset) {
		if (length == 1) {
			internalByteInsert(str[index], offset);
			return;
		}
		
		byte[] pvalue = (byte[])value;
		if (shared && offset != count) {
			int newCount = count + length;
			byte[] newValue;
			if (pvalue.length < newCount) {
				int val2 = 2*pvalue.length+2;
	 			newValue = new byte[(newCount < val2)? val2 : newCount];
			} else
				newValue = new byte[(pvalue.length)];
			VelviViaSystem.arraycopyB(pvalue,0,newValue,0,count);
			pvalue = newValue;
			shared = false;
			value = pvalue;
		} else {
			ensureCapacity_(count + length);
			pvalue = (byte[])value;
		}
		
		// The tail is shifted right before the new bytes are copied in, so no existing byte is
		// overwritten.
		if (offset != count) {
				VelviViaSystem.arraycopyB(pvalue, offset,pvalue, offset+length, count-offset);
		}
		
		VelviViaSystem.arraycopyB(str,index,pvalue,offset,length);
		count = count + length;
	}
	
	/**
	 * When a shared copy is needed, a full array is doubled plus two; otherwise it is copied at
	 * the same size, which still leaves room for one more byte.
	 */
	private void internalByteInsert(byte chr, int offset) {
		byte[] pvalue = (byte[])value;
		if (shared && offset != count) {
			byte[] newValue;
			// create a new array at doubled size.

			if (pvalue.length == count)
				newValue = new byte[(2*pvalue.length+2)];
			else
				newValue = new byte[(pvalue.length)];

			VelviViaSystem.arraycopyB(pvalue,0,newValue,0,count);
			pvalue = newValue;
			shared = false;
			value = pvalue;
		} else {
		    ensureCapacity_(count + 1);
		    pvalue = (byte[])value;
		}
		
		if (offset != count) {
				VelviViaSystem.arraycopyB(pvalue, offset,pvalue, offset+1, count-offset);
		}
		pvalue[offset] = chr;
		count++;
	}

	/**
	 * Appends to a char-stored builder. The resulting count always has the flag set, which also
	 * completes a widening done by the caller.
	 */
	private void internalCharAppend(char[] str, int offset, int length) {
		final int initLength = (count & 0x7fffffff);
		ensureCapacity_(initLength + length);
		final char[] pvalue = (char[])value;
		if (length == 1) { 
			pvalue[initLength] = str[offset];
			count = (count + 1)| 0x80000000;
		} 
		else {
			VelviViaSystem.arraycopyC(str,offset,pvalue,initLength,length);
			count = (initLength + length) | 0x80000000;
		}
	}
	
	/**
	 * Validates both the destination position and the source range before any change is made.
	 */
	private void internalCharInsert(char[] str,int index, int length, int offset) {
		if (offset < 0 || offset > (count & 0x7fffffff))
			throw new StringIndexOutOfBoundsException(offset);
		if (index + length > str.length || length < 0
					|| index < 0)
			throw new StringIndexOutOfBoundsException("offset "+index+", len "+length+", str.length "+str.length);
		
		if (length == 1) {
			internalCharInsert(str[index], offset);
			return;
		}
		
		char[] pvalue = (char[])value;
		final int initLength = (count & 0x7fffffff);
		
		// A shared array with an insert inside the text gets a private copy sized like
		// ensureCapacity_ would; an insert at the end writes only past the current length.
		if (shared && offset != initLength) {
			int newCount = initLength + length;
			char[] newValue;
			if (pvalue.length < newCount) {
				int val2 = 2*pvalue.length+2;
	 			newValue = new char[(newCount < val2)? val2 : newCount];
			} else
				newValue = new char[(pvalue.length)];
			VelviViaSystem.arraycopyC(pvalue,0,newValue,0,initLength);
			pvalue = newValue;
			shared = false;
			value = pvalue;
		} else {
			ensureCapacity_(initLength + length);
			pvalue = (char[])value;
		}
		
		if (offset != initLength) {
				VelviViaSystem.arraycopyC(pvalue, offset,pvalue, offset+length, initLength-offset);
		}
		VelviViaSystem.arraycopyC(str,index,pvalue,offset,length);
		count = (initLength + length)|0x80000000;	
	}
	/**
	 * Single-char counterpart of the ranged insert, with the same shared-copy rule as the byte
	 * version.
	 */
	private void internalCharInsert(char chr, int offset) {
		char[] pvalue = (char[])value;
		int initLength = (count & 0x7fffffff);
		if (shared && offset != initLength) {
			char[] newValue;
			// create a new array at doubled size.

			if (pvalue.length == initLength)
				newValue = new char[(2*pvalue.length+2)];
			else
				newValue = new char[(pvalue.length)];

			VelviViaSystem.arraycopyC(pvalue,0,newValue,0,initLength);
			pvalue = newValue;
			shared = false;
			value = pvalue;
		} else {
		    ensureCapacity_(initLength + 1);
		    pvalue = (char[])value;
		}
		
		if (offset != initLength) {
				VelviViaSystem.arraycopyC(pvalue, offset,pvalue, offset+1, initLength-offset);
		}
		pvalue[offset] = chr;
		initLength++;
		// The assignment both stores the incremented length and sets the flag.
		count = initLength |= 0x80000000;
	}
	
	/**
	 * Inserts chars into a byte-stored builder, widening to char storage if any of them is above
	 * 255. A fresh array is built when the current one is too small, or when it is shared and the
	 * insert lands inside the text; otherwise the tail is shifted and bytes are written in place.
	 */
	private void insertCharsIntoBytes(int destOffset, char[] str, int sourceOffset, int length) {
		if (destOffset < 0 || destOffset > count)
			throw new StringIndexOutOfBoundsException(destOffset);
		if (sourceOffset + length > str.length || length < 0 || sourceOffset < 0)
			throw new StringIndexOutOfBoundsException("offset "+sourceOffset+", len "+length+", str.length "+str.length);
		byte[] pvalue = (byte[])value;
		
		int val2 = count + length;
		int val = capacity();
		
		// This is the size of any fresh array: the larger of the needed length and 2*capacity+2.
		// With count 6, capacity 8 and 3 chars, it is max(9, 18) = 18.
		int autoGrowLength = (val2 > 2*val+2) ? val2 : 2*val+2;
		
		if (pvalue.length < val2 || (shared && destOffset != count)) {
			// a new array is needed; widen to chars if any char does not fit in a byte
			for (int x = 0; x < length; x++) {
				if (str[sourceOffset+x] > 255) {
					char[] newValue = new char[autoGrowLength];
					VelviViaSystem.arraycopyB2C(pvalue,0,newValue,0,destOffset);
					for (int z = 0; z < length; z++)
						newValue[z+destOffset] = str[z+sourceOffset];
					VelviViaSystem.arraycopyB2C(pvalue,destOffset,newValue,destOffset+length,count-destOffset);
					value = newValue;
					count = val2 | 0x80000000;
					shared = false;
					return;
				}
			}
			final byte[] newValue = new byte[autoGrowLength];
			if (destOffset != 0)
				VelviViaSystem.arraycopyB(pvalue,0,newValue,0,destOffset);
			for (int z = 0; z < length; z++)
				newValue[z+destOffset] = (byte)str[z+sourceOffset];
			if (destOffset != count)
				VelviViaSystem.arraycopyB(pvalue, destOffset, newValue, destOffset+length, count-destOffset);
			value = newValue;
			count += length;
			shared = false;
		} else {
			if (destOffset < count) {
				// move to end
				VelviViaSystem.arraycopyB(pvalue,destOffset,pvalue,destOffset+length,count-destOffset);
			}
			// Chars are narrowed one by one. If char x is above 255, the bytes already written and
			// the shifted tail are widened together, and the chars from x onward are copied in as
			// chars.
			for (int x = 0; x < length; x++) {
				if (str[sourceOffset+x] > 255) {  // convert to char array
					// count is raised first, while the flag is still clear, so the flag can then
					// be ORed onto the final length.
					count = count + length;
					value = makeCharArray(pvalue, 0,pvalue.length);
					count |= 0x80000000;
					shared = false;
					VelviViaSystem.arraycopyC(str,sourceOffset+x,(char[])value,destOffset+x,length-x);
					return;
				}
				pvalue[destOffset+x] = (byte)str[sourceOffset+x];
			}
			count += length;
		}
	}
	
	/**
	 * Returns a new char array of exactly length elements. Callers widening a builder pass the
	 * full byte capacity so the widened array keeps it.
	 */
	static char[] makeCharArray(final byte[] bytes, final int index, final int length) {
		final char[] val2 = new char[length]; 
		VelviViaSystem.arraycopyB2C(bytes, index, val2, 0, length);
		return val2;
	}

	/**
	 * Null constants for byte and char storage. Each has four elements, which is why some callers
	 * pass 4 as the length.
	 */
	static final byte[] BYTE_NULL = {110, 117, 108, 108};
	static final char[] CHAR_NULL = {'n', 'u', 'l', 'l'};
}
