/*
 * Converts between text and binary floating point for any format given by its precision and
 * smallest subnormal exponent. parse turns the text into an exact Bigint of digits plus an
 * exponent and settles far-out values by a bit estimate. It then makes a double guess and steps
 * the significand one unit at a time, comparing exactly against rounding midpoints. fmt scales the
 * value into a Bigint numerator, denominator and interval half-widths, then emits digits until the
 * remainder falls inside the interval.
 */
package java.lang;

/**
 * Text to double and back, for Double (and, through FloatConverter, for
 * Float). strtod gives the representable value nearest to the decimal or
 * hexadecimal text (ties to even); fmt gives the fewest decimal digits that
 * read back as the same value, laid out by FPConverter.fmt. Both are exact:
 * a guess made in double arithmetic is checked and corrected with
 * FPConverter's Bigint. A format is given by its precision in bits and the
 * exponent of its smallest subnormal (53 and -1074 for double).
 */
class DoubleConverter extends FPConverter
{
    static double strtod(char[] s)
    {
        return parse(s, 53, -1074);
    }

    static String fmt(double d)
    {
        return fmt(d, 53, -1074);
    }

    /** The largest value of the format is (2^prec - 1) * 2^emax. */
    private static int emax(int prec, int emin)
    {
        // For double this is 3 + 1074 - 106 = 971, and (2^53 - 1) * 2^971 is Double.MAX_VALUE.
        return 3 - emin - 2 * prec;
    }

