/*
 * Finds character boundaries by mapping each character to a class number through the shared
 * char_class table. setText stores one class per position in class_form, and the navigation
 * methods then walk that array forward or backward. A boundary lies between two adjacent
 * characters when the bit for the second one's class is set in break_table at the first one's
 * class. setText must run before next, previous or following, since class_form is null until then;
 * those methods leave char_iter at the boundary they find.
 */
package java.text;

import java.util.Locale;

final class CharacterBreakIterator extends BreakIterator {
    /**
     * Class numbers run in declaration order, each one above the previous, so CR is 0 and LO is 8;
     * they index break_table and pick bits in its entries.
     */
    private static final int CR = 0;
    private static final char CR_CHARS[] = {
	'\r'
    };
    private static final int LF = CR + 1;
    private static final char LF_CHARS[] = {
	'\n'
    };
    private static final int FOR = LF + 1;
    private static final String FOR_CHARS = "";
    private static final int FOR_SEQS[] = {
	0, 2, 6, 11, 13, 15
    };
    private static final int VIR = FOR + 1;
    private static final String VIR_CHARS = "";
    private static final int JOIN = VIR + 1;
    private static final String JOIN_CHARS = "";
    private static final int JOIN_SEQS[] = {
	0, 2, 4, 6, 8, 10, 12, 15, 18, 21, 23, 25, 28, 30, 32, 35, 37,
	39, 41, 44, 46, 48, 51, 55, 57, 59, 61, 63, 66, 68, 70, 72, 75,
	77, 79, 81, 83, 85, 87, 89, 92, 94, 96, 98, 100, 102, 104, 106,
	108, 110, 112, 114, 116, 118, 121, 124, 127, 129, 132, 134, 137,
	139, 141, 143, 148, 150, 152, 154, 156, 159, 161, 163, 165, 168,
	170, 172, 174, 177, 180
    };
    private static final int HLJ = JOIN + 1;
    private static final char HLJ_CHARS[] = {
	'\u1100', '\u115f'
    };
    private static final int HLJ_SEQS[] = {
	0
    };
    private static final int HVJ = HLJ + 1;
    private static final char HVJ_CHARS[] = {
	'\u1160', '\u11a2'
    };
    private static final int HVJ_SEQS[] = {
	0
    };
    private static final int HTJ = HVJ + 1;
    private static final char HTJ_CHARS[] = {
	'\u11a8', '\u11f9'
    };
    private static final int HTJ_SEQS[] = {
	0
    };
    private static final int LO = HTJ + 1;
    private static final String LO_CHARS = "";
    private static final int LO_SEQS[] = {};
    /**
     * Given to any character that no addCharClass call registered.
     */
    private static final int OTH = LO + 1;

    /**
     * Entry a is a bit mask: bit b set means a boundary falls between a character of class a and a
     * following character of class b.
     */
    private static final int break_table[] = {};
    private static final CharacterClassifier char_class;
    private CharacterIterator char_iter = new StringCharacterIterator("");
    /**
     * One class number per character of char_iter's text plus one trailing slot.
     */
    private int class_form[];

    static {
	char_class = new CharacterClassifier();
	char_class.addCharClass(FOR_CHARS.toCharArray(), FOR, FOR_SEQS);
	char_class.addCharClass(CR_CHARS, CR, null);
	char_class.addCharClass(LF_CHARS, LF, null);
	char_class.addCharClass(VIR_CHARS.toCharArray(), VIR, null);
	char_class.addCharClass(JOIN_CHARS.toCharArray(), JOIN, JOIN_SEQS);
	char_class.addCharClass(HLJ_CHARS, HLJ, HLJ_SEQS);
	char_class.addCharClass(HVJ_CHARS, HVJ, HVJ_SEQS);
	char_class.addCharClass(HTJ_CHARS, HTJ, HTJ_SEQS);
	char_class.addCharClass(LO_CHARS.toCharArray(), LO, LO_SEQS);
    }


    public CharacterBreakIterator() {
    }


    public CharacterBreakIterator (Locale locale) {
	// dummy implementation
    }


    public int current() {
	return char_iter.getIndex ();
    }


