/*
 * Adapts primitive arrays, object arrays and lists to two small index-based interfaces, so that
 * one quicksort (qsort), one binary search (binarySearch) and one merge sort (msort) serve every
 * element type. Each adapter keeps a static synchronized free list: acquire reuses a pooled
 * instance, rebinding its array, key and comparator, or builds a new one, and release pushes the
 * instance back. Callers must acquire, run the algorithm and then release, and must not touch an
 * instance after releasing it, because the next acquire hands it to someone else. qsort and
 * binarySearch talk to QSortArray implementations; msort talks to MSortArray implementations and
 * needs a caller-supplied buffer.
 */
package java.util;

class SortArray
{
    /**
     * View used by qsort and binarySearch. swap(a, b, n) exchanges n consecutive pairs starting at
     * a and b. compareToKey compares one element with the key bound at acquire. med3 returns the
     * index, not the value, of the median of three positions.
     */
    interface QSortArray
    {
        public int length();

        public int med3(int a, int b, int c);

        public int compare(int a, int b);

        public int compareToKey(int a);

        public void swap(int a, int b, int n);
    }

    /**
     * View used by msort. compare(int, Object) compares a slot with a value already read out by
     * get, so insertion can proceed after that value's slot has been overwritten.
     */
    interface MSortArray
    {
        public int compare(int a, int b);

        public int compare(int a, Object key);

        public Object get(int i);

        public void set(int i, Object value);

        public void swap(int a, int b);
    }

    static final class QLong
        implements QSortArray
    {
        /**
         * Links pooled instances in the free list. It is only meaningful while the instance sits
         * in cache.
         */
        private QLong next;

        private long[] _a;
        private long _key;

        /**
         * Head of the free list, shared by every thread. It is read and written only inside the
         * synchronized static methods, which hold the class lock.
         */
        private static QLong cache;

        /**
         * Pops the head of the free list and rebinds it to the new array and key; with an empty
         * list it allocates. Either way the caller receives exclusive use until release.
         */
        public static synchronized QLong acquire(long[] a, long key)
        {
            QLong buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._key = key;
                cache = cache.next;
            }
            else
                buffer = new QLong(a, key);
            return buffer;
        }

        /**
         * Pushes the instance on the front of the list, so the next acquire returns this same
         * instance first. The array reference is not cleared and stays held until reuse.
         */
        public static synchronized void release(QLong buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        private QLong(long[] a, long key)
        {
            _a = a;
            _key = key;
        }

        /**
         * Exchanges the blocks _a[a..a+n-1] and _a[b..b+n-1] pair by pair. For example, n=2, a=0,
         * b=5 swaps 0↔5 and then 1↔6. With n=0 nothing happens.
         */
        public void swap(int a, int b, int n)
        {
            long tmp;

            while (n-- > 0)
            {
                tmp   = _a[a];
                _a[a++] = _a[b];
                _a[b++] = tmp;
            }
        }

        /**
         * Picks the median with at most three comparisons. For values a=3, b=1, c=2: 3<1 is false,
         * 1>2 is false, 3<2 is false, so c, whose value 2 is the median, is returned.
         */
        public int med3(int a, int b, int c)
        {
           return (_a[a]<_a[b] ?
                   (_a[b]<_a[c] ? b : _a[a]<_a[c] ? c : a) :
                   (_a[b]>_a[c] ? b : _a[a]<_a[c] ? a : c));
        }

        /**
         * Uses explicit comparisons returning -1, 0 or 1 instead of subtraction, because a long
         * difference such as Long.MIN_VALUE - 1 overflows and flips sign.
         */
        public int compare(int a, int b)
        {
            return (_a[a] > _a[b] ? 1 : _a[a] < _a[b] ? -1 : 0);
        }

        /**
         * Same three-way rule as compare, applied against the key bound at acquire; binarySearch
         * relies on it.
         */
        public int compareToKey(int a)
        {
            return (_a[a] > _key ? 1 : _a[a] < _key ? -1 : 0);
        }

        public int length()
        {
            return _a.length;
        }
    }

