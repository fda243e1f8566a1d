package java.text;

import java.util.Locale;

final class LineBreakIterator extends BreakIterator
{
  /**
   * Action table for line breaking class pairs. Each long holds the
   * 2-bit actions for one class before a break opportunity, indexed
   * by the class after it (32 entries/long).
   *
   * <br> actions
   * <ul>
   * <li> 2 - break allowed directly.
   * <li> 1 - break allowed if a space intervenes.
   * </ul>
   */
  private static final long[] break_table =
  {
  };

  private static final int OP = 0;
  private static final String OP_CHARS = "";

  private static final int CL = OP + 1;
  private static final String CL_CHARS = "";

  private static final int QU = CL + 1;
  private static final String QU_CHARS = "";

  private static final int GL = QU + 1;
  private static final String GL_CHARS = "";

  private static final int NS = GL + 1;
  private static final String NS_CHARS = "";
  private static final int[] NS_SEQS = new int[] {
  };

  private static final int EX = GL + 2;
  private static final String EX_CHARS = "";

  private static final int SY = EX + 1;
  private static final char[] SY_CHARS = new char[] { '/' };

  private static final int IS = SY + 1;
  private static final String IS_CHARS = "";

  private static final int PR = IS + 1;
  private static final String PR_CHARS = "";

  private static final int PO = PR + 1;
  private static final String PO_CHARS = "";

  private static final int NU = PO + 1;
  private static final String NU_CHARS = "";
  private static final int[] NU_SEQS = new int[] {
                                                 0, 2, 4, 6, 8, 10, 12, 14, 16,
                                                 18, 20, 22, 24, 26, 28, 30, 32,
                                                 34, 36
  };

  private static final int AL = NU + 1;

  private static final int ID = AL + 1;
  private static final String ID_CHARS = "";
  private static final int[] ID_SEQS = new int[] {
                                                 0, 2, 4, 7, 9, 11, 13, 15, 17,
                                                 19, 30, 35, 37
  };

  private static final int IN = ID + 1;
  private static final char[] IN_CHARS = new char[] { '\u2024', '\u2025', '\u2026' };

  private static final int HY = IN + 1;
  private static final char[] HY_CHARS = new char[] { '-' };

  private static final int BA = HY + 1;
  private static final String BA_CHARS = "";

  private static final int BB = BA + 1;
  private static final char[] BB_CHARS = new char[] {  };

  private static final int B2 = BB + 1;
  private static final char[] B2_CHARS = new char[] { '\u2014' };

  private static final int ZW = B2 + 1;
  private static final char[] ZW_CHARS = new char[] { '\u200b' };

  private static final int CM = ZW + 1;
  private static final String CM_CHARS = "";
  private static final int[] CM_SEQS = new int[] {
                                                 0, 2, 4, 6, 8, 14, 17, 19, 28,
                                                 30, 35, 38, 44, 63, 85, 103,
                                                 105, 108, 112, 119, 121, 125,
                                                 127, 130, 138, 141, 144, 147,
                                                 152, 158, 190, 202, 207, 234,
                                                 251, 257
  };

  private static final int BK = CM + 1;
  private static final char[] BK_CHARS = new char[] { '\u000C' };

  private static final int CB = BK + 1;
  private static final char[] CB_CHARS = new char[] { '\uFFFC' };

  private static final int CR = CB + 1;
  private static final char[] CR_CHARS = new char[] { '\r' };

  private static final int LF = CR + 1;
  private static final char[] LF_CHARS = new char[] { '\n' };

  private static final int SP = LF + 1;
  private static final char[] SP_CHARS = new char[] { ' ' };

  private static final CharacterClassifier char_class = new CharacterClassifier();

  static
  {
    char_class.addCharClass(ID_CHARS.toCharArray(), ID, ID_SEQS);
    char_class.addCharClass(OP_CHARS.toCharArray(), OP, null);
    char_class.addCharClass(CL_CHARS.toCharArray(), CL, null);
    char_class.addCharClass(QU_CHARS.toCharArray(), QU, null);
    char_class.addCharClass(GL_CHARS.toCharArray(), GL, null);
    char_class.addCharClass(NS_CHARS.toCharArray(), NS, NS_SEQS);
    char_class.addCharClass(EX_CHARS.toCharArray(), EX, null);
    char_class.addCharClass(SY_CHARS, SY, null);
    char_class.addCharClass(IS_CHARS.toCharArray(), IS, null);
    char_class.addCharClass(PR_CHARS.toCharArray(), PR, null);
    char_class.addCharClass(PO_CHARS.toCharArray(), PO, null);
    char_class.addCharClass(NU_CHARS.toCharArray(), NU, NU_SEQS);
    char_class.addCharClass(IN_CHARS, IN, null);
    char_class.addCharClass(HY_CHARS, HY, null);
    char_class.addCharClass(BA_CHARS.toCharArray(), BA, null);
    char_class.addCharClass(BB_CHARS, BB, null);
    char_class.addCharClass(B2_CHARS, B2, null);
    char_class.addCharClass(ZW_CHARS, ZW, null);
    char_class.addCharClass(CM_CHARS.toCharArray(), CM, CM_SEQS);
    char_class.addCharClass(BK_CHARS, BK, null);
    char_class.addCharClass(CB_CHARS, CB, null);
    char_class.addCharClass(CR_CHARS, CR, null);
    char_class.addCharClass(LF_CHARS, LF, null);
    char_class.addCharClass(SP_CHARS, SP, null);
  }

  // Instance Variables.

  private CharacterIterator char_iter;
  private int[] class_form;

