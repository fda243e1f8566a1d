/*
 * Arbitrary-precision integer arithmetic and text formatting for converting between decimal and
 * binary floating-point forms. Bigint keeps a magnitude as little-endian 32-bit words in x, with
 * wds words in use out of a capacity of 2^k and a separate sign flag. Values are built from an int
 * or from decimal digits by repeated multiply-and-add, scaled by powers of five through a lazily
 * built list of squares shared by all threads, then shifted, compared, subtracted and divided one
 * quotient digit at a time, or reduced to an approximate double ratio. TextFP carries a digit
 * string with its decimal-point position and sign, which fmt renders in plain or E notation.
 */
package java.lang;

import COM.velvivia.util.VelviViaSystem;

class FPConverter
{
    /**
     * Most operations expect wds to be at least one and the top used word to be nonzero, because
     * cmp and quorem decide by word counts before looking at word values.
     */
    static final class Bigint implements Cloneable
    {
        Bigint(int k)
        {
            // The new array is zero-filled and wds stays 0, so every caller sets wds after storing
            // words.
            this.x = new int[1 << k];
            this.k = k;
        }
        
        static Bigint i2b(int value)
        {
            Bigint result = new Bigint(1);
            // Integer.MIN_VALUE stays negative after negation, but its word read as unsigned is
            // 2^31, so the magnitude is still right.
            if (value < 0) {
                result.isneg = true;
                value = -value;
            }
            result.x[0] = value;
            result.wds = 1;
            return result;
        }
        
        // Builds a Bigint from decimal digits; the first 'consumed' digits are already held in 'initial'
        // and the character after the first 'intDigits' digits is the decimal point.
        static Bigint s2b(char[] chars, int start, int intDigits, int numDigits, int initial, int consumed)
        {
            int pos = start;
            // Nine decimal digits always fit in one 32-bit word, so this is ceil(numDigits / 9);
            // for 20 digits it gives 3 words and the loop rounds capacity up to 4 (k = 2). The
            // size is only a first guess, because multadd grows the array if needed.
            int words = (numDigits + 8) / 9;
            int k = 0;
            int size = 1;
            while (words > size) {
                size <<= 1;
                ++k;
            }
            Bigint result = new Bigint(k);
            result.x[0] = initial;
            result.wds = 1;
            int digit = consumed;
            // Example for "12.345" with intDigits 2, numDigits 5, initial 12 and consumed 2: this
            // branch is skipped, pos moves past "12." to '3', and the loop below adds 3, 4, 5 to
            // give 12345.
            if (consumed < intDigits) {
                pos += consumed;
                do {
                    result = multadd(result, 10, chars[pos++] - '0');
                } while (++digit < intDigits);
                // skip the decimal point
                ++pos;
            }
            else {
                pos += consumed + 1;
            }
            while (digit < numDigits) {
                result = multadd(result, 10, chars[pos++] - '0');
                ++digit;
            }
            return result;
        }
        
        // Returns the leading bits of the value as a double in [1, 2) and stores the bit length of the top word.
        static double b2d(Bigint value, int[] bitLength)
        {
            int start = 0;
            int pos = start + value.wds;
            // The top word must be nonzero; its leading one bit is shifted to bit 52, where it
            // merges with the low exponent bit of 1.0, so the result lies in [1, 2). Lower words
            // fill the 52 fraction bits and any further bits are truncated, not rounded.
            long high = ((long)value.x[--pos] & 0xFFFFFFFFL);
            int zeros = hi0bits((int)high);
            bitLength[0] = 32 - zeros;
            // With fewer than 11 leading zeros the top word already holds at least 22 significant
            // bits, so one more word completes the fraction; otherwise a second and part of a
            // third word are needed.
            if (zeros < 11) {
                return Double.longBitsToDouble(0x3FF0000000000000L | high << 21 + zeros | (((start < pos) ? value.x[--pos] : 0) & 0xFFFFFFFFL) >>> 11 - zeros);
            }
            long next = ((start < pos) ? value.x[--pos] : 0) & 0xFFFFFFFFL;
            zeros -= 11;
            if (zeros != 0) {
                return Double.longBitsToDouble(0x3FF0000000000000L | high << zeros + 32 | next << zeros | (((start < pos) ? value.x[--pos] : 0) & 0xFFFFFFFFL) >>> 32 - zeros);
            }
            return Double.longBitsToDouble(0x3FF0000000000000L | (high << 32 | next));
        }
        