    static final class QInt
        implements QSortArray
    {
        private QInt next;

        private int[] _a;
        private int _key;

        private static QInt cache;

        public static synchronized QInt acquire(int[] a, int key)
        {
            QInt buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._key = key;
                cache = cache.next;
            }
            else
                buffer = new QInt(a, key);
            return buffer;
        }

        public static synchronized void release(QInt buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        private QInt(int[] a, int key)
        {
            _a = a;
            _key = key;
        }

        public void swap(int a, int b, int n)
        {
            int tmp;

            while (n-- > 0)
            {
                tmp   = _a[a];
                _a[a++] = _a[b];
                _a[b++] = tmp;
            }
        }

        public int med3(int a, int b, int c)
        {
           return (_a[a]<_a[b] ?
                   (_a[b]<_a[c] ? b : _a[a]<_a[c] ? c : a) :
                   (_a[b]>_a[c] ? b : _a[a]<_a[c] ? a : c));
        }

        /**
         * Compares rather than subtracts, since an int difference can overflow; for example,
         * Integer.MIN_VALUE - 1 would wrap to a positive value.
         */
        public int compare(int a, int b)
        {
            return (_a[a] > _a[b] ? 1 : _a[a] < _a[b] ? -1 : 0);
        }

        public int compareToKey(int a)
        {
            return (_a[a] > _key ? 1 : _a[a] < _key ? -1 : 0);
        }

        public int length()
        {
            return _a.length;
        }
    }

    static final class QShort
        implements QSortArray
    {
        private QShort next;

        private short[] _a;
        private short _key;

        private static QShort cache;

        public static synchronized QShort acquire(short[] a, short key)
        {
            QShort buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._key = key;
                cache = cache.next;
            }
            else
                buffer = new QShort(a, key);
            return buffer;
        }

        public static synchronized void release(QShort buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        private QShort(short[] a, short key)
        {
            _a = a;
            _key = key;
        }

        public void swap(int a, int b, int n)
        {
            short tmp;

            while (n-- > 0)
            {
                tmp   = _a[a];
                _a[a++] = _a[b];
                _a[b++] = tmp;
            }
        }

        public int med3(int a, int b, int c)
        {
           return (_a[a]<_a[b] ?
                   (_a[b]<_a[c] ? b : _a[a]<_a[c] ? c : a) :
                   (_a[b]>_a[c] ? b : _a[a]<_a[c] ? a : c));
        }

        /**
         * Subtraction is exact here because shorts are promoted to int. The widest case, -32768 -
         * 32767 = -65535, still fits, so the sign is always correct.
         */
        public int compare(int a, int b)
        {
            return (_a[a] - _a[b]);
        }

        public int compareToKey(int a)
        {
            return (_a[a] - _key);
        }

        public int length()
        {
            return _a.length;
        }
    }

    static final class QChar
        implements QSortArray
    {
        private QChar next;

        private char[] _a;
        private char _key;

        private static QChar cache;

        public static synchronized QChar acquire(char[] a, char key)
        {
            QChar buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._key = key;
                cache = cache.next;
            }
            else
                buffer = new QChar(a, key);
            return buffer;
        }

        public static synchronized void release(QChar buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        private QChar(char[] a, char key)
        {
            _a = a;
            _key = key;
        }

        public void swap(int a, int b, int n)
        {
            char tmp;

            while (n-- > 0)
            {
                tmp   = _a[a];
                _a[a++] = _a[b];
                _a[b++] = tmp;
            }
        }

        public int med3(int a, int b, int c)
        {
           return (_a[a]<_a[b] ?
                   (_a[b]<_a[c] ? b : _a[a]<_a[c] ? c : a) :
                   (_a[b]>_a[c] ? b : _a[a]<_a[c] ? a : c));
        }

        /**
         * Chars range from 0 to 65535, so their int difference lies between -65535 and 65535 and
         * cannot overflow.
         */
        public int compare(int a, int b)
        {
            return (_a[a] - _a[b]);
        }

        public int compareToKey(int a)
        {
            return (_a[a] - _key);
        }

        public int length()
        {
            return _a.length;
        }
    }

