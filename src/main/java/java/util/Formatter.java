/*
 * Formats printf-style templates and appends the result to one Appendable destination. That
 * destination is a StringBuilder by default, a caller's Appendable or PrintStream, or a writer
 * opened on a file or stream. format walks the template one '%' specifier at a time: it reads an
 * optional argument index, flags, width, precision and conversion, renders the chosen argument
 * into a per-specifier builder and pads it. All the text is gathered in a local buffer that
 * reaches the destination in a single append, once the whole template has succeeded. Number,
 * scientific, time and flag-checking work is split into private helpers, which share the locale
 * symbols built at the start of each call. IOExceptions from the destination are stored for
 * ioException rather than thrown, and once close has run, format, flush, locale, out and toString
 * throw FormatterClosedException.
 */
package java.util;

import COM.velvivia.util.DoubleStringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;

/**
 * The destination and locale are public fields, and format treats the locale only as a default: an
 * explicit Locale argument overrides it for one call. The closed flag and the stored IOException
 * are the only other state, shared by format, flush and close.
 */
public final class Formatter implements Closeable, Flushable {
    public enum BigDecimalLayoutForm {
        SCIENTIFIC,
        DECIMAL_FLOAT;
    }

    /**
     * Each flag character of a specifier maps to one bit, so a specifier's flags fit in one int
     * and a repeated flag is found with a single AND. LAST stands for '<', which picks the
     * previous argument rather than changing the rendering.
     */
    private final static int LEFT = 1;
    private final static int ALT = 1 << 1;
    private final static int PLUS = 1 << 2;
    private final static int BLANK = 1 << 3;
    private final static int ZERO = 1 << 4;
    private final static int GROUP = 1 << 5;
    private final static int PAREN = 1 << 6;
    private final static int LAST = 1 << 7;

    /**
     * Used by every append; format swaps it for a private StringBuilder while a Formattable writes
     * itself, and puts it back afterwards.
     */
    public Appendable out;
    public Locale loc;
    /**
     * Holds the most recent IOException from appending, flushing or closing; each new failure
     * replaces the earlier one, and a later success never clears it.
     */
    private java.io.IOException last_exception;
    /**
     * Set by the first close call and never reset, so a closed formatter stays closed.
     */
    private boolean closed;

    /**
     * Text goes to a fresh StringBuilder, which toString then returns.
     */
    public Formatter() {
        this(new StringBuilder(), Locale.getDefault());
    }

    public Formatter(Appendable out) {
        this(out, Locale.getDefault());
    }

    public Formatter(Appendable out, Locale locale) {
        this.out = out;
        this.loc = locale;
    }

    public Formatter(File file) throws java.io.FileNotFoundException {
        this(new java.io.FileOutputStream(file), java.nio.charset.Charset.defaultCharset(), Locale.getDefault());
    }

