/*
 * Identity hash table that maps weakly held objects to integer handles, chaining buckets in each
 * slot. codeCount counts occupied slots, not entries. When it passes slots_available (75% of the
 * array length), put first drops collected entries with cleanup and, if still over, calls rehash.
 * A bucket with handle -1 stands for a replaced object: get and getBucket follow its replacement,
 * while getOriginalBucket returns the bucket itself.
 */
package java.io;

final class ObjectHandleTable {

	ObjectHandleBucket elementData[] = new ObjectHandleBucket[101];

	int codeCount;

	private int slots_available = 75;

	Object get(Object obj) {
		int hash = indexOf(obj);
		ObjectHandleBucket b = elementData[hash];
		while (b != null) {
			if (b.obj.get() == obj) {
				if (b.handle == -1) {
					b = getBucket(b.replacement);
				}
				return b.obj.get();
			}
			b = b.next;
		}
		return null;
	}

	ObjectHandleBucket getBucket(Object obj) {
		int hash = indexOf(obj);
		ObjectHandleBucket b = elementData[hash];
		while (b != null) {
			if (b.obj.get() == obj) {
				if (b.handle == -1) {
					b = getBucket(b.replacement);
				}
				return b;
			}
			b = b.next;
		}
		return null;
	}

	ObjectHandleBucket getOriginalBucket(Object obj) {
		int hash = indexOf(obj);
		ObjectHandleBucket b = elementData[hash];
		while (b != null) {
			if (b.obj.get() == obj) {
				return b;
			}
			b = b.next;
		}
		return null;
	}

	void rehash() {
		ObjectHandleBucket[] old = elementData;
		// Lengths go 101, 203, 407 and so on; the limit is recomputed, e.g. 75 * 203 / 100 = 152.
		elementData = new ObjectHandleBucket[2 * elementData.length + 1];
		codeCount = 0;
		slots_available = (75 * elementData.length) / 100;

		ObjectHandleBucket b, next;
		for (int i = 0; i < old.length; i++) {
			for (b = old[i]; b != null; b = next) {
				next = b.next;
				// Runs of collected entries are skipped; if a chain ends in them, break moves on
				// to the next old slot.
				while (b != null && b.obj.get() == null) {
					// skip entries whose object was collected
					b = next;
					if (next != null) {
						next = next.next;
					}
				}
				if (b == null) {
					break;
				}
				int hash = indexOf(b.obj.get());
				if (elementData[hash] == null) {
					codeCount++;
				}
				b.next = elementData[hash];
				elementData[hash] = b;
			}
		}
	}

	ObjectHandleBucket put(Object obj, int handle) {
		if (codeCount > slots_available) {
			cleanup();
			if (codeCount > slots_available) {
				rehash();
			}
		}
		int index = indexOf(obj);
		ObjectHandleBucket first = elementData[index];
		if (first == null) {
			codeCount++;
		}
		elementData[index] = new ObjectHandleBucket(obj, handle, first);
		return elementData[index];
	}

	ObjectHandleBucket put(Object obj, int handle, boolean shared) {
		if (codeCount > slots_available) {
			cleanup();
			if (codeCount > slots_available) {
				rehash();
			}
		}
		int index = indexOf(obj);
		ObjectHandleBucket bucket = elementData[index];
		if (bucket == null) {
			codeCount++;
		}
		elementData[index] = new ObjectHandleBucket(obj, handle, bucket);
		// New buckets go at the head of the chain, so a later put of the same object shadows an
		// earlier one in lookups.
		elementData[index].unshared = !shared;
		return elementData[index];
	}

	synchronized void cleanup() {
		ObjectHandleBucket b, next;
		ObjectHandleBucket oldarray[] = elementData;
		codeCount = 0;
		for (int i = 0; i < oldarray.length; i++) {
			b = oldarray[i];
			// Only collected entries at the head of each chain are unlinked; collected entries
			// further down the chain stay in place.
			while (b != null && b.obj.get() == null) {
				b = b.next;
				elementData[i] = b;
			}
			if (b != null) {
				codeCount++;
				for (next = b.next; next != null; next = next.next) {
				}
			}
		}
	}

	void clear() {
		for (int i = 0; i < elementData.length; i++) {
			elementData[i] = null;
		}
		codeCount = 0;
		slots_available = (75 * elementData.length) / 100;
	}

	private int indexOf(Object obj) {
		// identityHashCode can be negative, so a negative remainder is shifted into range, e.g. -5
		// with length 101 gives 96.
		int index = System.identityHashCode(obj) % elementData.length;
		return index < 0 ? (index + elementData.length) : index;
	}
}