    static final class QByte
        implements QSortArray
    {
        private QByte next;

        private byte[] _a;
        private byte _key;

        private static QByte cache;

        public static synchronized QByte acquire(byte[] a, byte key)
        {
            QByte buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._key = key;
                cache = cache.next;
            }
            else
                buffer = new QByte(a, key);
            return buffer;
        }

        public static synchronized void release(QByte buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        private QByte(byte[] a, byte key)
        {
            _a = a;
            _key = key;
        }

        public void swap(int a, int b, int n)
        {
            byte tmp;

            while (n-- > 0)
            {
                tmp   = _a[a];
                _a[a++] = _a[b];
                _a[b++] = tmp;
            }
        }

        public int med3(int a, int b, int c)
        {
           return (_a[a]<_a[b] ?
                   (_a[b]<_a[c] ? b : _a[a]<_a[c] ? c : a) :
                   (_a[b]>_a[c] ? b : _a[a]<_a[c] ? a : c));
        }

        /**
         * Bytes promote to int, so the difference lies between -255 and 255 and the sign is exact.
         */
        public int compare(int a, int b)
        {
            return (_a[a] - _a[b]);
        }

        public int compareToKey(int a)
        {
            return (_a[a] - _key);
        }

        public int length()
        {
            return _a.length;
        }
    }

    static final class QDouble
        implements QSortArray
    {
        private QDouble next;

        private double[] _a;
        private double _key;

        private static QDouble cache;

        public static synchronized QDouble acquire(double[] a, double key)
        {
            QDouble buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._key = key;
                cache = cache.next;
            }
            else
                buffer = new QDouble(a, key);
            return buffer;
        }

        public static synchronized void release(QDouble buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        private QDouble(double[] a, double key)
        {
            _a = a;
            _key = key;
        }

        public void swap(int a, int b, int n)
        {
            double tmp;

            while (n-- > 0)
            {
                tmp   = _a[a];
                _a[a++] = _a[b];
                _a[b++] = tmp;
            }
        }

        public int med3(int a, int b, int c)
        {
           // Goes through compare instead of < so that NaN and signed zeros get the same total
           // order during pivot selection as during partitioning.
           return (compare(a,b)<0 ?
                   (compare(b,c)<0 ? b : compare(a,c)<0 ? c : a) :
                   (compare(b,c)>0 ? b : compare(a,c)<0 ? a : c));
        }

        /**
         * The < and > tests settle ordinary values. When neither holds, the values are equal or at
         * least one is NaN, and the bit patterns decide. doubleToLongBits collapses every NaN to
         * one canonical pattern, so one constant covers all NaNs. Example: compare(NaN, 5.0) fails
         * both tests; da is the NaN pattern and db is not, so the result is 1. For 0.0 against
         * -0.0, da is 0 and db is the sign bit alone, so the result is 1.
         */
        public int compare(int a, int b)
        {
            if (_a[a] > _a[b])
                return 1;
            else if (_a[a] < _a[b])
                return -1;

            // orders -0.0 before 0.0 and NaN after every other value
            long da = Double.doubleToLongBits(_a[a]);
            long db = Double.doubleToLongBits(_a[b]);

            if (da == 0 && db == 0x8000000000000000L)
                return 1;
            else if (da == 0x8000000000000000L && db == 0)
                return -1;
            else if (da == 0x7ff8000000000000L)
                return (db == 0x7ff8000000000000L ? 0 : 1);
            else if (db == 0x7ff8000000000000L)
                return -1;

            return 0;
        }

        /**
         * Applies the same total order against the key, so a search for NaN or -0.0 matches the
         * order produced by compare.
         */
        public int compareToKey(int a)
        {
            if (_a[a] > _key)
                return 1;
            else if (_a[a] < _key)
                return -1;

            long da = Double.doubleToLongBits(_a[a]);
            long db = Double.doubleToLongBits(_key);

            if (da == 0 && db == 0x8000000000000000L)
                return 1;
            else if (da == 0x8000000000000000L && db == 0)
                return -1;
            else if (da == 0x7ff8000000000000L)
                return (db == 0x7ff8000000000000L ? 0 : 1);
            else if (db == 0x7ff8000000000000L)
                return -1;

            return 0;
        }

        public int length()
        {
            return _a.length;
        }
    }

