/*
 * Supplies byte arrays for an allocator in the zlib style, rounding requests that fall in one of
 * four size bands up to that band's largest size and reusing freed arrays from small per-band
 * caches. Each instance records the arrays it handed out, so zcfree sends only those back to the
 * cache. The caches and their counts are static and shared by all instances, and each band locks
 * on its own slot array; the two smaller bands hold their arrays directly and the two larger ones
 * through soft references.
 */
package java.util.zip;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

class ZipMemoryManager {
   private static final int CACHE_SIZE = 2;
   private static final int CACHE_LARGE = 2;
   private static Object[][] cache = new Object[][]{new Object[8], new Object[2], new Object[2], new Object[2]};
   private static final int SOFTREF_THRESHOLD = 2;
   /**
    * Each row is a {minimum, maximum} request size; a request in a band gets an array of the
    * maximum, so zcalloc(1100) returns a 1300-byte array.
    */
   private static int[][] bufferSize = new int[][]{{0, 76}, {1000, 1300}, {11520, 11520}, {32768, 32768}};
   private static int[] cacheCount = new int[4];
   private ArrayList staticBuffers = new ArrayList();

   public byte[] zcalloc( int size ) {
      byte[] res = getFromCache( size );
      this.staticBuffers.add( res );
      return res;
   }

   public void zcfree( byte[] buffer ) {
      // ArrayList.remove matches arrays by identity, so only an array from this instance that is
      // not yet freed is recycled, and at most once.
      if ( this.staticBuffers.remove( buffer ) ) {
         returnToCache( buffer );
      }
   }

   private static byte[] getFromCache( int size ) {
      for ( int idx = 0; idx < cache.length; ++idx ) {
         if ( size >= bufferSize[idx][0] && size <= bufferSize[idx][1] ) {
            synchronized ( cache[idx] ) {
               if ( cacheCount[idx] > 0 ) {
                  // the small buffer classes are held directly, the larger ones through soft references
                  if ( idx < SOFTREF_THRESHOLD ) {
                     return (byte[])cache[idx][--cacheCount[idx]];
                  }

                  byte[] res;
                  do {
                     // Each slot is popped even when its soft reference has been cleared, so
                     // cleared references leave the cache as it is searched.
                     SoftReference ref = (SoftReference)cache[idx][--cacheCount[idx]];
                     res = (byte[])ref.get();
                     if ( res != null ) {
                        return res;
                     }
                  }
                  while ( cacheCount[idx] > 0 );
               }
            }

            // The band matched but no cached array was left, so a new one of the band's full size
            // is made; sizes outside every band get an exact-size array, which returnToCache never
            // keeps.
            return newStaticByteArray( bufferSize[idx][1] );
         }
      }

      return newStaticByteArray( size );
   }

   private static void returnToCache( byte[] buffer ) {
      for ( int idx = 0; idx < cache.length; ++idx ) {
         if ( buffer.length == bufferSize[idx][1] ) {
            synchronized ( cache[idx] ) {
               // A full band cache drops the array instead of keeping it.
               if ( cacheCount[idx] >= cache[idx].length ) {
                  break;
               }

               if ( idx < SOFTREF_THRESHOLD ) {
                  cache[idx][cacheCount[idx]++] = buffer;
               }
               else {
                  cache[idx][cacheCount[idx]++] = new SoftReference( buffer );
               }

               return;
            }
         }
      }

   }

   private static native byte[] newStaticByteArray( int n );
}