        // Computes value * multiplier + addend in place, growing the word array when needed.
        static Bigint multadd(Bigint value, int multiplier, int addend)
        {
            long carry = addend;
            for (int i = 0; i < value.wds; ++i) {
                // The 64-bit product is treated as unsigned, so masking and the unsigned shift
                // give the right low word and carry even past the signed long range.
                final long product = (value.x[i] & 0xFFFFFFFFL) * (multiplier & 0xFFFFFFFFL) + carry;
                carry = product >>> 32;
                value.x[i] = (int)(product & 0xFFFFFFFFL);
            }
            if (carry != 0L) {
                // The word array doubles in size when it is full, and the same instance is changed
                // and returned.
                if (value.x.length <= value.wds) {
                    final int newK = value.k + 1;
                    final int[] newWords = new int[1 << newK];
                    VelviViaSystem.arraycopyI(value.x, 0, newWords, 0, value.x.length);
                    value.k = newK;
                    value.x = newWords;
                }
                value.x[value.wds++] = (int)carry;
            }
            return value;
        }
        
        static Bigint mult(Bigint a, Bigint b)
        {
            // Making a the longer operand bounds the result by twice a's capacity, so one doubling
            // of k is always enough.
            if (a.wds < b.wds) {
                Bigint swap = a;
                a = b;
                b = swap;
            }
            int k = a.k;
            int wdsA = a.wds;
            int wdsB = b.wds;
            int wdsC = wdsA + wdsB;
            if (a.x.length < wdsC) {
                ++k;
            }
            Bigint result = new Bigint(k);
            int endA = wdsA;
            int posB = 0;
            int endB = wdsB;
            int offset = 0;
            while (posB < endB) {
                int factor = b.x[posB++];
                // A zero word adds nothing to any column; its carry slot stays zero because the
                // new array is zero-filled.
                if (factor != 0) {
                    int posA = 0;
                    int posC = offset;
                    long carry = 0L;
                    do {
                        final long product = (a.x[posA++] & 0xFFFFFFFFL) * (factor & 0xFFFFFFFFL) + (result.x[posC] & 0xFFFFFFFFL) + carry;
                        carry = product >>> 32;
                        result.x[posC++] = (int)(product & 0xFFFFFFFFL);
                    } while (posA < endA);
                    result.x[posC] = (int)(carry & 0xFFFFFFFFL);
                }
                ++offset;
            }
            int pos = wdsC;
            // Leading zero words are dropped so that cmp and quorem can rely on the word count.
            while (wdsC > 0 && result.x[--pos] == 0) {
                --wdsC;
            }
            result.wds = wdsC;
            return result;
        }
        
        // Multiplies by 5^exponent, caching the powers 5^(8 * 2^n) in a shared list.
        static Bigint pow5mult(Bigint value, int exponent)
        {
            int bits;
            // The low three exponent bits are applied with a single-word multiply by 5^0..5^7.
            // Example with exponent 21: 21 & 7 = 5 multiplies by 3125, and 21 >> 3 = 2 makes the
            // loop below skip 5^8 and multiply by 5^16, for 5^21 in all.
            if ((bits = (exponent & 0x7)) != 0) {
                value = multadd(value, Bigint.p05[bits], 0);
            }
            if ((bits = exponent >> 3) == 0) {
                return value;
            }
            Bigint power;
            if ((power = Bigint.p5s) == null) {
                // The class lock is held only while a list entry is created; cached entries are
                // read without locking and are never changed afterwards, since mult always returns
                // a new Bigint.
                synchronized (value.getClass()) {
                    if ((power = Bigint.p5s) == null) {
                        Bigint.p5s = i2b(390625);
                        power = Bigint.p5s;
                        power.next = null;
                    }
                }   
            }
            while (true) {
                if ((bits & 0x1) != 0) {
                    value = mult(value, power);
                }
                if ((bits >>= 1) == 0) {
                    break;
                }
                Bigint next;
                if ((next = power.next) == null) {
                    synchronized (value.getClass()) {
                        if ((next = power.next) == null) {
                            // Each cached entry is the square of the one before it, so entry n
                            // holds 5^(8 * 2^n) and each set bit of the remaining exponent picks
                            // one entry.
                            next = (power.next = mult(power, power));
                            next.next = null;
                        }
                    }   
                }
                power = next;
            }
            return value;
        }
        