    static final class QFloat
        implements QSortArray
    {
        private QFloat next;

        private float[] _a;
        private float _key;

        private static QFloat cache;

        public static synchronized QFloat acquire(float[] a, float key)
        {
            QFloat buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._key = key;
                cache = cache.next;
            }
            else
                buffer = new QFloat(a, key);
            return buffer;
        }

        public static synchronized void release(QFloat buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        private QFloat(float[] a, float key)
        {
            _a = a;
            _key = key;
        }

        public void swap(int a, int b, int n)
        {
            float tmp;

            while (n-- > 0)
            {
                tmp   = _a[a];
                _a[a++] = _a[b];
                _a[b++] = tmp;
            }
        }

        public int med3(int a, int b, int c)
        {
           return (compare(a,b)<0 ?
                   (compare(b,c)<0 ? b : compare(a,c)<0 ? c : a) :
                   (compare(b,c)>0 ? b : compare(a,c)<0 ? a : c));
        }

        /**
         * Same scheme as the double version: floatToIntBits maps every NaN to one canonical int,
         * and 0x80000000 is -0.0f. Example: compare(-0.0f, 0.0f) returns -1.
         */
        public int compare(int a, int b)
        {
            if (_a[a] > _a[b])
                return 1;
            else if (_a[a] < _a[b])
                return -1;

            // orders -0.0f before 0.0f and NaN after every other value
            int da = Float.floatToIntBits(_a[a]);
            int db = Float.floatToIntBits(_a[b]);

            if (da == 0 && db == 0x80000000)
                return 1;
            else if (da == 0x80000000 && db == 0)
                return -1;
            else if (da == 0x7fc00000)
                return (db == 0x7fc00000 ? 0 : 1);
            else if (db == 0x7fc00000)
                return -1;

            return 0;
        }

        public int compareToKey(int a)
        {
            if (_a[a] > _key)
                return 1;
            else if (_a[a] < _key)
                return -1;

            int da = Float.floatToIntBits(_a[a]);
            int db = Float.floatToIntBits(_key);

            if (da == 0 && db == 0x80000000)
                return 1;
            else if (da == 0x80000000 && db == 0)
                return -1;
            else if (da == 0x7fc00000)
                return (db == 0x7fc00000 ? 0 : 1);
            else if (db == 0x7fc00000)
                return -1;

            return 0;
        }

        public int length()
        {
            return _a.length;
        }
    }

    static final class QObject
        implements QSortArray
    {
        private QObject next;

        private Object[] _a;
        private Object _key;
        /**
         * Never null after acquire or construction, since a null argument becomes natural order.
         * Natural order calls compareTo, so elements must be Comparable and non-null, or the
         * comparison throws.
         */
        private Comparator _c;

        private static QObject cache;

        public static synchronized QObject acquire(Object[] a,
                                                   Object key,
                                                   Comparator c)
        {
            QObject buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._key = key;
                // A null comparator means natural order. The comparator is set
                // again on every reuse, so the previous caller's comparator never carries over.
                buffer._c = (c == null ? Comparator.naturalOrder() : c);
                cache = cache.next;
            }
            else
                buffer = new QObject(a, key, c);
            return buffer;
        }

        public static synchronized void release(QObject buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        private QObject(Object[] a, Object key, Comparator c)
        {
            _a = a;
            _key = key;
            _c = (c == null ? Comparator.naturalOrder() : c);
        }

        public void swap(int a, int b, int n)
        {
            Object tmp;

            while (n-- > 0)
            {
                tmp   = _a[a];
                _a[a++] = _a[b];
                _a[b++] = tmp;
            }
        }

        public int med3(int a, int b, int c)
        {
           return (compare(a,b)<0 ?
                   (compare(b,c)<0 ? b : compare(a,c)<0 ? c : a) :
                   (compare(b,c)>0 ? b : compare(a,c)<0 ? a : c));
        }

        /**
         * Delegates entirely to the comparator, so a comparator that is inconsistent across calls
         * can leave the range unsorted.
         */
        public int compare(int a, int b)
        {
            return _c.compare(_a[a], _a[b]);
        }

        public int compareToKey(int a)
        {
            return _c.compare(_a[a], _key);
        }

        public int length()
        {
            return _a.length;
        }
    }