    public Formatter(File file, String csn) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        this(new java.io.FileOutputStream(file), csn, Locale.getDefault());
    }

    public Formatter(File file, String csn, Locale locale) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        this(new java.io.FileOutputStream(file), csn, locale);
    }

    public Formatter(Locale locale) {
        this(new StringBuilder(), locale);
    }

    public Formatter(java.io.OutputStream os) {
        this(os, java.nio.charset.Charset.defaultCharset(), Locale.getDefault());
    }

    public Formatter(java.io.OutputStream os, String csn) throws java.io.UnsupportedEncodingException {
        this(os, csn, Locale.getDefault());
    }

    /**
     * The stream is wrapped in a BufferedWriter, so text may sit in the buffer until flush or
     * close; format flushes on its own only after a %n. An unknown charset name fails here with
     * UnsupportedEncodingException.
     */
    public Formatter(java.io.OutputStream os, String csn, Locale locale) throws java.io.UnsupportedEncodingException {
        this.loc = locale;
        this.out = new java.io.BufferedWriter(new java.io.OutputStreamWriter(os, csn));
    }

    /**
     * A PrintStream is already an Appendable, so it is written to directly without an extra
     * writer.
     */
    public Formatter(java.io.PrintStream os) {
        this.out = os;
        this.loc = Locale.getDefault();
    }

    public Formatter(String filename) throws java.io.FileNotFoundException {
        this(new java.io.FileOutputStream(filename), java.nio.charset.Charset.defaultCharset(), Locale.getDefault());
    }

    public Formatter(String filename, String csn) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        this(new java.io.FileOutputStream(filename), csn, Locale.getDefault());
    }

    public Formatter(String filename, String csn, Locale locale) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        this(new java.io.FileOutputStream(filename), csn, locale);
    }

    /**
     * Takes a Charset object rather than a name, so no encoding exception can arise; the
     * default-charset file and stream constructors come through here, without the BufferedWriter
     * of the named-charset path.
     */
    private Formatter(java.io.OutputStream os, java.nio.charset.Charset cs, Locale locale) {
        this.loc = locale;
        this.out = new java.io.OutputStreamWriter(os, cs);
    }

    /**
     * Only the first call does anything. A destination that is not Closeable, such as a
     * StringBuilder, is just marked closed; a failing close is recorded in last_exception instead
     * of thrown.
     */
    public void close() {
        if (!closed) {
            closed = true;
            if (out instanceof Closeable) {
                try {
                    ((Closeable) out).close();
                } catch (java.io.IOException e) {
                    last_exception = e;
                }
            }
        }
    }

    /**
     * Does not check closed, so the error from close itself can still be read afterwards.
     */
    public java.io.IOException ioException() {
        return last_exception;
    }

    public Locale locale() {
        checkClosed();

        return loc;
    }

    public Appendable out() {
        checkClosed();

        return out;
    }

    /**
     * Delegates to the destination, so for the StringBuilder constructors it returns all text
     * formatted so far; for a writer it returns that object's own toString.
     */
    public String toString() {
        checkClosed();

        return out.toString();
    }

    /**
     * Uses the locale held by the formatter; if that is null the other overload falls back to
     * Locale.US.
     */
    public Formatter format(String format, Object ... args) {
        return this.format(this.loc, format, args);
    }

    public Formatter format(Locale locale, String format, Object ... args) {
        // A null locale, whether passed here or held in loc, means Locale.US for this call.
        if (locale == null) {
            locale = Locale.US;
        }

        checkClosed();

        try {
            // The locale's grouping size decides how many digits sit between separators for the
            // ',' flag; 3 is kept when the number format is not a DecimalFormat.
            java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance(locale);
            int rawMaxGroups = 3;

            if (nf instanceof java.text.DecimalFormat) {
                rawMaxGroups = ((java.text.DecimalFormat) nf).getGroupingSize();
            }

            final int MAX_GROUPS = rawMaxGroups;

            // Locale symbols are built once per call and shared by every specifier in the
            // template.
            java.text.DateFormatSymbols dfs = new java.text.DateFormatSymbols(locale);
            java.text.DecimalFormatSymbols dsf = new java.text.DecimalFormatSymbols(locale);
            // All text is collected here first and written to the destination in one append at the
            // end, so a template that throws partway leaves the destination untouched.
            final StringBuilder output = new StringBuilder();
            // Holds the first missing-argument error, or the first flag mismatch for 'x' and 'o'.
            // It is thrown only after the whole template is parsed, so an error that a later
            // specifier throws at once wins over it.
            IllegalFormatException deferredException = null;
            boolean returnFlush = false;
            // format is cut down after every specifier, so index is always relative to the text
            // still to be processed.
            int index = format.indexOf('%');
            // A 1-based count of ordinary arguments used so far. An explicit index never changes
            // it, and '%%', '%n' and a '<' without an index undo their increments.
            int implicitIndex = 0;
            // used for the "<" conversions.
            int previousIndex = -1;

            // Each pass handles one specifier: first the literal text before it, then index,
            // flags, width, precision and conversion, and finally the trimming of the template.
            while (index != -1) {
                int flags = 0;
                boolean argIndexInFormat = false;
                // true if this specifier created the deferred exception
                boolean deferredHere = false;
                // true if the argument does not fit the conversion
                boolean badConversion = false;
                // Explicit argument index, or -1
                int argumentIndex = -1;
                int width = -1;
                int precision = -1;

                final int formatLength = format.length();
                output.append(format.substring(0, index));
                StringBuilder localBuilder = new StringBuilder();

                // A '%' as the very last character has no conversion to read.
                if (index == formatLength - 1) {
                    throw new UnknownFormatConversionException("%");
                }

                int currentPosition = index + 1;

                char c = format.charAt(currentPosition);
                // First character after '%', reported for a bad precision
                char fc = c;
                // Saved so the '%%' and '%n' cases can hand back the argument slot this specifier
                // claimed.
                int savedImplicitIndex = implicitIndex;
                boolean containsArgumentPosition = c >= '0' && c <= '9';

                // A digit right after '%' may start an index such as "2$", or it may be the zero
                // flag or a width. The '$' search starts at that digit. If there is
                // no '$', if the text up to it is not a number (as in "%5d %1$s"), or if the
                // number is 0, the specifier takes the next implicit argument and parsing
                // continues at the digit.
                argPosition:
                if (containsArgumentPosition) {
                    int nextIndex = format.indexOf('$', currentPosition);
                    // A '$' at the very end leaves nothing after it to convert.
                    if (nextIndex == formatLength - 1) {
                        throw new UnknownFormatConversionException(String.valueOf(c));
                    }
                    if (nextIndex == -1) {
                        implicitIndex++;
                    } else {
                        int argIndex = 0;
                        // For "%2$s" the text between the digit and '$' is "2", so argument 2 is
                        // used and parsing resumes at 's'.
                        String positionString = format.substring(currentPosition, nextIndex);

                        try {
                            argIndex = Integer.parseInt(positionString);
                        } catch (NumberFormatException e) {
                            // Not an argument index, use the implicit one.
                            implicitIndex++;
                            break argPosition;
                        }

                        // An index of 0 falls back to the implicit argument, but parsing still
                        // continues after the '$'.
                        if (argIndex != 0) {
                            argIndexInFormat = true;
                            argumentIndex = argIndex;
                        } else {
                            implicitIndex++;
                        }

                        currentPosition = nextIndex + 1;
                    }
                } else {
                    implicitIndex++;
                }

                // Read again because an index may have moved the position past its '$'.
                c = format.charAt(currentPosition);
                // The position just after any index, restored if the template runs out while
                // reading flags, width or precision.
                int localIndex = currentPosition;
                // Read in the flags.
                try {
                    boolean stop = false;
                    // Each recognised character sets its bit and the loop steps on; the first
                    // other character ends the loop and stays in c. A '0' here is always read as
                    // the zero flag, so in "%05d" width parsing sees only the 5.
                    while (stop == false) {
                        int flag = 0;
                        switch (c) {
                            case '-':
                                flag = LEFT;
                                break;
                            case '#':
                                flag = ALT;
                                break;
                            case '+':
                                flag = PLUS;
                                break;
                            case ' ':
                                flag = BLANK;
                                break;
                            case '0':
                                flag = ZERO;
                                break;
                            case '(':
                                flag = PAREN;
                                break;
                            case ',':
                                flag = GROUP;
                                break;
                            case '<':
                                flag = LAST;
                                break;
                            default:
                                stop = true;
                                break;
                        }

                        // When the loop stops, flag is 0 and this test cannot fire; a repeated
                        // flag such as "%--5d" fails here.
                        if ((flag & flags) != 0) {
                            throw new DuplicateFormatFlagsException(String.valueOf(c));
                        }

                        flags |= flag;

                        if (!stop) {
                            currentPosition++;
                            c = format.charAt(currentPosition);
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // The template ended inside the flags. The position and flags go back to where
                    // flag reading began, and c keeps the last character read, which the
                    // conversion switch then judges.
                    currentPosition = localIndex;
                    flags = 0;
                }

                // For "%s %<s %s" with arguments a and b, the second specifier reuses argument 1,
                // and the decrement makes the third take argument 2 rather than 3.
                if ((flags & LAST) != 0) {
                    // Use the last index since the '<' flag is present
                    argumentIndex = previousIndex;
                    if (!argIndexInFormat) {
                        implicitIndex--;
                    }
                }

                // Read in the width.
                try {
                    // Width digits are read left to right as a decimal number: "%12d" gives 1,
                    // then 12. A width of -1 means none was given.
                    if (c >= '0' && c <= '9') {
                        width = c - '0';
                        currentPosition++;
                        for (c = format.charAt(currentPosition); c >= '0' && c <= '9'; c = format
                                .charAt(currentPosition)) {
                            width = width * 10 + (c - '0');
                            currentPosition++;
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    currentPosition = localIndex;
                    width = -1;
                }

                // Read in the precision
                try {
                    // Same scheme as the width, after a '.': "%.3f" gives precision 3. A '.'
                    // followed by a non-digit is an error that names the first character after
                    // '%'.
                    if (c == '.') {
                        currentPosition++;
                        c = format.charAt(currentPosition);
                        // Precision must start with a digit
                        if (c < '0' || c > '9') {
                            throw new UnknownFormatConversionException(String.valueOf(fc));
                        }
                        precision = c - '0';
                        currentPosition++;
                        for (c = format.charAt(currentPosition); c >= '0' && c <= '9'; c = format
                                .charAt(currentPosition)) {
                            precision = precision * 10 + (c - '0');
                            currentPosition++;
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    currentPosition = localIndex;
                    precision = -1;
                }

                // An explicit index or a '<' reuse decides the argument. When argumentIndex is
                // still -1 and '<' is set, no earlier argument existed; -1 is kept and the range
                // check reports it as missing.
                int actualIndex = argumentIndex;
                if (argumentIndex == -1) {
                    // '<' without a previous argument, otherwise the implicit index
                    if ((flags & LAST) != 0) {
                        actualIndex = -1;
                    } else {
                        actualIndex = implicitIndex;
                    }
                }

                // Get the argument specified by actualIndex.
                // The actualIndex is 1..n, while arrays are 0..n-1
                Object arg;
                // An out-of-range or -1 index does not fail at once: the first such error is kept
                // for the end and arg becomes null, so the conversion renders as for a null
                // argument. For "%s %s" with one argument, the second prints "null" in output that
                // the later throw discards.
                if (actualIndex > args.length || actualIndex < 0) {
                    if (deferredException == null) {
                        deferredException = new MissingFormatArgumentException(
                                buildErr(flags, width, precision, c, argumentIndex));
                        deferredHere = true;
                    }
                    arg = null;
                } else {
                    // '%%' and '%n' do not count as the previous argument, so a later '<' skips
                    // over them.
                    if (c != '%' && c != 'n') {
                        previousIndex = actualIndex;
                    }
                    // Indexes are 1-based in the template and 0-based in args, so "%1$s" reads
                    // args[0].
                    arg = args[actualIndex - 1];
                }

                switch (c) {
                    // A Character is used directly. A Byte, Short or Integer is taken as a code
                    // point, and a value above 0xFFFF is written as a surrogate pair, so 0x1F600
                    // yields two chars. Other types are marked bad and reported after padding.
                    case 'c':
                        /*
                         * If the precision is specified, throw an
                         * IllegalFormatPrecisionException.
                         */
                        if (precision != -1) {
                            throw new IllegalFormatPrecisionException(precision);
                        }

                        // checkFlags rejects the flags outside its mask, so of the tabled flags
                        // only '#' fails for 'c'.
                        checkFlags(PLUS | LEFT | BLANK | ZERO | GROUP | PAREN, flags, 'c', 0);

                        if ((flags & LEFT) != 0 && width == -1) {
                            throw new MissingFormatWidthException(buildErr(flags,
                                    width, precision, c, argumentIndex));
                        }

                        if (arg instanceof Character) {
                            localBuilder.append(((Character) arg).charValue());
                        } else if (arg instanceof Byte || arg instanceof Short
                                || arg instanceof Integer) {
                            int intValue = ((Number)arg).intValue();
                            if (intValue >= 0 && intValue <= 0xFFFF) {
                                localBuilder.append((char)intValue);
                            } else if (Character.isValidCodePoint(intValue)) {
                                localBuilder.append(Character.toChars(intValue));
                            } else {
                                throw new IllegalFormatCodePointException(intValue);
                            }
                        } else if (arg == null) {
                            // A null argument prints "null", and precision is -1 here because any
                            // precision was rejected above.
                            localBuilder.append(truncate("null", precision));
                        } else {
                            badConversion = true;
                        }
                        break;

                    case 's':
                    case 'S':
                        // Only '-' and '#' pass; any other tabled flag, such as '+', throws a
                        // mismatch that names 's'.
                        checkFlags(LEFT | ALT, flags, 's', 0);

                        if ((flags & LEFT) != 0 && width == -1) {
                            throw new MissingFormatWidthException(buildErr(flags,
                                    width, precision, c, argumentIndex));
                        }

                        // A Formattable writes its own text through this formatter, with the flags
                        // translated to FormattableFlags. That text is collected separately and
                        // added to output in order, not through localBuilder. The width is then
                        // cleared so no padding is added below.
                        if (arg instanceof Formattable) {
                            // LEFT_JUSTIFY, ALTERNATE and UPPERCASE carry '-', '#' and the 'S'
                            // conversion over to formatTo, which also receives the raw width and
                            // precision.
                            int f = 0;
                            if ((flags & LEFT) != 0) {
                                f = java.util.FormattableFlags.LEFT_JUSTIFY;
                            }
                            if ((flags & ALT) != 0) {
                                f |= java.util.FormattableFlags.ALTERNATE;
                            }
                            if (c == 'S') {
                                f |= java.util.FormattableFlags.UPPERCASE;
                            }
                            // Pointing out at a private builder makes any format calls that the
                            // Formattable makes on this formatter collect there; finally restores
                            // the real destination even when formatTo throws.
                            Appendable savedOut = this.out;
                            StringBuilder formattableOut = new StringBuilder();
                            this.out = formattableOut;
                            try {
                                ((Formattable) arg).formatTo(this, f, width, precision);
                            } finally {
                                this.out = savedOut;
                            }
                            // This text bypasses localBuilder, so the upper-casing at the end of
                            // the loop does not apply to it; 'S' reaches it only as the UPPERCASE
                            // flag.
                            output.append(formattableOut);

                            // We set the width to -1 because we have already
                            // taken care of it
                            width = -1;
                        } else {
                            // String.valueOf turns null into "null"; "%.3s" of "abcdef" gives
                            // "abc".
                            localBuilder.append(truncate(String.valueOf(arg), precision));
                        }
                        break;

                    case 'h':
                    case 'H':
                        checkFlags(LEFT, flags, 'h', 0);
                        if ((flags & LEFT) != 0 && width == -1) {
                            throw new MissingFormatWidthException(buildErr(flags,
                                    width, precision, c, argumentIndex));
                        }
                        // The argument is replaced by its hash code in lower-case hex, or by
                        // "null"; 'H' is upper-cased with the other upper-case conversions at the
                        // end.
                        arg = arg == null ? "null" : java.lang.Integer
                            .toHexString(arg.hashCode());
                        localBuilder.append(truncate((String) arg, precision));
                        break;

                    case 'X':
                    case 'x':
                    case 'o':
                        checkFlagConflicts(flags);
                        // The ',' flag fails at once, and the message names 'x' even for 'X'.
                        if ((flags & GROUP) == GROUP) {
                            /*
                             * The only lower case indicated,
                             * but the upper case is also valid
                             */
                            char conversion = c;
                            if (c == 'X') {
                                conversion = 'x';
                            }
                            throw new FormatFlagsConversionMismatchException(",",
                                    conversion);
                        }

                        /*
                         * Unexpected flags for 'x' and 'o' are reported as a
                         * deferred exception, unless one is already pending.
                         */
                        if (deferredException == null) {
                            // The mask lists the allowed flags. For a Number, '+', ' ' and '('
                            // fall outside it, except '(' for a BigInteger, so "%+x" of 255
                            // records a mismatch that is thrown only after the template is done.
                            // The lower-case conversion makes checkFlags return the exception
                            // instead of throwing.
                            int mask = LEFT | ALT | ZERO
                                     | (arg instanceof Number ? 0 : PLUS | BLANK | PAREN)
                                     | (arg instanceof BigInteger ? PAREN : 0);

                            deferredException = checkFlags(mask, flags,
                                    Character.toLowerCase(c), 1);
                        }

                        // The '0' and '-' flags need a width to pad to.
                        if ((flags & (ZERO | LEFT)) != 0 && width == -1) {
                            throw new MissingFormatWidthException(buildErr(flags,
                                    width, precision, c, argumentIndex));
                        }

                        if (precision != -1) {
                            throw new IllegalFormatPrecisionException(precision);
                        }

                        int radix = 16;

                        if (c == 'o') {
                            radix = 8;
                        }

                        // After the precision check precision is -1, so "null" is printed whole.
                        if (arg == null) {
                            localBuilder.append(truncate("null", precision));
                            break;
                        } else if (arg instanceof BigInteger) {
                            // A BigInteger keeps its sign: -255 gives "-ff", or "(ff)" with the
                            // '(' flag.
                            localBuilder.append(((BigInteger) arg).toString(radix));
                            if (localBuilder.charAt(0) == '-'
                                && (flags & PAREN) != 0) {
                                localBuilder.setCharAt(0, '(');
                                localBuilder.append(')');
                            }
                        } else {
                            /*
                             * For a byte, short, int, or long only the bits
                             * of that type are formatted, as an unsigned value.
                             */
                            long valueAsLong = 0;
                            // Masking to the type's width makes negative values print their two's
                            // complement bits: Byte -1 gives "ff" and Integer -1 gives "ffffffff".
                            // A Long is used whole, and the unsigned shift below keeps its top bit
                            // from spreading.
                            if (arg instanceof Byte) {
                                valueAsLong = (((Byte) arg).longValue()) & 0xFFL;
                            } else if (arg instanceof Short) {
                                valueAsLong = (((Short) arg).longValue()) & 0xFFFFL;
                            } else if (arg instanceof Integer) {
                                valueAsLong = (((Integer) arg).longValue()) & 0xFFFFFFFFL;
                            } else if (arg instanceof Long) {
                                valueAsLong = ((Long) arg).longValue();
                            } else if (!(arg == null)) {
                                badConversion = true;
                                break;
                            }
                            int shiftBits = 3;      //radix == 8
                            if (radix == 16) {
                                shiftBits = 4;
                            }
                            // The low 3 bits make one octal digit, and the low 4 bits make one hex
                            // digit.
                            long mask = (1 << shiftBits) - 1;
                            int startIndex = localBuilder.length();
                            // Digits are taken from the low end and each is inserted at the start
                            // of the number, so 255 in hex yields "f", then "ff". The do-while
                            // makes zero print as "0".
                            do {
                                int value = (int)(valueAsLong & mask);
                                localBuilder.insert(startIndex,
                                        (value >= 10) ? ((char)(value - 10 + 'a')) : ((char)(value + '0')));
                                valueAsLong >>>= shiftBits;
                            } while (valueAsLong != 0);
                        }
                        // With '#', octal gets a leading "0" and hex gets "0x"; altIndex marks the
                        // end of that prefix so zero padding goes after it. "%#08x" of 255 gives
                        // "0xff", then four zeros after "0x": "0x0000ff".
                        int altIndex = 0;
                        if ((flags & ALT) != 0) {
                            localBuilder.insert(0, '0');
                            altIndex = 1;
                            if (radix == 16) {
                                localBuilder.insert(1, 'x');
                                altIndex = 2;
                            }
                        }

                        if ((flags & ZERO) != 0) {
                        /*
                         * Subtract the current length of localBuilder from
                         * the width. That is the number of zeros that
                         * should still be inserted.
                         */

                            width -= localBuilder.length();
                            while (width > 0) {
                                localBuilder.insert(altIndex, '0');
                                width--;
                            }
                        }
                        break;

                    case 'a':
                    case 'A':
                        // '+' with ' ' and '0' with '-' are rejected first, then '-' or '0'
                        // without a width, then ',' and '(' through table 2, which names '('
                        // before ','.
                        if ((flags & (PLUS | BLANK)) == (PLUS | BLANK)) {
                            throw new IllegalFormatFlagsException(flagsString(flags));
                        }

                        if ((flags & (ZERO | LEFT)) == (ZERO | LEFT)) {
                            throw new IllegalFormatFlagsException(flagsString(flags));
                        }

                        if ((flags & (ZERO | LEFT)) != 0 && width == -1) {
                            throw new MissingFormatWidthException(buildErr(flags,
                                    width, precision, c, argumentIndex));
                        }

                        checkFlags(LEFT | ALT | PLUS | BLANK | ZERO,
                                flags, 'a', 2);

                        if (arg == null) {
                            localBuilder.append(truncate("null", precision));
                            break;
                        }
                        StringBuffer hexString = new StringBuffer();

                        // Only Float and Double are accepted; a BigDecimal or an integer is marked
                        // as a bad conversion.
                        double value;
                        if (arg instanceof Float) {
                            value = ((Float) arg).doubleValue();
                        } else if (arg instanceof Double) {
                            value = ((Double) arg).doubleValue();
                        } else {
                            badConversion = true;
                            break;
                        }

                        // Infinities and NaN are written as words, with ' ' or '+' before positive
                        // infinity, and skip the hex rendering.
                        if (Double.isInfinite(value)) {
                            if (value < 0.0) {
                                localBuilder.append(((flags & PAREN) == 0) ? "-Infinity" : "(Infinity)");
                            } else {
                                if ((flags & BLANK) != 0) {
                                    localBuilder.append(' ');
                                } else if ((flags & PLUS) != 0) {
                                    localBuilder.append('+');
                                }
                                localBuilder.append("Infinity");
                            }
                            break;
                        } else if (Double.isNaN(value)) {
                            localBuilder.append("NaN");
                            break;
                        }

                        // Non-negative finite values get the ' ' or '+' prefix here, ahead of the
                        // helper's text.
                        if (value >= 0) {
                            if ((flags & BLANK) != 0) {
                                localBuilder.append(' ');
                            } else if ((flags & PLUS) != 0) {
                                localBuilder.append('+');
                            }
                        }

                        // digits is four times the precision, so "%.3a" passes 12. Precision 0 is
                        // treated like 1 and passes 4, and an absent precision passes -1.
                        int digits = -1;
                        if (precision == 0) {
                            digits = 4;
                        } else if (precision != -1) {
                            digits = 4 * precision;
                        }

                        localBuilder.append(DoubleStringUtil
                            .toHexString(value, 0xd, digits));

                        // Zeros go right after the first 'x' of the text until it reaches the
                        // width; the sign prefix counts towards the width.
                        if (width != -1 && (flags & ZERO) != 0) {
                            int xLocation = localBuilder.indexOf("x");
                            width -= localBuilder.length();
                            while (width > 0) {
                                localBuilder.insert(xLocation + 1, '0');
                                width--;
                            }
                        }
                        break;

                    case 'e':
                    case 'E':
                        checkFlagConflicts(flags);
                        StringBuffer sciBuffer = new StringBuffer();
                        // ',' is rejected here; toScientific checks the other flags and writes the
                        // text.
                        if ((flags & GROUP) == GROUP) {
                        /*
                         * The only lower case indicated,
                         * but the upper case is also valid
                         */
                            throw new FormatFlagsConversionMismatchException(",", 'e');
                        }
                        this.toScientific(arg,
                                          flags,
                                          dsf,
                                          sciBuffer,
                                          precision,
                                          width,
                                          c,
                                          argumentIndex);

                        // toScientific writes nothing for an argument that is not a Float, Double
                        // or BigDecimal, and that empty result is how a bad conversion is
                        // detected. A null argument gives "null" instead.
                        if (sciBuffer.length() == 0) {
                            badConversion = true;
                            break;
                        }

                        localBuilder.append(sciBuffer);
                        break;

                    case 'g':
                    case 'G':
                        checkFlagConflicts(flags);

                        // Every tabled flag but '#' is allowed, so only '#' fails here.
                        checkFlags(~ALT, flags, 'g', 0);

                        if ((flags & (ZERO | LEFT)) != 0 && width == -1) {
                            throw new MissingFormatWidthException(buildErr(flags,
                                    width, precision, c, argumentIndex));
                        }

                        if (arg == null) {
                            localBuilder.append(truncate("null", precision));
                            break;
                        }

                        // Precision counts significant digits here, 6 by default.
                        if (precision == -1) {
                            precision = 6;
                        }

                    /*
                     * If the precision is a 0, it is considered
                     * a 1, for this conversion.
                     */
                        if (precision == 0) {
                            precision = 1;
                        }

                        // Only Float, Double and BigDecimal pass; a BigDecimal is measured through
                        // doubleValue below.
                        if (!(arg instanceof Float || arg instanceof BigDecimal
                            || arg instanceof Double)) {
                            badConversion = true;
                            break;
                        }

                        double powerOfTen = java.lang.Math.pow(10.0, precision);
                        double absValue = java.lang.Math.abs(((Number)arg).doubleValue());

                        // Outside the range 10^-4 up to 10^precision the value is shown in
                        // scientific form with one fewer fraction digit, so precision counts
                        // significant digits. With precision 6, 1234567.0 gets 5 fraction digits.
                        if (absValue < 0.0001 || absValue >= powerOfTen) {
                            precision--;
                            StringBuffer buf = new StringBuffer();
                            // The reduced precision is passed with the 'g' or 'G' conversion, so
                            // toScientific checks the flags again and writes a lower-case 'e' for
                            // 'g'.
                            this.toScientific(arg,
                                              flags,
                                              dsf,
                                              buf,
                                              precision,
                                              width,
                                              c,
                                              argumentIndex);
                            localBuilder.append(buf);
                            break;
                        }

                        absValue = java.lang.Math.abs(absValue);
                        // Otherwise the precision becomes the number of fraction digits by
                        // subtracting the digits before the first significant one's place. For
                        // 123.456, log10 floors to 2, so 6 - 3 = 3 fraction digits. 5.0 gets 5,
                        // 0.5 keeps 6, and 0.0001234 gets 9.
                        int digitsInValue = (int) java.lang.Math.floor(java.lang.Math.log10(absValue));
                        precision -= digitsInValue + 1;
                        // Otherwise formatted like 'f'.

                    case 'f':
                        // Entered directly for 'f', or by falling through from 'g', whose flags
                        // were already checked.
                        if (c == 'f') {
                            checkFlagConflicts(flags);
                        }

                        if ((flags & (ZERO | LEFT)) != 0 && width == -1) {
                            throw new MissingFormatWidthException(buildErr(flags,
                                    width, precision, c, argumentIndex));
                        }

                        // 'f' uses 6 fraction digits by default; the 'g' path always arrives with
                        // a precision of 0 or more.
                        if (precision == -1) {
                            precision = 6;
                        }

                        // A null argument prints "null" and then fails the type check below; since
                        // arg is null, the bad-conversion flag raises no exception and "null" is
                        // the result.
                        if (arg == null) {
                            localBuilder.append(truncate("null", precision));
                        }

                        // Infinities and NaN skip the DecimalFormat and take no '+' or ' ' prefix
                        // here.
                        if (arg instanceof Float || arg instanceof Double) {
                            double dValue = ((Number)arg).doubleValue();
                            if (Double.isInfinite(dValue)) {
                                if (dValue < 0.0) {
                                    localBuilder.append(((flags & PAREN) == 0) ? "-Infinity" : "(Infinity)");
                                } else {
                                    localBuilder.append("Infinity");
                                }
                                break;
                            } else if (Double.isNaN(dValue)) {
                                localBuilder.append("NaN");
                                break;
                            }
                        } else if (!(arg instanceof BigDecimal)) {
                            badConversion = true;
                            break;
                        }

                        // With precision 2 and no ',' flag the pattern is "#0.00;-#0.00"; with ','
                        // and a grouping size of 3 it is "#,##0.00;-#,##0.00", written in the
                        // locale's symbols.
                        String pattern = createPattern(dsf, precision, flags, false, (flags & GROUP) == 0 ? -1
                                                                                                          : MAX_GROUPS);

                        DecimalFormat df = new DecimalFormat("", dsf);
                        // The pattern is written in dsf's symbols.
                        df.applyLocalizedPattern(pattern);

                        // '+' wins over ' ', though the flag conflict check has already rejected
                        // the two together.
                        if ((flags & PLUS) == PLUS) {
                            df.setPositivePrefix("+");
                        } else if ((flags & BLANK) == BLANK) {
                            df.setPositivePrefix(" ");
                        }

                        StringBuffer builder = new StringBuffer();
                        df.setRoundingMode(java.math.RoundingMode.HALF_UP);
                        df.format(decimalOf(arg), builder, new FieldPosition(0));

                        // The '0' flag puts zeros between the sign and the first digit, up to the
                        // width.
                        if ((flags & ZERO) != 0) {
                            // Skips the sign, '(' or prefix so the zeros land before the first
                            // digit: "%08.2f" of -3.5 turns "-3.50" into "-0003.50".
                            int firstDigit = 0;
                            while (!Character.isDigit(builder.charAt(firstDigit))) {
                                firstDigit++;
                            }
                            while (builder.length() < width) {
                                builder.insert(firstDigit, dsf.getZeroDigit());
                            }
                        }
                        localBuilder.append(builder);
                        break;

                    case '%':
                        // '%%' prints a literal percent. Only '-' is allowed, and it needs a
                        // width, as in "%-3%", which gives "%  ".
                        localBuilder.append('%');
                        // Do not count this as an argument.
                        implicitIndex = savedImplicitIndex;

                        if (precision != -1) {
                            throw new IllegalFormatPrecisionException(precision);
                        }

                        if ((flags & ~LEFT) != 0) {
                            throw new IllegalFormatFlagsException(flagsString(flags));
                        }

                        if ((flags & LEFT) != 0 && width == -1) {
                            throw new MissingFormatWidthException("-%");
                        }

                        // This specifier needs no argument, so a missing
                        // argument exception it raised itself is dropped.
                        if (deferredHere) {
                            deferredException = null;
                        }
                        break;

                    case 'n':
                        if (precision != -1) {
                            throw new IllegalFormatPrecisionException(precision);
                        }

                        if (width != -1) {
                            throw new IllegalFormatWidthException(width);
                        }

                        if (flags != 0) {
                            throw new IllegalFormatFlagsException(flagsString(flags));
                        }

                        // The platform line separator is written, and a flush is requested once
                        // the whole template has been appended.
                        localBuilder.append(System.getProperty("line.separator")); //$NON-NLS-1$
                        returnFlush = true;

                        // Do not count this as an argument.
                        implicitIndex = savedImplicitIndex;

                        // No argument is needed, see the '%' case.
                        if (deferredHere) {
                            deferredException = null;
                        }
                        break;

                    case 'T':
                    case 't':
                        if (currentPosition == format.length()) {
                            throw new UnknownFormatConversionException(Character.toString(c));
                        }

                        if (precision != -1) {
                            throw new IllegalFormatPrecisionException(precision);
                        }

                        Calendar cutil = null;
                        // A Date, or a Long of milliseconds, is read into a GregorianCalendar in
                        // the default time zone; a Calendar is used as given, with its own zone.
                        if (arg instanceof Date) {
                            cutil = new GregorianCalendar();
                            cutil.setTime((Date)arg);
                        } else if (arg instanceof Long) {
                            cutil = new GregorianCalendar();
                            cutil.setTimeInMillis(((Long)arg).longValue());
                        } else if (arg instanceof Calendar) {
                            cutil = (Calendar)arg;
                        } else if (arg == null) {
                            cutil = null;
                        } else {
                            throw new IllegalFormatConversionException(format.charAt(++currentPosition),
                                                                                     arg.getClass());
                        }
                        try {
                            // currentPosition++ passes the position of 't' or 'T' and then moves
                            // to the suffix letter, so the trimming at the end of the loop removes
                            // the suffix along with the conversion.
                            localBuilder.append(formatTime(format,
                                                           currentPosition++,
                                                           cutil,
                                                           dfs,
                                                           locale,
                                                           width,
                                                           flags));
                        } catch (StringIndexOutOfBoundsException e) {
                            // A 't' at the very end of the template leaves no suffix to read.
                            throw new UnknownFormatConversionException(String.valueOf(c));
                        }
                        break;

                    case 'B':
                    case 'b':
                        checkFlags(LEFT, flags, 'b', 0);

                        checkFlagConflicts(flags);

                        if ((flags & LEFT) != 0 && width == -1) {
                            throw new MissingFormatWidthException(buildErr(flags,
                                    width, precision, c, argumentIndex));
                        }

                        String boolString;
                        // Any non-null, non-Boolean argument counts as true: "%b" of "no" prints
                        // "true", and null prints "false".
                        if (arg instanceof Boolean) {
                            boolString = String.valueOf((Boolean) arg);
                        } else if (arg == null) {
                            boolString = "false";
                        } else {
                            boolString = "true";
                        }
                        localBuilder.append(truncate(boolString, precision));
                        break;

                    // Integral types only. Sign, grouping and zero padding come from localize, the
                    // mask below rejects '#', and any precision is refused.
                    case 'd':
                        if ((flags & (PLUS | BLANK)) == (PLUS | BLANK)) {
                            throw new IllegalFormatFlagsException(flagsString(flags));
                        }

                        if ((flags & (ZERO | LEFT)) == (ZERO | LEFT)) {
                            throw new IllegalFormatFlagsException(flagsString(flags));
                        }

                        if ((flags & (ZERO | LEFT)) != 0 && width == -1) {
                            throw new MissingFormatWidthException(buildErr(flags,
                                    width, precision, c, argumentIndex));
                        }

                        if (precision != -1) {
                            throw new IllegalFormatPrecisionException(precision);
                        }

                        checkFlags(~ALT, flags, 'd', 0);

                        if (arg instanceof Byte
                                || arg instanceof Short
                                || arg instanceof Integer
                                || arg instanceof Long
                                || arg instanceof java.math.BigInteger) {
                            localBuilder.append(localize(arg, flags, width, dsf, MAX_GROUPS));
                        } else if (arg == null) {
                            localBuilder.append(truncate("null", precision));
                        } else {
                            badConversion = true;
                        }
                        break;

                    // Any character not handled above, such as 'D' or 'q', is an unknown
                    // conversion.
                    default:
                        throw new UnknownFormatConversionException(String.valueOf(format.charAt(currentPosition)));
                }

                // Pad to the width with spaces.
                int padding = width - localBuilder.length();
                // Space padding fills up to the width, on the right for '-' and on the left
                // otherwise: "%5d" of 42 gives "   42" and "%-5d" gives "42   ". Conversions that
                // already padded with zeros, and the Formattable path with its width cleared, add
                // nothing here.
                boolean leftJustify = (flags & LEFT) != 0;
                while (padding > 0) {
                    if (leftJustify) {
                        localBuilder.append(' ');
                    } else {
                        localBuilder.insert(0, ' ');
                    }
                    padding--;
                }

                // A null argument is never a bad conversion; for other types the error names the
                // lower-case conversion.
                if (badConversion && arg != null) {
                    throw new IllegalFormatConversionException(Character.toLowerCase(c), arg.getClass());
                }

                // Upper-case conversions upper-case their whole piece, padding and words included,
                // so "%S" of null gives "NULL".
                if (Character.isUpperCase(c)) {
                    output.append(localBuilder.toString().toUpperCase());
                } else {
                    output.append(localBuilder);
                }

                // currentPosition points at the conversion character, so the remainder starts just
                // after it.
                format = format.substring(currentPosition + 1);

                index = format.indexOf('%');
            }

            // Text after the last specifier is copied as it is.
            output.append(format);

            // The deferred error is thrown before the single append, so nothing from this call
            // reaches the destination.
            if (deferredException != null) {
                throw deferredException;
            }

            this.out.append(output);

            // Flush only if a '%n' was seen
            if (returnFlush) {
                flush();
            }

            return this;

        } catch (java.io.IOException e) {
            // An IOException from the destination is only recorded, and format still returns this.
            last_exception = e;
            return this;
        }
    }

    /**
     * Throws once closed. A destination that is not Flushable, such as a StringBuilder, is left
     * alone, and a failing flush is recorded rather than thrown.
     */
    public void flush() {
        checkClosed();

        if (this.out instanceof Flushable) {
            try {
                ((Flushable) this.out).flush();
            } catch (java.io.IOException e) {
                last_exception = e;
            }
        }
    }


    private void checkClosed() {
        if (closed) {
            throw new FormatterClosedException();
        }
    }


    /*
     * The order in which unexpected flags are reported, one table per
     * kind of conversion, as pairs of flag bit and flag character.
     */
    private static int flagOrders[][] = { { ALT, '#', PLUS, '+', BLANK, ' ',
            ZERO, '0', LEFT, '-', GROUP, ',', PAREN, '(' },
            { ALT, '#', GROUP, ',', PAREN, '(', PLUS, '+', BLANK, ' ', ZERO, '0', LEFT, '-' },
            { ALT, '#', PAREN, '(', GROUP, ',', PLUS, '+', BLANK, ' ', ZERO, '0', LEFT, '-' }, };

    /**
     * The mask names the allowed flags. '<' has no entry in any table, so it is never reported,
     * and null comes back when every flag is allowed. For 'x' with '(' and '+' on an Integer,
     * table 1 lists '(' before '+', so '(' is named.
     */
    private IllegalFormatException checkFlags(int mask, int flags, char conversion,
            int table) {
        /*
         * Reports the first flag outside the mask, in the order of the
         * given table. For 'o' and 'x' the exception is returned instead
         * of thrown.
         */

        int actualFlag = flags & ~mask;
        char flag = 0;

        if (actualFlag != 0) {
            int[] orderLists = flagOrders[table];
            for (int i = 0; i < orderLists.length; i += 2) {
                if ((actualFlag & orderLists[i]) != 0) {
                    flag = (char)orderLists[i + 1];
                    break;
                }
            }
        }

        if (flag != 0) {
                FormatFlagsConversionMismatchException exception = new FormatFlagsConversionMismatchException(String.valueOf(flag),
                    conversion);
            if (conversion == 'o' || conversion == 'x') {
                return exception;
            }
            throw exception;
        }

        return null;
    }

    /*
     * Flag combinations that may not be used together.
     */
    private static int[] badFlagCombinations = { LEFT | ZERO, PLUS | BLANK };

    /**
     * Both flags of a pair must be present: a specifier with '-' and '0', or with '+' and ' ',
     * throws, and the message lists all of that specifier's flags.
     */
    private void checkFlagConflicts(int flags) {
        for (int combo : badFlagCombinations) {
            if ((flags & combo) == combo) {
                throw new IllegalFormatFlagsException(flagsString(flags));
            }
        }
    }

    /*
     * This formats the time/date, according to the time conversion suffix
     * that follows the given position in format.
     */
    private String formatTime(String format, int currentPosition, Calendar cal, DateFormatSymbols dfs
        , Locale locale, int width, int flags) {
        // conversion is the suffix after the 't' or 'T' at currentPosition. Composite suffixes
        // call this method again on two-letter strings such as "tm" at position 0, with no width
        // or flags, so those checks cannot fail for them.
        StringBuffer retval = new StringBuffer();
        char conversion = format.charAt(currentPosition + 1);
        // Suffixes outside this set are rejected before any flag or width check.
        final String validChars = "HkIlMSLNpZzsQbhBAaCYyjmdeRTrDFc"; //$NON-NLS-1$
        if (validChars.indexOf(conversion) == -1) {
            // The message is the lower-case 't' plus the suffix when that is a letter or '%', so
            // "%tq" reports "tq".
            StringBuilder message = new StringBuilder(2);
            message.append(Character.toLowerCase(format.charAt(currentPosition)));
            char entry = format.charAt(currentPosition + 1);
            if (entry == '%' || (entry >= 'a' && entry <= 'z')
                    || (entry >= 'A' && entry <= 'Z')) {
                message.append(entry);
            }
            throw new UnknownFormatConversionException(message.toString());
        }
        // The message keeps the case of 't' and upper-cases the suffix after a 'T', so "%-Tb"
        // reports "-Tb".
        if ((flags & LEFT) != 0 && width == -1) {
            StringBuilder msg = new StringBuilder(2);
            msg.append(format.charAt(currentPosition));
            msg
                .append(Character.isUpperCase(msg.charAt(0)) ? Character
                    .toUpperCase(format.charAt(currentPosition + 1)) : format.charAt(currentPosition + 1));
            throw new MissingFormatWidthException(buildErr(flags, width, -1, msg
                .toString(), -1));
        }

        // Only '#' is rejected for time conversions.
        checkFlags(~ALT, flags, conversion, 0);

        if (cal == null) {
            // This does not need to be truncated.
            retval.append("null");
            return retval.toString();
        }

        String[] dsArray;
        switch (conversion) {
        case 'b':
        case 'h':
        case 'B':
            if (conversion == 'B')
                dsArray = dfs.getMonths();
            else
                dsArray = dfs.getShortMonths();
            // Calendar months run from 0, matching the month name arrays.
            retval.append(dsArray[cal.get(Calendar.MONTH)]);
            break;
        case 'A':
        case 'a':
            if (conversion == 'a')
                dsArray = dfs.getShortWeekdays();
            else
                dsArray = dfs.getWeekdays();
            // DAY_OF_WEEK runs from 1 for Sunday, the numbering that the weekday arrays use.
            retval.append(dsArray[cal.get(Calendar.DAY_OF_WEEK)]);
            break;
        case 'C':
            // The century in two digits: 2024 gives "20" and 987 gives "09".
            if (cal.get(Calendar.YEAR) / 100 < 10)
                retval.append('0');
            retval.append(cal.get(Calendar.YEAR) / 100);
            break;
        case 'y':
            // The last two digits of the year: 2024 gives "24", and 2007 gives "07".
            if (cal.get(Calendar.YEAR) % 100 < 10)
                retval.append('0');
            retval.append(cal.get(Calendar.YEAR) % 100);
            break;
        case 'Y':
            // Padded to four digits: 987 gives "0987" and 5 gives "0005".
            if (cal.get(Calendar.YEAR) < 1000) {
                retval.append('0');
                if (cal.get(Calendar.YEAR) < 100)
                    retval.append('0');
            }
            if (cal.get(Calendar.YEAR) < 10)
                retval.append('0');
            retval.append(cal.get(Calendar.YEAR));
            break;
        case 'j':
            // The day of the year in three digits: 45 gives "045".
            if (cal.get(Calendar.DAY_OF_YEAR) < 100)
                retval.append('0');
            if (cal.get(Calendar.DAY_OF_YEAR) < 10)
                retval.append('0');
            retval.append(cal.get(Calendar.DAY_OF_YEAR));
            break;
        case 'm':
            // MONTH is 0-based, so a value below 9 means a month number below 10: index 8 prints
            // "09" and index 9 prints "10".
            if (cal.get(Calendar.MONTH) < 9)
                retval.append('0');
            retval.append(cal.get(Calendar.MONTH) + 1);
            break;
        case 'd':
        case 'e':
            // 'd' pads the day to two digits and 'e' does not, so the fifth day gives "05" or "5".
            if (conversion == 'd'
                && cal.get(Calendar.DAY_OF_MONTH) < 10)
                retval.append('0');
            retval.append(cal.get(Calendar.DAY_OF_MONTH));
            break;
        // 'H' pads the 24-hour value to two digits and 'k' does not.
        case 'H':
        case 'k':
            if (conversion == 'H' && cal.get(Calendar.HOUR_OF_DAY) < 10)
                retval.append('0');
            retval.append(cal.get(Calendar.HOUR_OF_DAY));
            break;
        case 'I':
        case 'l':
            // Hours 1 to 12: midnight and noon are 12.
            int hour = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
            // 'I' pads to two digits and 'l' does not.
            if (conversion == 'I' && hour < 10)
                retval.append('0');
            retval.append(hour);
            break;
        case 'M':
            if (cal.get(Calendar.MINUTE) < 10)
                retval.append('0');
            retval.append(cal.get(Calendar.MINUTE));
            break;
        case 'S':
            if (cal.get(Calendar.SECOND) < 10)
                retval.append('0');
            retval.append(cal.get(Calendar.SECOND));
            break;
        case 'L':
        case 'N':
            // Milliseconds to three digits: 7 gives "007", and 'N' gives nanoseconds, "007000000".
            if (cal.get(Calendar.MILLISECOND) < 100) {
                retval.append('0');
                if (cal.get(Calendar.MILLISECOND) < 10)
                    retval.append('0');
            }
            retval.append(cal.get(Calendar.MILLISECOND));
            if (conversion == 'N') {
                retval.append("000000"); //$NON-NLS-1$
            }
            break;
        case 'p':
            // In lower case; 'T' upper-cases it.
            dsArray = dfs.getAmPmStrings();
            retval.append(dsArray[cal.get(Calendar.AM_PM)].toLowerCase(locale));
            break;
        case 'z':
            // The offset in minutes, printed as +hhmm: UTC-8 gives "-0800", and UTC+5:30 gives
            // "+0530".
            int offset = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 60000;
            retval.append(offset < 0 ? '-' : '+');
            offset = Math.abs(offset);
            // Adding 10000 to hhmm and dropping the leading digit keeps four digits: 330 minutes
            // gives 530, then 10530, then "0530".
            retval.append(Integer.toString(10000 + offset / 60 * 100 + offset % 60).substring(1));
            break;
        case 'Z':
            // The daylight name while daylight time is in effect.
            retval.append(cal.getTimeZone().getDisplayName(cal.get(Calendar.DST_OFFSET) != 0, TimeZone.SHORT, locale));
            break;
        case 's':
            // 's' is whole seconds since the epoch, and 'Q' below is milliseconds.
            retval.append(cal.getTimeInMillis() / 1000);
            break;
        case 'Q':
            retval.append(cal.getTimeInMillis());
            break;
        case 'D':
            // Month, day and two-digit year joined by '/', each part zero-padded to two digits.
            retval.append(formatTime("tm", 0, cal, dfs, locale, -1, 0)).append('/');
            retval.append(formatTime("td", 0, cal, dfs, locale, -1, 0)).append('/');
            retval.append(formatTime("ty", 0, cal, dfs, locale, -1, 0));
            break;
        case 'F':
            // Four-digit year, month and day joined by '-'.
            retval.append(formatTime("tY", 0, cal, dfs, locale, -1, 0)).append('-');
            retval.append(formatTime("tm", 0, cal, dfs, locale, -1, 0)).append('-');
            retval.append(formatTime("td", 0, cal, dfs, locale, -1, 0));
            break;
        case 'c':
            // format is week day, month, day, time,
            // timezone, year
            retval.append(formatTime("ta", 0, cal, dfs, locale, -1, 0)).append(' ');
            retval.append(formatTime("tb", 0, cal, dfs, locale, -1, 0)).append(' ');
            retval.append(formatTime("td", 0, cal, dfs, locale, -1, 0)).append(' ');
            retval.append(formatTime("tT", 0, cal, dfs, locale, -1, 0)).append(' ');
            retval.append(formatTime("tZ", 0, cal, dfs, locale, -1, 0)).append(' ');
            retval.append(formatTime("tY", 0, cal, dfs, locale, -1, 0));
            break;
        case 'r':
            // 12-hour time with seconds and an upper-case AM/PM marker, since 'p' alone is lower
            // case.
            retval.append(formatTime("tI", 0, cal, dfs, locale, -1, 0)).append(':');
            retval.append(formatTime("tM", 0, cal, dfs, locale, -1, 0)).append(':');
            retval.append(formatTime("tS", 0, cal, dfs, locale, -1, 0)).append(' ');
            retval.append(formatTime("tp", 0, cal, dfs, locale, -1, 0).toUpperCase(locale));
            break;
        case 'R':
        case 'T':
            // 'R' is hours and minutes on the 24-hour clock, and 'T' adds seconds.
            retval.append(formatTime("tH", 0, cal, dfs, locale, -1, 0)).append(':');
            retval.append(formatTime("tM", 0, cal, dfs, locale, -1, 0));
            if (conversion == 'T')
                retval.append(':').append(
                    formatTime("tS", 0, cal, dfs, locale, -1, 0));
            break;
        }
        return retval.toString();
    }

    private String buildErr(int flags, int width, int precision, char conversionType
            , int useIndex) {
        // Error text for a one-character conversion.
        return buildErr(flags, width, precision, Character.toString(conversionType), useIndex);
    }

    private String buildErr(int flags, int width, int precision, String conversion, int useIndex) {
        // Rebuilds a specifier for exception messages: flags, the index with '$', width, '.' and
        // precision, then the conversion. The '-' flag with index 2, width 5 and 'd' gives
        // "-2$5d".
        StringBuilder output = new StringBuilder(flagsString(flags));
        if (useIndex != -1) {
            output.append(useIndex).append('$');
        }
        if (width != -1) {
            output.append(width);
        }
        if (precision != -1) {
            output.append('.').append(precision);
        }
        output.append(conversion);
        return output.toString();
    }

    /*
     * Localizes the digits, decimal separator, grouping, zero padding and
     * sign of the string form of a number.
     */
    private String localize(Object o, int flags, int width, DecimalFormatSymbols dfs,
            int maxGroups) {
        // Works on the number's toString text. NaN and the infinities return before dfs is
        // touched, which lets toScientific pass null symbols for them, and positive infinity gets
        // no '+' or ' '.
        String localized = o.toString();
        if (localized.equals("NaN") || localized.equals("Infinity")) { //$NON-NLS-1$ //$NON-NLS-2$
            return localized;
        } else if (localized.equals("-Infinity")) { //$NON-NLS-1$
            return ((flags & PAREN) != 0) ? ("(Infinity)") : localized; //$NON-NLS-1$
        }
        char zeroDigit = dfs.getZeroDigit();

        // Each ASCII digit is shifted by the distance from '0' to the locale's zero digit, so a
        // locale with another digit set gets its own digits.
        for (char c = '0'; c <= '9'; c++) {
            localized = localized
                .replace(c, (char)(c + (zeroDigit - '0')));
        }

        localized = localized.replace('.', dfs.getDecimalSeparator());
        StringBuilder output = new StringBuilder(localized);
        boolean negative = false;
        int nonDigit = 0;
        if (output.charAt(0) == '-') {
            negative = true;
            nonDigit = 1;
        }

        // Separators go in every maxGroups digits, working left from the decimal separator and
        // stopping before the sign. For "-1234567" and 3, a separator at 5 gives "-1234,567", one
        // at 2 gives "-1,234,567", and -1 ends the loop.
        if ((flags & GROUP) != 0) {
            int positionDecimal = (output
                .indexOf(String.valueOf(dfs.getDecimalSeparator())));
            if (positionDecimal == -1)
                positionDecimal = output.length();
            char ngn = dfs.getGroupingSeparator();
            while (positionDecimal > nonDigit) {
                positionDecimal -= maxGroups;
                if (positionDecimal > nonDigit)
                    output.insert(positionDecimal, ngn);
            }
        }

        // pad any necessary zeros
        if ((flags & ZERO) != 0) {
            // Room is kept for a '+' or ' ' prefix, or for the ')' that '(' adds. "%08d" of -42
            // turns "-42" into "-0000042", with the zeros after the minus sign.
            int difference = width - output.length();
            if ((negative && (flags & PAREN) != 0)
                || (!negative && (flags & (PLUS | BLANK)) != 0)) {
                difference--;
            }

            while (difference > 0) {
                output.insert(nonDigit, zeroDigit);
                difference--;
            }
        }

        // Add the parenthesis/sign/space prior to the zeros.
        if (negative) {
            // The leading '-' becomes '(' with a ')' at the end, or becomes the locale's minus
            // sign.
            if ((flags & PAREN) != 0) {
                output.setCharAt(0, '(');
                output.append(')');
            } else {
                output.setCharAt(0, dfs.getMinusSign());
            }
        } else {
            if ((flags & PLUS) != 0)
                output.insert(0, '+');
            else if ((flags & BLANK) != 0)
                output.insert(0, ' ');
        }
        return output.toString();
    }

    /**
     * Flags come out in a fixed order for messages, whatever their order in the template: '0' and
     * '-' together give "-0".
     */
    private String flagsString(int flags) {
        StringBuilder builder = new StringBuilder();
        if ((flags & LEFT) != 0)
            builder.append('-');

        if ((flags & ALT) != 0)
            builder.append('#');

        if ((flags & PLUS) != 0)
            builder.append('+');

        if ((flags & BLANK) != 0)
            builder.append(' ');

        if ((flags & ZERO) != 0)
            builder.append('0');

        if ((flags & GROUP) != 0)
            builder.append(',');

        if ((flags & PAREN) != 0)
            builder.append('(');

        if ((flags & LAST) != 0)
            builder.append('<');

        return builder.toString();
    }

    /*
     * Builds a DecimalFormat pattern: a positive part with optional grouping,
     * precision zero digits and an optional exponent, then the pattern
     * separator and the same for negative numbers, using a minus sign or
     * parentheses.
     */

    private String createPattern(DecimalFormatSymbols dfs, int precision, int flags,
            boolean shouldScientific, int maxGroups) {
        // All pattern characters come from dfs, as applyLocalizedPattern expects: the zero digit,
        // the digit, the grouping and decimal separators, and the separator between the two
        // sub-patterns.
        final char zeroDigit = dfs.getZeroDigit();
        final char decimalSeparator = dfs.getDecimalSeparator();
        final char separator = dfs.getPatternSeparator();

        if (precision == -1) {
            precision = 6;
        }

        StringBuilder pattern = new StringBuilder();

        char digits = dfs.getDigit();
        char ngn = dfs.getGroupingSeparator();

        // Fixed notation starts with an optional digit and, for grouping, a separator followed by
        // maxGroups digit positions in all; scientific notation gets no grouping.
        if (!shouldScientific) {
            pattern.append(digits);
            if(maxGroups>0) {
                pattern.append(ngn);
                for(int i=0; i<maxGroups-1; i++) {
                    pattern.append(digits);
                }
            }
        }
        pattern.append(zeroDigit);
        // The decimal separator comes only with fraction digits or the '#' flag.
        if (precision > 0 || (flags & ALT) != 0) {
            pattern.append(decimalSeparator);
        }

        for (int i = 0; i < precision; i++) {
            pattern.append(zeroDigit);
        }

        // Two exponent zeros give at least two exponent digits: precision 2 gives
        // "0.00E00;-0.00E00".
        if (shouldScientific) {
            pattern.append('E').append(zeroDigit).append(zeroDigit);
        }

        pattern.append(separator);

        // The negative sub-pattern uses '(' and ')' for the '(' flag, and the locale's minus sign
        // otherwise.
        if ((flags & PAREN) != 0) {
            pattern.append('(');
        } else {
            pattern.append(dfs.getMinusSign());
        }

        if (!shouldScientific) {
            pattern.append(digits);
            if(maxGroups>0) {
                pattern.append(ngn);
                for(int i=0; i<maxGroups-1; i++) {
                    pattern.append(digits);
                }
            }
        }

        pattern.append(zeroDigit);
        // The decimal separator comes only with fraction digits or the '#' flag.
        if (precision > 0 || (flags & ALT) != 0) {
            pattern.append(decimalSeparator);
        }

        for (int i = 0; i < precision; i++) {
            pattern.append(zeroDigit);
        }

        if (shouldScientific) {
            pattern.append('E').append(zeroDigit).append(zeroDigit);
        }

        if ((flags & PAREN) != 0) {
            pattern.append(')');
        }
        return pattern.toString();
    }

    /**
     * Writes scientific text for 'e', 'E', 'g' and 'G' into builder. It returns true after writing
     * "null", a NaN or infinity word, or nothing for an argument of another type, and false after
     * formatting a number; callers look at the buffer, not at the result.
     */
    private boolean toScientific(Object arg, int flags, DecimalFormatSymbols dfs, StringBuffer builder, int precision,
                                 int width, char conversion, int index) throws IOException {

        if ((flags & (PLUS | BLANK)) == (PLUS | BLANK)) {
            throw new IllegalFormatFlagsException(flagsString(flags));
        }

        if ((flags & (ZERO | LEFT)) == (ZERO | LEFT)) {
            throw new IllegalFormatFlagsException(flagsString(flags));
        }

        if ((flags & (ZERO | LEFT)) != 0 && width == -1) {
            throw new MissingFormatWidthException(buildErr(flags,
                    width, precision, conversion, index));
        }

        // A null argument prints "null" cut to the raw precision, before the default of 6 is
        // applied.
        if (arg == null) {
            builder.append(truncate("null", precision));
            return true;
        }

        if (precision == -1) {
            precision = 6;
        }

        if (precision == 0 && (conversion == 'g' || conversion == 'G')) {
            precision = 1;
        }

        if (arg instanceof Float || arg instanceof Double
          || arg instanceof BigDecimal) {
            if (arg instanceof Float) {
                Float floatValue = (Float)arg;
                if (floatValue.isInfinite() || floatValue.isNaN()) {
                    builder.append(localize(floatValue, flags, 0, null, -1));
                    return true;
                }
            } else if (arg instanceof Double) {
                Double doubleValue = (Double)arg;
                if (doubleValue.isInfinite() || doubleValue.isNaN()) {
                    builder.append(localize(doubleValue, flags, 0, null, -1));
                    return true;
                }
            }
        } else {
            // Any other type writes nothing, which the 'e' case takes as a bad conversion.
            return true;
        }

        // There is no grouping in scientific form, so maxGroups is -1.
        String pattern = createPattern(dfs, precision, flags, true, -1);

        // The pattern is written in dfs's symbols, but with 'E' for the exponent and a minus sign
        // of one character, which the output is read for below; sv, ar and fa have other
        // exponent separators, and ar and fa put a mark before their minus sign.
        DecimalFormatSymbols sciSymbols = (DecimalFormatSymbols) dfs.clone();
        sciSymbols.setExponentSeparator("E");
        sciSymbols.setMinusSign(dfs.getMinusSign());
        DecimalFormat df = new DecimalFormat("", sciSymbols);
        df.applyLocalizedPattern(pattern);
        // '#' keeps the decimal separator even when there are no fraction digits.
        if ((flags & ALT) != 0) {
            df.setDecimalSeparatorAlwaysShown(true);
        } else {
            df.setDecimalSeparatorAlwaysShown(false);
        }

        StringBuffer buffer = new StringBuffer();
        df.setRoundingMode(java.math.RoundingMode.HALF_UP);
        df.format(decimalOf(arg), buffer, new FieldPosition(0));

        char minusSign = dfs.getMinusSign();
        char firstChar = buffer.charAt(0);
        // lastIndexOf finds the exponent marker, and the adjustments below run only when it is
        // present.
        int expIndex = buffer.lastIndexOf("E");

        if (expIndex != -1) {
            // stop is the index of the last exponent digit: one before the end, or two before it
            // when a ')' closes a negative value.
            int stop = buffer.length() - (firstChar == '(' ? 2 : 1);
            if (conversion == 'g' || conversion == 'e') {
                buffer.setCharAt(expIndex, 'e');
            }

            // A one-digit exponent gets a leading zero, with or without a minus sign: "E5" becomes
            // "E05" and "E-5" becomes "E-05".
            if (stop - expIndex == 1) {
                buffer.insert(expIndex + 1, '0');
            } else if (stop - expIndex == 2
              && buffer.charAt(expIndex + 1) == minusSign) {
                buffer.insert(expIndex + 2, '0');
            }

            // if the next character is not a minus sign,
            // that means the exponent has not been specified
            // with a '-'. Indicate positive exponent with a '+'
            if (buffer.charAt(expIndex + 1) != minusSign) {
                // With precision 2, 123456 is "1.23E05", which becomes "1.23e05" and then
                // "1.23e+05" for 'e'.
                buffer.insert(expIndex + 1, '+');
            }

            if ((flags & ZERO) != 0) {
                char targetZero = dfs.getZeroDigit();

                // Zeros go after a leading '(' or minus sign until the buffer, with the '+' or ' '
                // prefix that is added after padding, reaches width.
                int padLocation = 0;
                if (firstChar == '(' || firstChar == minusSign) {
                    padLocation = 1;
                }

                // signWidth reserves one place for the '+' or ' ' added after padding, only for a
                // non-negative value.
                int signWidth = ((flags & (PLUS | BLANK)) != 0 && firstChar != minusSign && firstChar != '(') ? 1 : 0;
                while (width > buffer.length() + signWidth) {
                    buffer.insert(padLocation, targetZero);
                }
            }

            // These run after padding, so the sign goes in front of the zeros; '+' and ' '
            // together were rejected at the start.
            if ((flags & PLUS) != 0 && firstChar != minusSign && firstChar != '(') {
                buffer.insert(0, '+');
            }

            if ((flags & BLANK) != 0 && firstChar != minusSign && firstChar != '(') {
                buffer.insert(0, ' ');
            }
        }

        builder.append(buffer);
        return false;
    }

    /**
     * The value that 'e' and 'f' round half-up: a Float or Double as the digits of
     * Double.toString, so that 0.35 gives "0.4" as the specification has it. A zero stays as it
     * is, so that -0.0 keeps its sign.
     */
    private static Object decimalOf(Object arg) {
        // Callers reach this only with a Float, Double or BigDecimal, after their own type checks.
        if (arg instanceof BigDecimal || ((Number) arg).doubleValue() == 0) {
            return arg;
        }
        return BigDecimal.valueOf(((Number) arg).doubleValue());
    }

    private static final String truncate(String input, int precision) {
        // A negative precision means no limit; "null" with precision 2 becomes "nu".
        if (precision >= 0 && input.length() > precision) {
            return input.substring(0, precision);
        }
        return input;
    }
}
