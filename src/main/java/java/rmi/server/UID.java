/*
 * Builds identifiers from a per-host number, a millisecond time stamp and a 16-bit counter. The
 * no-arg constructor draws on static state shared under one lock. The time stamp advances only
 * when the counter wraps, so identifiers stay distinct within the host. write and read move the
 * three fields as int, long and short, in that order.
 */
package java.rmi.server;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public final class UID implements Serializable {
	public long time;
	private int unique;
	public short count;

	private static final long serialVersionUID = 1086053664494604050L;

	private static long time_stamp = System.currentTimeMillis();
	private static final Object lock = new Object();

	/**
	 * Read once from the clock at class load and cast to int; every UID this class builds with the
	 * no-arg constructor carries it.
	 */
	private static final int UNIQUE_NUM_IN_HOST = (int) System
			.currentTimeMillis();
	/**
	 * Starting at Short.MAX_VALUE, the first increment wraps to -32768, so a new stamp is first
	 * taken after 32768 identifiers, when the count reaches 0.
	 */
	private static short obj_count = Short.MAX_VALUE;

	public UID() {
		short tmp;

		synchronized (lock) {
			tmp = ++UID.obj_count;
			this.count = tmp;
			// counter wrapped around: wait for a fresh time stamp
			if (tmp == 0) {
				long now;

				// Sleeps in 1 ms steps until the clock passes the previous stamp, so no time and
				// count pair repeats; interrupts are ignored.
				while ((now = System.currentTimeMillis()) == time_stamp) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException x) {
					}
				}
				UID.time_stamp = now;
			}
			this.time = UID.time_stamp;
		}
		this.unique = UNIQUE_NUM_IN_HOST;
	}

	public UID(short num) {
		count = num;
		time = 0;
		unique = 0;
	}

	private UID(int unique, long time, short count) {
		this.count = count;
		this.time = time;
		this.unique = unique;
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (obj == null || !(obj instanceof UID))
			return false;

		UID tmp = (UID) obj;
		if (count == tmp.count && time == tmp.time && unique == tmp.unique)
			return true;

		return false;
	}

	public int hashCode() {
		return ((int) time) + (int) count;
	}

	public String toString() {
		String result = new StringBuffer().append(
				Integer.toString(unique, 16)).append(':').append(
				Long.toString(time, 16)).append(':').append(
				Integer.toString(count, 16)).toString();
		return result;
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(unique);
		out.writeLong(time);
		out.writeShort(count);
	}

	public static UID read(DataInput in) throws IOException {
		int unique = in.readInt();
		long time = in.readLong();
		short count = in.readShort();
		return new UID(unique, time, count);
	}
}