    static final class QList
        implements QSortArray
    {
        private QList next;

        /**
         * Elements are read and written through get and set, so every comparison and swap costs
         * whatever the list's indexed access costs.
         */
        private List _a;
        private Object _key;
        private Comparator _c;

        private static QList cache;

        public static synchronized QList acquire(List a,
                                                 Object key,
                                                 Comparator c)
        {
            QList buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._key = key;
                buffer._c = (c == null ? Comparator.naturalOrder() : c);
                cache = cache.next;
            }
            else
                buffer = new QList(a, key, c);
            return buffer;
        }

        public static synchronized void release(QList buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        private QList(List a, Object key, Comparator c)
        {
            _a = a;
            _key = key;
            _c = (c == null ? Comparator.naturalOrder() : c);
        }

        /**
         * Each exchanged pair takes three get calls and two set calls on the list; the list must
         * support set.
         */
        public void swap(int a, int b, int n)
        {
            Object tmp;

            while (n-- > 0)
            {
                tmp   = _a.get(a);
                _a.set(a++, _a.get(b));
                _a.set(b++, tmp);
            }
        }

        public int med3(int a, int b, int c)
        {
           return (compare(a,b)<0 ?
                   (compare(b,c)<0 ? b : compare(a,c)<0 ? c : a) :
                   (compare(b,c)>0 ? b : compare(a,c)<0 ? a : c));
        }

        public int compare(int a, int b)
        {
            return _c.compare(_a.get(a), _a.get(b));
        }

        public int compareToKey(int a)
        {
            return _c.compare(_a.get(a), _key);
        }

        public int length()
        {
            // Uses the list's current size; the list must not change size while qsort or
            // binarySearch runs.
            return _a.size();
        }
    }

    static final class MObject
        implements MSortArray
    {
        private MObject next;

        /**
         * No key is held: msort passes values explicitly through compare(int, Object).
         */
        private Object[] _a;
        private Comparator _c;

        private static MObject cache;

        public static synchronized MObject acquire(Object[] a, Comparator c)
        {
            MObject buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._c = (c == null ? Comparator.naturalOrder() : c);
                cache = cache.next;
            }
            else
                buffer = new MObject(a, c);
            return buffer;
        }

        public static synchronized void release(MObject buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        /**
         * Same argument handling as acquire. A null comparator falls back to
         * natural order.
         */
        public MObject(Object[] a, Comparator c)
        {
            _a = a;
            _c = (c == null ? Comparator.naturalOrder() : c);
        }

        public int compare(int a, int b)
        {
            return _c.compare(_a[a], _a[b]);
        }

        /**
         * Lets msort's insertion step compare against a value it holds in a local variable while
         * shifting elements over that value's old slot.
         */
        public int compare(int a, Object key)
        {
            return _c.compare(_a[a], key);

        }

        public Object get(int index)
        {
            return _a[index];
        }

        public void set(int index, Object value)
        {
            _a[index] = value;
        }

        public void swap(int a, int b)
        {
            Object tmp;

            tmp = _a[a];
            _a[a] = _a[b];
            _a[b] = tmp;
        }
    }

    static final class MList
        implements MSortArray
    {
        private MList next;

        /**
         * Must support set, because msort writes merged results back through it.
         */
        private List _a;
        private Comparator _c;

        private static MList cache;

        public static synchronized MList acquire(List a, Comparator c)
        {
            MList buffer;

            if (cache != null)
            {
                buffer = cache;
                buffer._a = a;
                buffer._c = (c == null ? Comparator.naturalOrder() : c);
                cache = cache.next;
            }
            else
                buffer = new MList(a, c);
            return buffer;
        }

        public static synchronized void release(MList buffer)
        {
            buffer.next = cache;
            cache = buffer;
        }

        public MList(List a, Comparator c)
        {
            _a = a;
            _c = (c == null ? Comparator.naturalOrder() : c);
        }

        public int compare(int a, int b)
        {
            return _c.compare(_a.get(a), _a.get(b));
        }

        public int compare(int a, Object key)
        {
            return _c.compare(_a.get(a), key);

        }

        public Object get(int index)
        {
            return _a.get(index);
        }

        public void set(int index, Object value)
        {
            _a.set(index, value);
        }

        public void swap(int a, int b)
        {
            Object tmp;

            tmp = _a.get(a);
            _a.set(a, _a.get(b));
            _a.set(b, tmp);
        }
    }