  public LineBreakIterator()
  {
    super();
    char_iter = new StringCharacterIterator("");
  }

  public LineBreakIterator(Locale locale)
  {
    super();
    char_iter = new StringCharacterIterator("");
  }

  public int current()
  {
    return char_iter.getIndex();
  }

  public int first()
  {
    char_iter.first();
    return (char_iter.getBeginIndex());
  }

  /**
   * Returns the line break position following <i>offset</i>.
   *
   * @exception IllegalArgumentException The input <i>offset</i> is
   * outside of the range <i>[char_iter.getBeginIndex()
   * char_iter.getEndIndex())</i>.
   */
  public int following(int offset)
    throws IllegalArgumentException
  {
    if ((offset < char_iter.getBeginIndex()) ||
        (offset >= char_iter.getEndIndex()))
      throw new IllegalArgumentException("");

    char_iter.setIndex(offset);
    return _getNextBreak();
  }

  public CharacterIterator getText()
  {
    return char_iter;
  }

  public int last()
  {
    char_iter.last();
    char_iter.next();
    return (char_iter.getEndIndex());
  }

  public int next()
  {
    return _getNextBreak();
  }

  public int next(int count)
  {
    for (int n = 0; n < count; ++n)
      {
        if (_getNextBreak() == DONE)
          return (DONE);
      }
    return char_iter.getIndex();
  }

  public int previous()
  {
    return _getPrevBreak();
  }

  public void setText(CharacterIterator char_iter)
  {
    this.char_iter = char_iter;
    class_form = char_class.computeClassForm(this.char_iter, AL);
  }

  public void setText(String str)
  {
    char_iter = new StringCharacterIterator(str);
    class_form = char_class.computeClassForm(char_iter, AL);
  }

  private int _getNextBreak()
  {
    int breakpos;
    int pos;
    int end_index = char_iter.getEndIndex();
    int begin_index = char_iter.getBeginIndex();
    boolean graphic_found = false;

    breakpos = -1;
    pos = char_iter.getIndex() - begin_index;
    if (pos >= end_index - begin_index)
      return breakpos;

    int len = class_form.length - 1;
    int cur_ch;
    for (; ; )
      {
        cur_ch = class_form[pos];

        if (pos + 1 <= len)
          {
            // Don't load class_form[pos+1] if it will throw
            // an exception - i.e. don't load it if pos is greater
            // than array length -1.
            int next_ch = class_form[pos + 1];

            // Classes above CM have no table entry; skip them
            // until a space has been seen.
            if ((next_ch > CM) && (cur_ch <= CM) && !graphic_found)
              {
                ++pos;
                continue;
              }

            switch (cur_ch)
              {
              case SP:

                // A space allows a break unless a number or an opening
                // quote follows it.
                if (next_ch != NU && (!_isQuote(pos - 1) || next_ch == SP))
                  graphic_found = true;
                else
                  breakpos = pos + begin_index + 1;
                break;

              case LF:
              case CR:
              case BK:
              case CB:

                // Mandatory break after these classes.
                breakpos = pos + begin_index + 1;
                break;

              default:

                if (next_ch == SP)
                  {
                    breakpos = pos + begin_index;
                    break;
                  }

                // Look up the action for this pair of classes.
                int action =
                  (int) ((break_table[cur_ch] >> (next_ch * 2)) & 3);

                if (action == 1 && graphic_found)
                  breakpos = pos + begin_index;
                else if (action == 2)
                  breakpos = pos + begin_index + 1;
                break;
              }
            if (breakpos != -1)
              break;
          }
        else
          {
            // End of text reached.
            breakpos = pos + begin_index;
            break;
          }
        ++pos;
      }

    // Move iterator position to reflect new break.
    if (breakpos >= end_index)
      {
        char_iter.last();
        char_iter.next();
        return breakpos;
      }

    char_iter.setIndex(breakpos);
    return breakpos;
  }

  private int _getPrevBreak()
  {
    int breakpos;
    int pos;

    int begin_index = char_iter.getBeginIndex();
    pos = char_iter.getIndex() - begin_index - 1;

    if (pos == 0)
      {
        // This is the first break.
        breakpos = begin_index;
        char_iter.previous();
        return breakpos;
      }
    else if (pos < 0)
      return DONE;

    for (; ; )
      {
        int cur_ch = class_form[pos];
        if (pos == 0)
          {
            breakpos = begin_index;
            break;
          }
        else
          pos--;
        int back1_ch = class_form[pos];

        switch (back1_ch)
          {
          case SP:
            if (cur_ch != SP && cur_ch != LF)
              {
                // Break after a run of spaces.
                breakpos = pos + begin_index + 1;
                char_iter.setIndex(breakpos);
                return breakpos;
              }
            break;

          case CR:
          case LF:
          case BK:
          case CB:

            // Mandatory break after these classes.
            breakpos = pos + begin_index + 1;
            char_iter.setIndex(breakpos);
            return breakpos;

          default:

            // Direct break allowed by the table.
            if ((cur_ch <= CM) &&
                (((int) ((break_table[back1_ch] >> (cur_ch * 2)) & 3)) == 2))
              {
                breakpos = pos + begin_index + 1;
                char_iter.setIndex(breakpos);
                return breakpos;
              }
            break;
          }
      }

    char_iter.setIndex(breakpos);
    return breakpos;
  }

  private final boolean _isQuote(int index)
  {
    if ((index < char_iter.getEndIndex()) &&
        (index >= char_iter.getBeginIndex()))
      {
        char_iter.setIndex(index);
        if (char_iter.current() == '"')
          return true;
      }
    return false;
  }

} // LineBreakIterator