        static Bigint lshift(Bigint value, int shift)
        {
            int wordShift = shift >>> 5;
            int k = value.k;
            int size = wordShift + value.wds + 1;
            // Capacity doubles until it can hold the word shift, the source words and one word for
            // bits carried out of the top.
            for (int length = value.x.length; length < size; length <<= 1, ++k) {}
            final Bigint result = new Bigint(k);
            int dest = wordShift;
            int src = 0;
            final int end = src + value.wds;
            int bitShift;
            // The low wordShift words stay zero. Example: one word 0x80000000 shifted by 33 gives
            // words [0, 0, 1], which is 2^64; the nonzero top carry raises wds from 2 to 3.
            if ((bitShift = shift & 0x1F) != 0) {
                final int backShift = 32 - bitShift;
                int carry = 0;
                do {
                    result.x[dest++] = value.x[src] << bitShift | carry;
                    carry = value.x[src++] >>> backShift;
                } while (src < end);
                result.x[dest] = carry;
                if (carry != 0) {
                    ++size;
                }
            }
            else {
                do {
                    result.x[dest++] = value.x[src++];
                } while (src < end);
            }
            result.wds = size - 1;
            return result;
        }
        
        static int cmp(final Bigint bigint, final Bigint bigint2)
        {
            final int wds = bigint.wds;
            final int delta;
            // Word counts are compared first, so this is only right for trimmed values, and the
            // result can be any signed count difference, not just -1 or 1. Sign flags are ignored.
            if ((delta = wds - bigint2.wds) != 0) {
                return delta;
            }
            final int start = 0;
            int n = start + wds;
            int n2 = 0 + wds;
            do {
                --n;
                --n2;
                if (bigint.x[n] != bigint2.x[n2]) {
                    if ((bigint.x[n] & 0xFFFFFFFFL) >= (bigint2.x[n2] & 0xFFFFFFFFL)) {
                        return 1;
                    }
                    return -1;
                }
            } while (n > start);
            return 0;
        }
        
        static Bigint diff(Bigint a, Bigint b)
        {
            int order;
            // Equal magnitudes give a one-word zero. Otherwise the smaller magnitude is subtracted
            // from the larger and isneg marks a swap; input signs are not consulted.
            if ((order = cmp(a, b)) == 0) {
                Bigint zero = new Bigint(0);
                zero.wds = 1;
                return zero;
            }
            boolean negative;
            if (order < 0) {
                Bigint swap = a;
                a = b;
                b = swap;
                negative = true;
            }
            else {
                negative = false;
            }
            Bigint result = new Bigint(a.k);
            result.isneg = negative;
            int wds = a.wds;
            int posA = 0;
            final int endA = posA + wds;
            int posB = 0;
            final int endB = posB + b.wds;
            int posC = 0;
            long borrow = 0L;
            do {
                final long value = (a.x[posA++] & 0xFFFFFFFFL) - (b.x[posB++] & 0xFFFFFFFFL) - borrow;
                // A negative difference has bit 32 set in the long, so that bit becomes the borrow
                // for the next word.
                borrow = value >>> 32 & 0x1L;
                result.x[posC++] = (int)(value & 0xFFFFFFFFL);
            } while (posB < endB);
            while (posA < endA) {
                final long value = (a.x[posA++] & 0xFFFFFFFFL) - borrow;
                borrow = value >>> 32 & 0x1L;
                result.x[posC++] = (int)(value & 0xFFFFFFFFL);
            }
            while (result.x[--posC] == 0) {
                --wds;
            }
            result.wds = wds;
            return result;
        }
        
        static double ratio(Bigint bigint, Bigint bigint2)
        {
            int[] array = new int[1];
            int[] array2 = new int[1];
            double numerator = b2d(bigint, array);
            double denominator = b2d(bigint2, array2);
            // scale is the difference in total bit lengths. Adding scale * 2^52 to a double's bits
            // raises its binary exponent by scale. Example: 2^40 / 3 gives mantissas 1.0 and 1.5
            // with scale 39, so the result is 2^39 / 1.5.
            int scale = array[0] - array2[0] + 32 * (bigint.wds - bigint2.wds);
            // adjust the binary exponent of one operand by the size difference
            if (scale > 0) {
                numerator = Double.longBitsToDouble(Double.doubleToLongBits(numerator) + scale * 4503599627370496L);
            }
            else {
                denominator = Double.longBitsToDouble(Double.doubleToLongBits(denominator) + -scale * 4503599627370496L);
            }
            return numerator / denominator;
        }
        
