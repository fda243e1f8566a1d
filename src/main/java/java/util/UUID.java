/*
 * Immutable 128-bit identifier stored as a high long and a low long. Three factories build one:
 * randomUUID from SecureRandom with fixed version and variant bits, nameUUIDFromBytes from an MD5
 * digest, and fromString from five hex groups. Each accessor masks and shifts one field out of the
 * two longs, and clockSequence, node and timestamp reject any version other than 1. Equality,
 * hashing and ordering use only the two longs.
 */
package java.util;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class UUID implements Serializable, Comparable<UUID> {
	/**
	 * The JVM initializes a nested holder class on its first use, so the SecureRandom is created
	 * only when randomUUID is first called.
	 */
	private static class SecureRandomHolder {
		private static SecureRandom m_prg = new SecureRandom();

		public static UUID createNextUUID() {
			// Takes two independent 64-bit draws. The masks below then overwrite 4 version bits
			// and 2 variant bits, which leaves 122 random bits.
			long msb = m_prg.nextLong();
			long lsb = m_prg.nextLong();
			msb &= 0xFFFFFFFFFFFF0FFFL; // Clear the version field: 0000 0000 0000 0000
			msb |= 0x0000000000004000L; // Set the version field to 4: 0000 0000 0000 0100
			lsb &= 0x3FFFFFFFFFFFFFFFL; // Clear the variant field: 0011 1111 1111 1111
			lsb |= BIT_63; // Set the variant field to 1, the IETF variant: 1000
			return new UUID(msb, lsb);
		}
	}

	private static final long serialVersionUID = -4856846361193249489L;
	private final long mostSigBits;
	private final long leastSigBits;

	/**
	 * VERSION_MASK selects bits 12-15 of mostSigBits, where version() reads the version;
	 * VERSION_1_BITS is the value 1 in that position.
	 */
	private static final long VERSION_MASK = 0x000000000000F000L;
	private static final long VERSION_1_BITS = 0x0000000000001000L;
	private static final long BITS_32_TO_47 = 0x0000FFFF00000000L;
	private static final long BITS_48_TO_61 = 0x0FFF000000000000L;
	private static final long BIT_MASK_16 = 0x000000000000FFFFL;
	private static final long BIT_63 = 0x8000000000000000L;
	private static final long BIT_62 = 0x4000000000000000L;
	private static final long BIT_61 = 0x2000000000000000L;
	private static final long BIT_MASK_14 = 0x0000000000003FFFL;

	private static final long BIT_MASK_48 = 0x0000FFFFFFFFFFFFL;
	private static final long BIT_MASK_8 = 0x00000000000000FFL;
	private static final long BIT_MASK_32 = 0x00000000FFFFFFFFL;
	private static final long BIT_MASK_4 = 0x000000000000000FL;

	public UUID(long mostSigBits, long leastSigBits) {
		this.leastSigBits = leastSigBits;

		this.mostSigBits = mostSigBits;
	}

	public int clockSequence() {
		if ((this.mostSigBits & VERSION_MASK) != VERSION_1_BITS) {
			throw new UnsupportedOperationException("Not a time-based UUID");
		}

		// The clock sequence is the 14 bits at positions 48-61 of leastSigBits. Example:
		// 0x8123000000000000 masks to 0x0123000000000000, which shifts down to 0x123, or 291.
		return (int) ((this.leastSigBits & 0x3FFF000000000000L) >> 48);
	}

	/**
	 * Both halves are compared as signed longs, so a mostSigBits with bit 63 set is negative and
	 * sorts before 0x0000000000000001.
	 */
	public int compareTo(UUID val) {
		int result = 0;

		if (this.mostSigBits < val.mostSigBits) {
			result = -1;
		} else if (this.mostSigBits > val.mostSigBits) {
			result = 1;
		} else if (this.leastSigBits < val.leastSigBits) {
			result = -1;
		} else if (this.leastSigBits > val.leastSigBits) {
			result = 1;
		}
		return result;
	}

	public boolean equals(Object obj) {
		if (obj != null && obj instanceof UUID) {
			UUID that = (UUID) obj;

			if (this.leastSigBits == that.leastSigBits
					&& this.mostSigBits == that.mostSigBits) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Each long is folded by XORing its high 32 bits into the low 32 bits before it is cut to an
	 * int. The two folds are then combined as 17*37 + fold(high), and that result times 37 +
	 * fold(low).
	 */
	public int hashCode() {
		int result = 17;
		result *= 37;
		result += (int) (this.mostSigBits ^ this.mostSigBits >>> 32);
		result *= 37;
		result += (int) (this.leastSigBits ^ this.leastSigBits >>> 32);
		return result;
	}

	public long getLeastSignificantBits() {
		return this.leastSigBits;
	}

	public long getMostSignificantBits() {
		return this.mostSigBits;
	}

	public long node() {
		if ((this.mostSigBits & VERSION_MASK) != VERSION_1_BITS) {
			throw new UnsupportedOperationException("Not a time-based UUID");
		}

		// The node is the low 48 bits of leastSigBits.
		return this.leastSigBits & BIT_MASK_48;
	}

	public long timestamp() {
		if ((this.mostSigBits & VERSION_MASK) != VERSION_1_BITS) {
			throw new UnsupportedOperationException("Not a time-based UUID");
		}

		// Builds a 60-bit time value. Bits 32-63 of mostSigBits move to bits 0-31, and the mask
		// removes the sign extension from the arithmetic shift. Bits 16-31 move to bits 32-47.
		// Bits 0-15 shift to 48-63, and BITS_48_TO_61 keeps only 48-59, which drops the version
		// nibble.
		long result = (this.mostSigBits & 0xFFFFFFFF00000000L) >> 32
				& BIT_MASK_32 | (this.mostSigBits & 0x00000000FFFF0000L) << 16
				& BITS_32_TO_47 | (this.mostSigBits & BIT_MASK_16) << 48
				& BITS_48_TO_61;

		return result;
	}

	/**
	 * Writes the groups as 8-4-4-4-12 lowercase hex digits, each left-padded with zeros. The masks
	 * remove the sign extension left by >>. Example: mostSigBits 1 gives "00000000-0000-0001" for
	 * the first three groups.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		String s = Long.toHexString(this.mostSigBits >> 32 & BIT_MASK_32);

		for (int i = 0; i < 8 - s.length(); ++i) {
			sb.append('0');
		}
		sb.append(s).append('-');

		s = Long.toHexString(this.mostSigBits >> 16 & BIT_MASK_16);

		for (int i = 0; i < 4 - s.length(); ++i) {
			sb.append('0');
		}
		sb.append(s).append('-');

		s = Long.toHexString(this.mostSigBits & BIT_MASK_16);

		for (int i = 0; i < 4 - s.length(); ++i) {
			sb.append('0');
		}
		sb.append(s).append('-');

		s = Long.toHexString(this.leastSigBits >> 48 & BIT_MASK_16);

		for (int i = 0; i < 4 - s.length(); ++i) {
			sb.append('0');
		}
		sb.append(s).append('-');

		s = Long.toHexString(this.leastSigBits & BIT_MASK_48);
		for (int i = 0; i < 12 - s.length(); ++i) {
			sb.append('0');
		}
		sb.append(s);

		return sb.toString();
	}

	/**
	 * Reads the top bits of leastSigBits: 0xx gives 0, 10x gives 2, 110 gives 6 and 111 gives 7.
	 */
	public int variant() {
		if ((this.leastSigBits & BIT_63) == 0L)
			return 0;
		if ((this.leastSigBits & BIT_62) == 0L) {
			return 2;
		}
		if ((this.leastSigBits & BIT_61) == 0L) {
			return 6;
		}

		return 7;
	}

	public int version() {
		// The version is bits 12-15 of mostSigBits; randomUUID results always give 4.
		return (int) (this.mostSigBits >> 12 & BIT_MASK_4);
	}

	/**
	 * Needs exactly five '-'-separated groups, which are shifted into place and ORed together.
	 * Long.parseLong throws NumberFormatException for a group that is not hex.
	 */
	public static UUID fromString(String name) {
		String[] components = name.split("-");

		if (components.length != 5) {
			throw new IllegalArgumentException("Invalid UUID string: " + name);
		}

		long mostSigBits = Long.parseLong(components[0], 16) << 32
				| Long.parseLong(components[1], 16) << 16
				| Long.parseLong(components[2], 16);

		long leastSigBits = Long.parseLong(components[3], 16) << 48
				| Long.parseLong(components[4], 16);

		return new UUID(mostSigBits, leastSigBits);
	}

	/**
	 * Hashes only the given bytes, with no namespace prefix.
	 */
	public static UUID nameUUIDFromBytes(byte[] name) {
		return nameUUIDFromBytes(name, null);
	}

	public static UUID randomUUID() {
		return SecureRandomHolder.createNextUUID();
	}

	/**
	 * Runs MD5 over the optional namespace, as 16 big-endian bytes, and then the name. The first 8
	 * digest bytes become the high long and the last 8 the low long, after which some bits are
	 * forced by fixed masks.
	 */
	private static UUID nameUUIDFromBytes(byte[] name, UUID namespace) {
		MessageDigest md;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae) {
			// Wraps the lookup failure as an InternalError and keeps it as the cause.
			InternalError ie = new InternalError();
			ie.initCause(nsae);
			throw ie;
		}

		if (namespace != null) {
			long msb = namespace.getMostSignificantBits();
			long lsb = namespace.getLeastSignificantBits();

			byte[] namespaceMsg = new byte[16];

			// Fills each half from its least significant byte down to the lowest index. The (byte)
			// cast keeps the low 8 bits before each 8-bit shift.
			for (int i = 7; i >= 0; --i) {
				namespaceMsg[i] = (byte) (int) msb;
				msb >>= 8;
				namespaceMsg[(i + 8)] = (byte) (int) lsb;
				lsb >>= 8;
			}
			md.update(namespaceMsg);
		}

		md.update(name);

		byte[] msg = md.digest();

		long msb = 0L;
		long lsb = 0L;

		for (int i = 0; i < 8; ++i) {
			// & 0xFF stops sign extension: without it, byte 0x80 (-128) would set every higher bit
			// of the accumulator.
			msb = msb << 8 | msg[i] & 0xFF;
			lsb = lsb << 8 | msg[(8 + i)] & 0xFF;
		}

		msb &= -61441L;
		msb |= 12288L;

		lsb &= 4611686018427387903L;
		lsb |= BIT_63;

		return new UUID(msb, lsb);
	}
}