    static double parse(char[] s, int prec, int emin)
    {
        int start = 0;
        int end = s.length;
        // Characters up to ' ' are trimmed at both ends, so blanks and control characters around
        // the number are ignored.
        while (start < end && s[start] <= ' ') {
            ++start;
        }
        while (end > start && s[end - 1] <= ' ') {
            --end;
        }
        if (start == end) {
            throw new NumberFormatException("empty String");
        }
        int i = start;
        boolean neg = false;
        if (s[i] == '+' || s[i] == '-') {
            neg = s[i++] == '-';
        }
        // The word must fill the rest of the text exactly; a sign before NaN is accepted and still
        // gives plain NaN.
        if (matches(s, i, end, NaNChars)) {
            return Double.NaN;
        }
        if (matches(s, i, end, infChars)) {
            return neg ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        boolean hex = i + 1 < end && s[i] == '0' && (s[i + 1] == 'x' || s[i + 1] == 'X');
        if (hex) {
            i += 2;
        }
        int radix = hex ? 16 : 10;
        // Each fraction digit lowers exp by one power of ten, or by four powers of two for a hex
        // digit.
        int step = hex ? 4 : 1;
        // The value is digits * radix^(-point digits) * (10 or 2)^exp, exp counting in
        // powers of ten or of two.
        Bigint digits = null;
        long lead = 0;
        int leadDigits = 0;
        int n = 0;
        int exp = 0;
        boolean any = false;
        boolean point = false;
        for (; i < end; ++i) {
            char c = s[i];
            if (c == '.' && !point) {
                point = true;
                continue;
            }
            int d = digit(c, radix);
            if (d < 0) {
                break;
            }
            any = true;
            if (point) {
                exp -= step;
            }
            // Leading zeros add nothing to digits or n, but after the point they still lower exp:
            // "0.05" ends with digits 5, n 1 and exp -2.
            if (d == 0 && n == 0) {
                continue;
            }
            digits = digits == null ? Bigint.i2b(d) : Bigint.multadd(digits, radix, d);
            // lead keeps at most 18 decimal digits (below 2^63) or 15 hex digits (2^60), which is
            // enough for the guess; digits keeps all of them.
            if (leadDigits < (hex ? 15 : 18)) {
                lead = lead * radix + d;
                ++leadDigits;
            }
            ++n;
        }
        if (!any) {
            throw bad(s);
        }
        char mark = hex ? 'p' : 'e';
        if (i < end && (s[i] == mark || s[i] == mark - 32)) {
            ++i;
            boolean eneg = false;
            if (i < end && (s[i] == '+' || s[i] == '-')) {
                eneg = s[i++] == '-';
            }
            int e = 0;
            int first = i;
            while (i < end && digit(s[i], 10) >= 0) {
                // Once e passes this size, further digits stop adding to it, which keeps e from
                // overflowing int.
                if (e < 100000000) {
                    e = e * 10 + digit(s[i], 10);
                }
                ++i;
            }
            if (i == first) {
                throw bad(s);
            }
            exp += eneg ? -e : e;
        }
        else if (hex) {
            throw bad(s);
        }
        if (i < end && "fFdD".indexOf(s[i]) >= 0) {
            ++i;
        }
        if (i != end) {
            throw bad(s);
        }
        if (n == 0) {
            return neg ? -0.0 : 0.0;
        }
        // Rough size in bits, to settle text far outside the range without big powers.
        double bits = (hex ? 1.0 : 3.321928094887362) * exp + (hex ? 4.0 : 3.321928094887362) * n;
        int emax = emax(prec, emin);
        if (bits - 5 > emax + prec) {
            return neg ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        if (bits + 5 < emin) {
            return neg ? -0.0 : 0.0;
        }
        // Decimal text is digits * 10^exp = digits * 5^exp * 2^exp; hex text is digits * 2^exp, so
        // it has no power of five.
        int e5 = hex ? 0 : exp;
        int e2 = exp;
        // A guess within a few units of the last place...
        int rest = n - leadDigits;
        double guess;
        if (hex) {
            guess = Math.scalb((double) lead, exp + 4 * rest);
        }
        else {
            guess = lead;
            int p = exp + rest;
            // Scaling goes in steps of 10^22, the largest power of ten a double holds exactly.
            for (; p > 22; p -= 22) {
                guess *= tens[22];
            }
            for (; p < -22; p += 22) {
                guess /= tens[22];
            }
            guess = p < 0 ? guess / tens[-p] : guess * tens[p];
        }
        // ...taken apart as m * 2^e in the format...
        long top = 1L << prec;
        long m;
        int e;
        // An overflowed guess starts from the format's largest finite value.
        if (guess > Double.MAX_VALUE) {
            m = top - 1;
            e = emax;
        }
        else {
            long raw = Double.doubleToRawLongBits(guess);
            int biased = (int) (raw >>> 52) & 0x7ff;
            m = raw & 0xfffffffffffffL;
            e = -1074;
            if (biased != 0) {
                m |= 1L << 52;
                e = biased - 1075;
            }
            // Cuts the double's 53-bit significand to prec bits; for float, 29 bits are dropped
            // and e rises by 29.
            m >>>= 53 - prec;
            e += 53 - prec;
            // Below the format's smallest exponent, the significand shifts right into the
            // subnormal range.
            if (e < emin) {
                m = emin - e < 63 ? m >>> (emin - e) : 0;
                e = emin;
            }
            if (e > emax) {
                m = top - 1;
                e = emax;
            }
            // The loop needs a nonzero start, so the smallest subnormal is used.
            if (m == 0) {
                m = 1;
                e = emin;
            }
        }
        // ...and moved one unit at a time until the text lies within its rounding interval.
        while (true) {
            // (2m + 1) * 2^(e - 1) is the midpoint between m and m + 1 units; for m = 5 and e = -3
            // it is 11/16, halfway between 5/8 and 6/8.
            int c = compare(digits, e5, e2, 2 * m + 1, e - 1);
            // The value rounds up when the text is above the midpoint, or exactly on it with m odd
            // (ties go to even).
            if (c > 0 || (c == 0 && (m & 1) != 0)) {
                // A carry to 2^prec renormalises to 2^(prec-1) at the next exponent, and past emax
                // the text rounds to infinity.
                if (++m == top) {
                    m = top >> 1;
                    if (++e > emax) {
                        return neg ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
                    }
                }
                // On a tie, one step reaches the even neighbour, so the search ends.
                if (c > 0) {
                    continue;
                }
                break;
            }
            if (c == 0) {
                break;
            }
            // At a power of two above the subnormals, the gap below is half as wide, so the lower
            // midpoint is (4m - 1) * 2^(e - 2).
            boolean narrow = m == top >> 1 && e > emin;
            c = narrow ? compare(digits, e5, e2, 4 * m - 1, e - 2) : compare(digits, e5, e2, 2 * m - 1, e - 1);
            if (c < 0 || (c == 0 && (m & 1) != 0)) {
                if (narrow) {
                    // Stepping down from 2^(prec-1) * 2^e lands on (2^prec - 1) * 2^(e - 1).
                    m = top - 1;
                    --e;
                }
                else if (--m == 0) {
                    // Text at or below half the smallest subnormal rounds to zero, with the tie
                    // going to the even zero.
                    return neg ? -0.0 : 0.0;
                }
                if (c < 0) {
                    continue;
                }
            }
            break;
        }
        // m fits in prec bits and e lies in range, so scalb is exact.
        double value = Math.scalb((double) m, e);
        return neg ? -value : value;
    }

    private static boolean matches(char[] s, int i, int end, char[] word)
    {
        if (end - i != word.length) {
            return false;
        }
        for (int j = 0; j < word.length; ++j) {
            if (s[i + j] != word[j]) {
                return false;
            }
        }
        return true;
    }

    private static int digit(char c, int radix)
    {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (radix == 16 && c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (radix == 16 && c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    private static NumberFormatException bad(char[] s)
    {
        return new NumberFormatException("For input string: \"" + new String(s) + "\"");
    }

    /** Compares digits * 5^e5 * 2^e2 with b * 2^be, exactly. */
    private static int compare(Bigint digits, int e5, int e2, long b, int be)
    {
        // parse's loop reuses digits for every compare, so a copy is the one that gets scaled.
        Bigint a = (Bigint) digits.clone();
        Bigint c = l2b(b);
        // Each power goes to the side where its exponent is positive, so both sides stay integers.
        if (e5 > 0) {
            a = Bigint.pow5mult(a, e5);
        }
        else if (e5 < 0) {
            c = Bigint.pow5mult(c, -e5);
        }
        if (e2 > be) {
            a = Bigint.lshift(a, e2 - be);
        }
        else if (e2 < be) {
            c = Bigint.lshift(c, be - e2);
        }
        return Bigint.cmp(a, c);
    }

    /** A Bigint holding a non-negative long. */
    private static Bigint l2b(long value)
    {
        Bigint b = new Bigint(1);
        // For example, 2^53 splits into x[0] = 0 and x[1] = 0x200000, so wds is 2.
        b.x[0] = (int) value;
        b.x[1] = (int) (value >>> 32);
        b.wds = b.x[1] != 0 ? 2 : 1;
        return b;
    }

    /**
     * The shortest digits d1d2... with 0.d1d2... * 10^decpt inside the rounding interval of
     * the value (its ends included when the significand is even, as reading them back rounds
     * to it), the last digit rounded to the nearer.
     */
    static String fmt(double d, int prec, int emin)
    {
        if (d != d) {
            return fmt(new TextFP(NaNChars, NaNChars.length, 0, false));
        }
        if (d == Double.POSITIVE_INFINITY) {
            return fmt(new TextFP(infChars, infChars.length, 0, false));
        }
        if (d == Double.NEGATIVE_INFINITY) {
            return fmt(new TextFP(negInfChars, negInfChars.length, 0, true));
        }
        long raw = Double.doubleToRawLongBits(d);
        // The sign comes from the raw bits, so -0.0 keeps its minus sign.
        boolean neg = raw < 0;
        if (d == 0) {
            return fmt(new TextFP(zeroChars, 1, 1, neg));
        }
        int biased = (int) (raw >>> 52) & 0x7ff;
        long f = raw & 0xfffffffffffffL;
        int e = -1074;
        if (biased != 0) {
            f |= 1L << 52;
            e = biased - 1075;
        }
        // Exact for a value of the narrower format: its low bits are zero.
        f >>>= 53 - prec;
        e += 53 - prec;
        if (e < emin) {
            f >>>= emin - e;
            e = emin;
        }
        long hidden = 1L << (prec - 1);
        boolean even = (f & 1) == 0;
        // v = r / s, and the interval reaches m- / s below and m+ / s above it.
        Bigint r, s, mplus, mminus;
        // Just above a power of two, the gap below is half the gap above, so everything is scaled
        // by 4 instead of 2 and m+ is twice m-. For example, f = 2^52 and e = 0 give r = 2^54, s =
        // 4, m+ = 2 and m- = 1.
        boolean wider = f == hidden && e > emin;
        if (e >= 0) {
            r = Bigint.lshift(l2b(f), e + (wider ? 2 : 1));
            s = Bigint.i2b(wider ? 4 : 2);
            mplus = Bigint.lshift(Bigint.i2b(1), e + (wider ? 1 : 0));
            mminus = Bigint.lshift(Bigint.i2b(1), e);
        }
        else {
            r = Bigint.lshift(l2b(f), wider ? 2 : 1);
            s = Bigint.lshift(Bigint.i2b(1), (wider ? 2 : 1) - e);
            mplus = Bigint.i2b(wider ? 2 : 1);
            mminus = Bigint.i2b(1);
        }
        // k estimates ceil(log10 v) using log10 2 ≈ 0.30103; the small subtraction keeps an exact
        // power of ten from rounding up.
        int k = (int) Math.ceil(Math.log10((double) f) + e * 0.30102999566398120 - 1e-10);
        // Dividing by 10^k multiplies s by 5^k * 2^k, or multiplies the others by 10^(-k) when k
        // is negative.
        if (k >= 0) {
            s = Bigint.lshift(Bigint.pow5mult(s, k), k);
        }
        else {
            r = Bigint.lshift(Bigint.pow5mult(r, -k), -k);
            mplus = Bigint.lshift(Bigint.pow5mult(mplus, -k), -k);
            mminus = Bigint.lshift(Bigint.pow5mult(mminus, -k), -k);
        }
        // k may be one too small: then v + m+ reaches 1.
        if (reachesOne(r, s, mplus, even)) {
            ++k;
        }
        else {
            r = Bigint.multadd(r, 10, 0);
            mplus = Bigint.multadd(mplus, 10, 0);
            mminus = Bigint.multadd(mminus, 10, 0);
        }
        // quorem wants the divisor's top word to have four leading zero bits.
        int shift = (Bigint.hi0bits(s.x[s.wds - 1]) - 4) & 31;
        if (shift != 0) {
            r = Bigint.lshift(r, shift);
            s = Bigint.lshift(s, shift);
            mplus = Bigint.lshift(mplus, shift);
            mminus = Bigint.lshift(mminus, shift);
        }
        char[] out = new char[20];
        int n = 0;
        while (true) {
            // quorem leaves the remainder in r. tc1 means stopping with this digit stays inside
            // the interval's low end, and tc2 means digit + 1 stays within its high end.
            int digit = Bigint.quorem(r, s);
            int low = Bigint.cmp(r, mminus);
            boolean tc1 = even ? low <= 0 : low < 0;
            boolean tc2 = reachesOne(r, s, mplus, even);
            if (!tc1 && !tc2) {
                out[n++] = (char) ('0' + digit);
                r = Bigint.multadd(r, 10, 0);
                mplus = Bigint.multadd(mplus, 10, 0);
                mminus = Bigint.multadd(mminus, 10, 0);
                continue;
            }
            if (tc1 && tc2) {
                // When both stops work, the nearer one wins: the digit goes up when the remainder
                // is at least half, so ties round up.
                tc2 = Bigint.cmp(Bigint.lshift(r, 1), s) >= 0;
            }
            out[n++] = (char) ('0' + (tc2 ? digit + 1 : digit));
            break;
        }
        return fmt(new TextFP(out, n, k, neg));
    }

    /** Whether (r + m+) / s reaches 1 (or passes it, when the ends don't count). */
    private static boolean reachesOne(Bigint r, Bigint s, Bigint mplus, boolean inclusive)
    {
        // r ≥ s already reaches 1; otherwise m+ is compared with the non-negative s - r.
        if (Bigint.cmp(r, s) >= 0) {
            return true;
        }
        int c = Bigint.cmp(mplus, Bigint.diff(s, r));
        return inclusive ? c >= 0 : c > 0;
    }
}