        // Divides bigint by bigint2 in place, leaving the remainder in bigint and returning the quotient digit.
        static int quorem(Bigint bigint, Bigint bigint2)
        {
            // Fewer words in bigint counts as a smaller value and gives quotient 0. Otherwise only
            // word index bigint2.wds - 1 of bigint is read, so both are expected to have the same
            // word count.
            int wds = bigint2.wds;
            if (bigint.wds < wds) {
                return 0;
            }
            int src = 0;
            --wds;
            final int srcEnd = src + wds;
            int dest = 0;
            int destEnd = dest + wds;
            // Dividing by the divisor's top word plus one can only underestimate the quotient
            // digit. Only one correcting step follows, so the estimate has to be at most one too
            // small.
            int quotient = (int)((bigint.x[destEnd] & 0xFFFFFFFFL) / ((bigint2.x[srcEnd] + 1) & 0xFFFFFFFFL));
            if (quotient != 0) {
                long borrow = 0L;
                long carry = 0L;
                do {
                    final long product = (bigint2.x[src++] & 0xFFFFFFFFL) * (quotient & 0xFFFFFFFFL) + carry;
                    carry = product >>> 32;
                    final long value = (bigint.x[dest] & 0xFFFFFFFFL) - (product & 0xFFFFFFFFL) - borrow;
                    borrow = value >>> 32 & 0x1L;
                    bigint.x[dest++] = (int)(value & 0xFFFFFFFFL);
                } while (src <= srcEnd);
                // After subtracting quotient times bigint2, zero top words are trimmed so that the
                // following cmp sees the true size.
                if (bigint.x[destEnd] == 0) {
                    int start = 0;
                    while (--destEnd > start && bigint.x[destEnd] == 0) {
                        --wds;
                    }
                    bigint.wds = wds;
                }
            }
            // If the remainder is still at least bigint2, it is subtracted once more and the digit
            // is raised by one.
            if (cmp(bigint, bigint2) >= 0) {
                long borrow = 0L;
                long carry = 0L;
                int dest2 = 0;
                int src2 = 0;
                do {
                    final long sum = (bigint2.x[src2++] & 0xFFFFFFFFL) + carry;
                    carry = sum >>> 32;
                    final long value = (bigint.x[dest2] & 0xFFFFFFFFL) - sum - borrow;
                    borrow = value >>> 32 & 0x1L;
                    bigint.x[dest2++] = (int)(value & 0xFFFFFFFFL);
                } while (src2 <= srcEnd);
                int start = 0;
                int top = start + wds;
                if (bigint.x[top] == 0) {
                    while (--top > start && bigint.x[top] == 0) {
                        --wds;
                    }
                    bigint.wds = wds;
                }
                ++quotient;
            }
            return quotient;
        }
        
        /**
         * Counts leading zero bits by halving the search window; for n = 1 it adds 16, 8, 4, 2 and
         * 1 for 31, and it returns 32 for zero.
         */
        static int hi0bits(int n)
        {
            int n2 = 0;
            if ((n & 0xFFFF0000) == 0x0) {
                n2 = 16;
                n <<= 16;
            }
            if ((n & 0xFF000000) == 0x0) {
                n2 += 8;
                n <<= 8;
            }
            if ((n & 0xF0000000) == 0x0) {
                n2 += 4;
                n <<= 4;
            }
            if ((n & 0xC0000000) == 0x0) {
                n2 += 2;
                n <<= 2;
            }
            if ((n & Integer.MIN_VALUE) == 0x0) {
                ++n2;
                if ((n & 0x40000000) == 0x0) {
                    n2 = 32;
                }
            }
            return n2;
        }
        
        static int lo0bits(long n)
        {
            // For a value that fits in 32 bits this counts trailing zero bits, or returns 32 when
            // it is zero; for n = 8 the steps give 3. The caller's value is not shifted.
            if ((n & 0x7L) == 0x0L) {
                int n2 = 0;
                if ((n & ~0L) == 0x0L) {
                    n2 = 32;
                    n >>>= 32;
                }
                if ((n & 0xFFFFL) == 0x0L) {
                    n2 += 16;
                    n >>>= 16;
                }
                if ((n & 0xFFL) == 0x0L) {
                    n2 += 8;
                    n >>>= 8;
                }
                if ((n & 0xFL) == 0x0L) {
                    n2 += 4;
                    n >>>= 4;
                }
                if ((n & 0x3L) == 0x0L) {
                    n2 += 2;
                    n >>>= 2;
                }
                if ((n & 0x1L) == 0x0L) {
                    ++n2;
                    if ((n >>> 1 & 0x1L) == 0x0L) {
                        return 32;
                    }
                }
                return n2;
            }
            if ((n & 0x1L) != 0x0L) {
                return 0;
            }
            if ((n & 0x2L) != 0x0L) {
                return 1;
            }
            return 2;
        }
        
        public Object clone()
        {
            try {
                final Bigint bigint = (Bigint)super.clone();
                // The word array is copied so that in-place changes such as multadd on the clone
                // leave this value alone; next is still shared.
                bigint.x = this.x.clone();
                return bigint;
            }
            catch (CloneNotSupportedException ex) {
                return null;
            }
        }
        