    /**
     * Requires the whole view, from 0 to length-1, to be sorted in the order compareToKey uses.
     * With duplicates it returns one matching index, not necessarily the first. Example: [1,3,5]
     * with key 4 gives mid=1 (3<4, so low=2), then mid=2 (5>4, so high=1); the loop ends and the
     * result is -(2+1) = -3, which encodes insertion point 2.
     */
    static final int binarySearch(QSortArray a)
    {
        int low = 0;
        int mid = 0;
        int high = a.length() - 1;

        while (low <= high)
        {
            mid = (low + high) / 2;

            int rc = a.compareToKey(mid);

            if (rc < 0)
            {
                low = mid + 1;
            }
            else if (rc > 0)
            {
                high = mid - 1;
            }
            else
            {
                return mid;
            }
        }

        // On a miss, low is where the key would be inserted; negating low+1 keeps the result
        // negative even for insertion point 0.
        return -(low + 1);
    }

    /**
     * Sorts the half-open range [from, to) in place with a three-way partition, so keys equal to
     * the pivot are excluded from both recursive calls.
     */
    static final void qsort(QSortArray a, int from, int to)
    {
        if (from < 0)
            throw new ArrayIndexOutOfBoundsException(from);
        else if (to > a.length())
            throw new ArrayIndexOutOfBoundsException(to);
        else if (from > to)
            throw new IllegalArgumentException("fromIndex(" + from + ") > " +
                                               "toIndex(" + to + ")");

        int off = from;
        int len = to - from;

        // Short ranges use insertion sort built from adjacent swaps; with len 0 or 1 the loops
        // never run.
        if (len < 7)
        {
            int i, j;

            for (i=off+1; i<off+len; i++)
                for (j=i; j>off && a.compare(j-1, j)>0; j--)
                    a.swap(j, j-1, 1);
            return;
        }

        // Pivot choice depends on length. At length 7 the middle is used. From 8 to 40, the median
        // of first, middle and last is used. Above 40, the median of three medians spaced s=len/8
        // apart is used. Example: len=48 and off=0 give s=6, l=med3(0,6,12), m=med3(18,24,30) and
        // n=med3(35,41,47).
        int m = off + len/2;

        if (len > 7)
        {
            int l = off;
            int n = off + len - 1;
            if (len > 40)
            {
                int s = len/8;

                l = a.med3(l, l+s, l+2*s);
                m = a.med3(m-s,   m, m+s);
                n = a.med3(n-2*s, n-s, n);
            }
            m = a.med3(l, m, n);
        }

        int v, a2, w, z, z2, s, rc, swapCount;

        a2 = off;
        // Parks the pivot at off so that a2 names a fixed slot holding it while the rest of the
        // range is rearranged.
        a.swap(a2, m, 1);

        // Invariant during the scan: [off, v) holds keys equal to the pivot, [v, m) holds smaller
        // keys, (w, z2] holds larger keys, and (z2, off+len-1] holds equal keys.
        m = v = off + 1;
        w = z2 = off + len - 1;

        // Stays 0 only if the scans cross without finding any key equal to the pivot and without
        // any exchange; in that case the whole range is finished by insertion sort.
        swapCount=0;
        // partition around the pivot, collecting keys equal to it at both ends
        while (true)
        {
            // Advances m over keys not greater than the pivot, moving each equal key into the left
            // equal block at v.
            while ((m<=w) && ((rc=a.compare(m, a2)) <= 0))
            {
                if (rc == 0)
                {
                    swapCount = 1;
                    a.swap(v, m, 1);
                    ++v;
                }
                ++m;
            }

            // Moves w down over keys not less than the pivot, moving each equal key into the right
            // equal block at z2.
            while ((m<=w) && ((rc=a.compare(w, a2)) >= 0))
            {
                if (rc == 0)
                {
                    swapCount = 1;
                    a.swap(w, z2, 1);
                    --z2;
                }
                --w;
            }

            // Once m passes w, every element is classified and the blocks are in place.
            if (m > w)
                break;
            // Both scans stopped: m holds a larger key and w a smaller one, so exchanging them
            // lets both scans continue.
            a.swap(m, w, 1);
            swapCount = 1;
            ++m;
            --w;
        }

        if (swapCount == 0)
        {
            int i, j;

            for (i=off+1; i<off+len; i++)
                for (j=i; j>off && a.compare(j-1, j)>0; j--)
                    a.swap(j, j-1, 1);
            return;
        }

        // move the keys equal to the pivot into the middle
        z = off + len;
        // Moves the left equal block next to the smaller keys by exchanging it with the tail of
        // [v, m), using the shorter of the two lengths. Example: off=0, v=2 and m=5 give
        // s=min(2,3)=2; swap(0,3,2) leaves the smaller keys at 0..2 and the equal keys at 3..4.
        s = v - a2;
        if (s > m-v)
            s = m-v;
        a.swap(a2, m-s, s);
        // Mirrors the left side: the right equal block of z-z2-1 keys is exchanged with the head
        // of (w, z2], so the equal keys start at m. The two blocks never overlap because s is the
        // shorter length.
        s = z - z2 - 1;
        if (s > z2 - w)
            s = z2 - w;
        a.swap(m, z-s, s);
        // Recurses only on the strictly smaller keys, now at [off, off+m-v), and the strictly
        // larger keys, now the last z2-w slots. Blocks of length 0 or 1 are already sorted, so
        // they are skipped.
        if ((s=m-v) > 1)
            qsort(a, off, off + s);
        if ((s=z2-w) > 1)
            qsort(a, z-s, z-s+s);
    }

