package COM.velvivia.pvm;

import COM.velvivia.PercClassLoader.DoNotInline;

/**
 * A block of direct (C) memory, accessed by offset from its base address.
 * The memory is freed at finalize time if it was allocated.
 *
 */
public class DirectMemory implements DoNotInline
{
  /**
   * Starting physical address of the direct memory area
   */
  protected final int base;
  
  /**
   * Size of the direct memory area.
   */
  protected final int size;

  /**
   * create a direct memory region
   *
   * @param b location 
   * @param s size
   * @hidden
   */
  protected DirectMemory(final int b, final int s)
  {
    // Wraps an existing region: nothing is allocated here, and base and size are taken as given
    // without any check.
    base = b;
    size = s;
  }

    /**
   * Allocate a new direct memory block.
   *
   * @param s the number of bytes to allocate
   */
  public DirectMemory(final int s)
  {
    // A size of 0 gives base 0 with no native allocation; a negative size makes allocateMemory
    // throw IllegalArgumentException.
    size = s;
    base = allocateMemory(s);  
  }

  /**
   * Read, from indicated physical address.
   * No check is done of the address, which may cause a system exception.
   *
   * @param address indicated physical address to be accessed.
   */
  private static native byte read8(int address, int offset);
  /**
   * Read, from indicated physical address.
   * No check is done of the address, which may cause a system exception.
   *
   * @param address indicated physical address to be accessed.
   */
  private static native short read16(int address, int offset);
  /**
   * Read, from indicated physical address.  No check is done of the address,
   * which may cause a system exception.
   *
   * @param address indicated physical address to be accessed.
   */
  private static native short read16n(int address, int offset);
  /**
   * Read, from indicated physical address.  No check is done of the address,
   * which may cause a system exception.
   *
   * @param address indicated physical address to be accessed.
   */
  private static native int read32(int address, int offset);
  /**
   * Read, from indicated physical address.  No check is done of the address,
   * which may cause a system exception.
   *
   * @param address indicated physical address to be accessed.
   */
  private static native int read32n(int address, int offset);
  /**
   * Write, to indicated physical address.  No check is done of the address, which
   * may cause a system exception.
   *
   * @param address indicated physical address to be accessed.
   * @param b byte to write.
   */
  private static native void write8(int address, int offset, byte b);
  /**
   * Write, to indicated physical address.  No check is done of the address, which
   * may cause a system exception.
   *
   * @param address indicated physical address to be accessed.
   * @param b short to write.
   */
  private static native void write16(int address,int offset,  short b);
  /**
   * Write, to indicated physical address.  No check is done of the address, which
   * may cause a system exception.
   *
   * @param address indicated physical address to be accessed.
   * @param b short to write.
   */
  private static native void write16n(int address, int offset, short b);
  /**
   * Write, to indicated physical address.  No check is done of the address, which
   * may cause a system exception.
   *
   * @param address indicated physical address to be accessed.
   * @param b int to write.
   */
  private static native void write32(int address, int offset, int b);
  /**
   * Write, to indicated physical address.  No check is done of the address, which
   * may cause a system exception.
   *
   * @param address indicated physical address to be accessed.
   * @param b int to write.
   */
  private static native void write32n(int address, int offset, int b);

  /**
   * Bounds are tested only when check is true. The last byte touched, offset + len - 1, must be
   * below size. With size 16, a 4-byte access at offset 12 ends at byte 15 and passes; at offset
   * 13 it ends at 16 and throws IndexOutOfBoundsException.
   */
  private void checkBounds(boolean check, int offset, int len) {
    if (check && (offset < 0 ||  (offset +len - 1) >= size)) {
      throw new IndexOutOfBoundsException();
    }
  }

  /**
   * Every public accessor runs checkBounds first and then passes base and offset to the native
   * call; with check false, any offset reaches memory unchecked.
   */
  public final byte read8(int offset, boolean check) {
    checkBounds(check, offset,1);
    return read8(base, offset);  
  }

  public final short read16(int offset, boolean check) {
    checkBounds(check, offset, 2);
    return read16(base,offset);
  }

  public final short read16n(int offset, boolean check) {
    checkBounds(check, offset, 2);
    return read16n(base, offset);
  }

  public final int read32(int offset, boolean check) {
    checkBounds(check, offset, 4);
    return read32(base, offset);
  }

  public final int read32n(int offset, boolean check) {
    checkBounds(check, offset, 4);
    return read32n(base,offset);
  }

  /**
   * Write, at the indicated offset from the base address.
   * The offset is only checked when check is true.
   *
   * @param offset offset from the base address.
   * @param b byte to write.
   */
  public final void write8(int offset, byte b, boolean check) {
    checkBounds(check, offset, 1);
    write8(base, offset, b);
  }

  /**
   * Write, at the indicated offset from the base address.
   * The offset is only checked when check is true.
   *
   * @param offset offset from the base address.
   * @param b short to write.
   */
  public final void write16(int offset, short b, boolean check) {
    checkBounds(check, offset, 2);
    write16(base, offset, b);
  }

  /**
   * Write, at the indicated offset from the base address.
   * The offset is only checked when check is true.
   *
   * @param offset offset from the base address.
   * @param b short to write.
   */
  public final void write16n(int offset, short b, boolean check) {
    checkBounds(check, offset, 2);
    write16n(base, offset, b);
  }

  /**
   * Write, at the indicated offset from the base address.
   * The offset is only checked when check is true.
   *
   * @param offset offset from the base address.
   * @param b int to write.
   */
  public final void write32(int offset, int b, boolean check) {
    checkBounds(check, offset, 4);
    write32(base, offset, b);
  }

  /**
   * Write, at the indicated offset from the base address.
   * The offset is only checked when check is true.
   *
   * @param offset offset from the base address.
   * @param b int to write.
   */
  public final void write32n(int offset, int b, boolean check) {
    checkBounds(check, offset, 4);
    write32n(base, offset, b);
  }

  /**
   * Allocate direct memory.
   * @param size Number of bytes to attempt to allocate.
   *
   * @return address of allocated space, 0 if size is 0.
   */
  protected int allocateMemory(int size) {
    // Negative sizes are rejected before any native call, and zero returns address 0 without
    // allocating.
    if (size < 0) {
      throw new IllegalArgumentException("size < 0");
    }
    if (size > 0) {
      return allocateMemory0(size);
    }
    return 0;
  }

  /**
   * Free the direct memory of this object.
   */
  protected native void freeMemory();

  /**
   * Allocate direct memory.
   * @param size Number of bytes to attempt to allocate.
   *
   * @return address of allocated space.
   */
  private native int allocateMemory0(int size);

  /**
   * Direct memory get pointer (address).
   *
   * @return address of the first byte of direct memory.
   */
  public final int getBase() { return base; }

  /**
   * Direct memory get size.
   *
   * @return number of allocated bytes of direct memory.
   */
  public final int getSize() { return size; }

    /**
     * for garbage collector use only
     */
    private boolean alloc_called;

  /**
   * Release all data from this object.
   *
   * @hidden
   */
  protected void finalize() {
    // The native free runs only when alloc_called is true; otherwise finalize releases nothing.
    if (alloc_called) {
      freeMemory();
    }
  }
  
};