        /**
         * Links each cached power of five to its square.
         */
        Bigint next;
        int[] x;
        int k;
        int wds;
        boolean isneg;
        /**
         * Head of the shared chain, holding 5^8.
         */
        private static Bigint p5s;
        private static int[] p05 = { 1, 5, 25, 125, 625, 3125, 15625, 78125 };
    }
    
    static final class TextFP
    {
        /**
         * decpt is the number of digits before the decimal point, so zero or a negative value
         * means leading zeros after the point.
         */
        TextFP(char[] digits, int ndigs, int decpt, boolean isneg)
        {
            this.digits = digits;
            this.ndigs = ndigs;
            this.decpt = decpt;
            this.isneg = isneg;
        }
        
        char[] digits;
        int ndigs;
        int decpt;
        boolean isneg;
    }
    
    static final class BinFP
    {
        Bigint bb;
        int e;
        int bits;
    }
    
    static String fmt(final TextFP textFP)
    {
        int decpt = textFP.decpt;
        final boolean isneg = textFP.isneg;
        int ndigs = textFP.ndigs;
        final char[] digits = textFP.digits;
        // Any array whose second character is not a digit is returned whole, ignoring ndigs, so
        // arrays such as infChars and NaNChars pass through unchanged.
        if (1 < ndigs && ('0' > digits[1] || digits[1] > '9')) {
            return new String(digits);
        }
        int n = 0;
        final StringBuffer sb = new StringBuffer();
        int n2 = 0;
        int n3 = 0;
        // Outside decpt -2..7 the output uses E notation with one digit before the point: digits
        // "15" with decpt 9 give "1.5E8", and digits "3" with decpt -4 give "3.0E-5".
        if (decpt < -2 || 7 < decpt) {
            n = decpt - 1;
            decpt = 1;
        }
        if (ndigs == 1 && decpt == -2 && n == 0) {
            // This writes into the caller's digits array, which therefore needs a second slot.
            digits[ndigs++] = '0';
        }
        if (isneg) {
            sb.append('-');
        }
        if (decpt > 0) {
            while (n2 < ndigs && n3 < decpt) {
                sb.append(digits[n2++]);
                ++n3;
            }
            // Missing integer digits are zero-padded: digits "12" with decpt 5 give "12000.0".
            while (n3 < decpt) {
                sb.append('0');
                ++n3;
            }
        }
        else {
            sb.append('0');
        }
        sb.append('.');
        // A fraction part is always printed, with "0" when no digits remain.
        if (n2 == ndigs) {
            sb.append('0');
        }
        while (decpt++ < 0) {
            sb.append('0');
        }
        while (n2 < ndigs) {
            sb.append(digits[n2++]);
        }
        if (n != 0) {
            sb.append('E');
            if (n < 0) {
                sb.append('-');
                n = -n;
            }
            sb.append(n);
        }
        return new String(sb);
    }
    
    /**
     * Exact powers of ten from 10^0 to 10^22.
     */
    static final double[] tens = { 1.0, 10.0, 100.0, 1000.0, 10000.0, 100000.0, 1000000.0, 10000000.0, 1.0E8, 1.0E9, 1.0E10, 1.0E11, 1.0E12, 1.0E13, 1.0E14, 1.0E15, 1.0E16, 1.0E17, 1.0E18, 1.0E19, 1.0E20, 1.0E21, 1.0E22 };
    final static int n_bigtens = 5;
    final static double[] bigtens = { 1.0E16, 1.0E32, 1.0E64, 1.0E128, 1.0E256 };
    final static double[] tinytens = { 1.0E-16, 1.0E-32, 1.0E-64, 1.0E-128, 9007199254740992.0E-256 };
    final static int Scale_Bit = 16;
    final static char[] infChars = { 'I', 'n', 'f', 'i', 'n', 'i', 't', 'y' };
    final static char[] negInfChars = { '-', 'I', 'n', 'f', 'i', 'n', 'i', 't', 'y' };
    final static char[] NaNChars = { 'N', 'a', 'N' };
    final static char[] zeroChars = { '0' };
    final static int FExp_msk = 8388608;
    /**
     * 2^52, the lowest exponent bit of a double, as used in ratio.
     */
    final static long Exp_msk = 4503599627370496L;
    /**
     * Bit pattern of the double 1.0, as used in b2d.
     */
    final static long Exp_1 = 4607182418800017408L;
    /**
     * Number of exponent bits in a double.
     */
    final static int Ebits = 11;
}