    /**
     * Stable merge sort of the inclusive range [l, h]. buffer must have at least h+1 slots,
     * because merging writes to the same indices it reads.
     */
    static final void msort(MSortArray a,
                            Object[] buffer,
                            int l,
                            int h)
    {
        int i = l;
        // Length is taken before l is advanced by the merge; the copy-back loop needs the original
        // count.
        int len = h - l + 1;

        if (l < h)
        {
            // Ranges of up to 7 elements use insertion sort. The strict > keeps equal elements in
            // their original order. Example [3,1,2]: inserting 1 shifts 3 right to give [1,3,2];
            // inserting 2 shifts 3 to give [1,2,3].
            if((h - l) < 7)
            {
                int j;
                Object k;

                for (i=l + 1; i<=h; i++)
                {
                    k = a.get(i);
                    for (j=i-1; j>=l && a.compare(j,k)>0; j--)
                        a.set(j+1, a.get(j));
                    a.set(j+1, k);
                }
                return;
            }

            int m = (l + h) / 2;
            int tmp = m + 1;

            msort(a, buffer, l, m);
            msort(a, buffer, tmp, h);

            // If the last element of the left half is already less than the first of the right
            // half, the two sorted halves form a sorted whole and the merge is skipped.
            if (a.compare(m, tmp) < 0)
                return;

            // merge both halves into the same positions of the buffer, then copy back
            int pos = l;

            while (l<=m && tmp<=h)
            {
                // Takes from the left half on ties, which keeps the sort stable.
                if (a.compare(l, tmp) <= 0)
                    buffer[pos++] = a.get(l++);
                else
                    buffer[pos++] = a.get(tmp++);
            }

            while (l<=m)
                buffer[pos++] = a.get(l++);

            while (tmp<=h)
                buffer[pos++] = a.get(tmp++);

            // Copies buffer[l..h] back walking down from h. h is used because l was consumed by
            // the merge, and len fixes the count.
            for (int j=0; j<len; j++)
            {
                a.set(h, buffer[h]);
                --h;
            }
        }
    }
}