    public int first() {
	char_iter.first ();
	return char_iter.getBeginIndex ();
    }


    /**
     * pos must lie from the begin index up to one before the end index; the boundary returned is
     * strictly after pos.
     */
    public int following(int pos)
    throws IllegalArgumentException
    {
	if (pos < char_iter.getBeginIndex() ||
	    pos >= char_iter.getEndIndex()) {
	    throw new IllegalArgumentException("");
	}
	char_iter.setIndex (pos);
	return _getNextBreak ();
    }


    public CharacterIterator getText () {
	return char_iter;
    }


    /**
     * last() then next() leaves char_iter at the end index, just past the final character.
     */
    public int last() {
	char_iter.last ();
	char_iter.next ();
	return char_iter.getEndIndex ();
    }


    public int next() {
	return _getNextBreak ();
    }


    /**
     * Returns DONE as soon as one step reaches the end; for n of zero or less it returns the
     * current index unchanged.
     */
    public int next(int n) {
	for (int i = 0; i < n; i++) {
	    if (_getNextBreak () == BreakIterator.DONE)
		return BreakIterator.DONE;
	}
	return char_iter.getIndex ();
    }


    public int previous () {
	return _getPrevBreak ();
    }


    /**
     * The class array must be rebuilt whenever the text changes; computeClassForm puts the index
     * back, so the passed-in iterator keeps its position.
     */
    public void setText(CharacterIterator ci) {
	char_iter = ci;
	class_form = char_class.computeClassForm (char_iter, OTH);
    }


    public void setText(String s) {
	char_iter = new StringCharacterIterator (s);
	class_form = char_class.computeClassForm (char_iter, OTH);
    }


    private int _getNextBreak () {
	int position;
        int char_class_number;
        int next_char_class_number;
	int begin_index = char_iter.getBeginIndex();
	int end_index = char_iter.getEndIndex();
	int index = char_iter.getIndex() - begin_index;
	if (index < end_index - begin_index) {
	    int forms_length = class_form.length;
	    // Stepped back one because the loop pre-increments, so the first pair tested is the
	    // current character and the one after it; at offset 2 it tests slots 2 and 3 and, if their
	    // bit is set, returns begin+3.
	    index--;
	    for (;;) {
		char_class_number = class_form[++index];
	        // The trailing slot of class_form, left at 0 by computeClassForm, serves as the last
	        // character's neighbour; only past it does the scan stop without a table test.
	        if (index + 1 > forms_length - 1) {
		    position = index + begin_index + 1;
		    break;
	        }
	        next_char_class_number = class_form [index + 1];
	        if ((break_table[char_class_number] >>
		     next_char_class_number & 0x01) == 1) {
		    position = index + begin_index + 1;
		    break;
	        }
	    }
	    // A position at or beyond the end leaves char_iter at its end index instead of going
	    // through setIndex.
	    if (position >= end_index) {
		char_iter.last ();
		char_iter.next ();
	    } else
		char_iter.setIndex (position);
	} else
	    position = BreakIterator.DONE;
	return position;
    }


    private int _getPrevBreak ()
    {
	int position;
        int char_class_number;
        int next_char_class_number;
	int begin_index = char_iter.getBeginIndex();
	// Offset of the character just before the current position, so -1 means the iterator is at the
	// start and DONE is returned.
	int index = char_iter.getIndex() - begin_index - 1;
	if (index == 0) {
	    position = begin_index;
	    /* get prev will return DONE in the next call as it is at
	       the beginning */
	    char_iter.previous ();
	} else if (index >= 0) {
	    // Scans backward testing slots index-1 and index; from offset 3 it first tests slots 1 and
	    // 2 and returns begin+2 if their bit is set, and reaching slot 0 gives begin.
	    for (;;) {
		char_class_number = class_form[index];
		if (index == 0) {
		    position = begin_index;
		    break;
		}
		next_char_class_number = class_form [index - 1];
		if ((break_table [next_char_class_number] >>
		     char_class_number & 0x01) == 1) {
		    position = index + begin_index;
		    break;
		}
		index--;
	    }
	    char_iter.setIndex(position);
	} else
	    position = BreakIterator.DONE;
	return position;
    }
}
