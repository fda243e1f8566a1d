/*
 * Writes strings wrapped to a line width. println(String) adds the base indent and, while the text
 * is too long, asks endIndex where to cut, prints that piece and re-prefixes the rest with the
 * base plus hanging indent. Cuts fall just after a break char as tested by isBreakChar: newline,
 * return, tab and space, unless setBreakChars replaces them. Each setter checks its value against
 * the others, so constructors set the width before the indents.
 */
package COM.velvivia.io;

import java.io.PrintStream;

/**
* Pretty Printer
*/
public class PrettyPrintStream extends PrintStream
{
  public static final int NO_WRAP = 0;
  public static final int DEFAULT_WIDTH = 80;
  
  static final int DEFAULT_TAB = 2;
  /**
   * Strings of 0 to 10 spaces, where indents[i] has length i; longer indents are built from these.
   */
  static final String[] indents = new String[] {"","\u0020","\u0020\u0020","\u0020\u0020\u0020"
           ,"\u0020\u0020\u0020\u0020","\u0020\u0020\u0020\u0020\u0020","\u0020\u0020\u0020\u0020\u0020\u0020"
           ,"\u0020\u0020\u0020\u0020\u0020\u0020\u0020","\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020"
           ,"\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020",
           "\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020"};
            
  private String baseIndent = indents[0];
  private String hangIndent = indents[0];
  private int lineWidth;
  private char[] chars =  new char[] {'\n','\r','\t',' '};

  public PrettyPrintStream (PrintStream out)
  {
    super (out);
    lineWidth = DEFAULT_WIDTH;
    baseIndent = indents[0];
    hangIndent = indents[0]; 
  }
  
  public PrettyPrintStream (PrintStream out, int lineWidth)
  {
    super (out);
    setLineWidth(lineWidth);
    baseIndent = indents[0];
    hangIndent = indents[0]; 
  }
  
  public PrettyPrintStream (PrintStream out, int lineWidth, int baseIndent)
  {
    super (out);
    setLineWidth(lineWidth);
    setBaseIndent(baseIndent);
  }

  public PrettyPrintStream (PrintStream out, int lineWidth, int baseIndent, int hangingIndent)
  {
    super (out);
    setLineWidth(lineWidth);
    setBaseIndent(baseIndent);
    setHangingIndent(hangingIndent);
  }

  public void setBreakChars(String str)
  {
    chars = str.toCharArray();
  }

  public void setLineWidth(int width) 
  {
    // The width must leave room for both indents together.
    if (width<0 || width<hangIndent.length()+baseIndent.length()) {
      throw new IllegalArgumentException("invalid line width");
    } else {
      lineWidth = width;
    }
  }

  public void setBaseIndent(int size) 
  {
    if (size<0 || size+hangIndent.length()>=lineWidth) {
      throw new IllegalArgumentException("invalid indent size");
    } else {
      // Example: size 23 gives indents[3] followed by 23/10 = 2 ten-space blocks, 23 spaces in
      // all.
      int model = size/10;
      int str = size%10;
      baseIndent = indents[str];
      for (int i=0; i<model; i++) {
        baseIndent += indents[10];
      }
    }
  }

  public void setHangingIndent(int size) 
  { 
    // Both indents together must stay under the width.
    if (size<0 || size+baseIndent.length()>=lineWidth) {
      throw new IllegalArgumentException("invalid indent size");
    } else {
      int model = size/10;
      int str = size%10;
      hangIndent = indents[str];
      for (int i=0; i<model; i++) {
        hangIndent += indents[10];
      }
    }
  }
  
  public void println(String message) 
  {
    // Only messages longer than the width after the base indent are split.
    if (message.length() + baseIndent.length()>lineWidth) {
      String firstLine = baseIndent + message;
      for (int idx = endIndex(firstLine); idx>0; 
                                          idx=endIndex(firstLine)) 
      {
        super.println(firstLine.substring(0,idx));
        // The loop ends when endIndex returns -1, which it does for a remainder made only of
        // indentation, spaces and break chars.
        firstLine = baseIndent + hangIndent + firstLine.substring(idx);
      }
    } else {
      super.println(baseIndent+message);
    }
  }
  
  /**
   * Returns where to cut: the whole length if it fits, otherwise the index just after the last
   * break char before lineWidth; a first word longer than the line goes out whole.
   */
  protected int endIndex(String message) 
  {
    int cp = message.length();
    int last;
    //possibility on bound or under requested width
    if (cp<=lineWidth) {
      if (cp<=baseIndent.length()+hangIndent.length()) {
        // only indentation and break chars left: nothing to print
        for (int i=cp-1; i>=0; i--) {
          char c = message.charAt(i);
          if (isBreakChar(c) || c==' ') {
          } else {
            return cp;
          }
        }
        return -1;
      } else {
        return cp;
      }
    }
    // Finds the last break char within the first lineWidth chars; if there is none, last ends at
    // -1.
    for (last=lineWidth-1; last>=0; last--) {
      if (isBreakChar(message.charAt(last))) {
        break;
      }
    }
    // Example: width 10 and "aaaa bbbbbb cc" finds the space at 4, so last is 5 and "aaaa " is
    // printed with its break char.
    last++;
    // no break after the indentation: cut just after the word's own break char
    int first;
    for (first=0; first<cp && isBreakChar(message.charAt(first)); first++);
    // Example: width 10 and "abcdefghijkl mn" has no break before index 10, so last 0 <= first 0,
    // and the cut goes after the space at 12, returning 13.
    if (last<=first) {
      for (last=first; last<cp && !isBreakChar(message.charAt(last)); last++);
      return last<cp ? last+1 : cp;
    }
    // a break char right at the line width: search back for an earlier break
    if (last==lineWidth && isBreakChar(message.charAt(last))) {
      // remove end und search for next break chars
      for (; last>=0 && isBreakChar(message.charAt(last)); last--);
      for (; last>=0; last--) {
        if (isBreakChar(message.charAt(last))) {
          break;
        } 
      }
      last++;
      if (last<=baseIndent.length()+hangIndent.length()) {
        for (int i=last; i>=0; i--) {
          char c = message.charAt(last);
          if (isBreakChar(c)) {
          } else {
            return lineWidth;
          }
        }
        return -1;
      } else {
        return last;
      }
    } else {
      return last;
    }
  }
  
  public boolean isBreakChar (char c) 
  {
    for (int i=chars.length-1; i>=0; i--) {
      if (c==chars[i]) {
        return true;
      }
    }
    return false;
  }
}
