/*
 * Describes one serializable field: its name, a one-byte JVM type code such as 'I', 'J', 'L' or
 * '[', a type string for reference types, and offsets. The public constructors derive the code
 * from a Class through makeTypeString. The Field constructor copies name, offset and descriptor
 * from runtime field data through _set. compareTo orders primitive fields before reference fields,
 * then orders by name.
 */
package java.io;

import COM.velvivia.PercClassLoader.Field;
import COM.velvivia.PercClassLoader.PercClass;

public class ObjectStreamField implements Comparable<Object> {
	public ObjectStreamField(java.lang.String name, Class<?> type) {
		this(name, type, false);
	}

	public ObjectStreamField(java.lang.String name, Class<?> type, boolean unshared) {
		type_class = type;
		PercClass ptype = PercClass.getPercClass(type);
		this.name = name;
		makeTypeString(ptype);
		shared = !unshared;
	}

	ObjectStreamField(java.lang.String name, byte code, String tstring) {
		this.name = name;
		this.type = code;
		typeName = tstring;
	}

	ObjectStreamField(Field pfield) {
		_set(pfield);
	}

	public int compareTo(Object o) {
		ObjectStreamField f = (ObjectStreamField) o;
		// Example: an int field z sorts before an Object field a, because being primitive outranks
		// the name.
		if (f.isPrimitive() == isPrimitive()) {
			int x = name.compareTo(f.name);
			if (x == 0) {
				return 0;
			}
			if (x < 0)
				return -1;
			else
				return 1;
		}
		if (isPrimitive())
			return -1;
		return 1;
	}

	public String getName() {
		return name;
	}

	public int getOffset() {
		return offset2;
	}

	public Class<?> getType() {
		return type_class;
	}

	public char getTypeCode() {
		return (char) type;
	}

	public String getTypeString() {
		return typeName;
	}

	public boolean isPrimitive() {
		if (type == (byte) 'L' || type == (byte) '[') {
			return false;
		} else
			return true;
	}

	public boolean isUnshared() {
		return !shared;
	}

	public String toString() {
		if (type == (byte) 'L' || type == (byte) '[') {
			return typeName + " " + name;
		}
		return (char) type + " " + name;
	}

	protected void setOffset(int off) {
		offset2 = off;
	}

	// internal methods
	void _set(Field pfield) {
		try {
			Class exactType = pfield.perc_class.jl_class.getDeclaredField(pfield.getName()).getType();
			// If type_class already holds a different class than the declared field, a primitive
			// mismatch sets offset to -1 and a reference mismatch sets invalid, leaving the other
			// members unchanged; a missing declared field also changes nothing.
			if (type_class != null && type_class != exactType) {
				// field changed type
				if (type_class.isPrimitive())
					offset = -1;
				else
					invalid = true;
				return;
			}
			offset = pfield.getOffset();
			type_class = exactType;
			name = pfield.getName();
			typeName = pfield.getDescriptor();
			type = (byte) typeName.charAt(0); // first descriptor character is the type code
		}catch (NoSuchFieldException ignore) {}
	}

	/**
	 * Byte width of a primitive value by its type code; 'L', '[' and any other code give 0.
	 */
	int _getSize() {
		switch ((char) type) {
		case 'I':
		case 'F':
			return 4;
		case 'J':
		case 'D':
			return 8;
		case 'Z':
		case 'B':
			return 1;
		case 'C':
		case 'S':
			return 2;
		}
		return 0;
	}

	private void makeTypeString(PercClass ptype) {
		if (ptype.isPrimitive()) {
			switch (ptype.name.charAt(0)) {
			case 'b':
				// Primitive names starting with 'b' are told apart by their second letter: 'y'
				// gives 'B', anything else gives 'Z'.
				if (ptype.name.charAt(1) == 'y') {
					type = (byte) 'B';
				} else {
					type = (byte) 'Z';
				}
				break;
			case 'c':
				type = (byte) 'C';
				break;
			case 'd':
				type = (byte) 'D';
				break;
			case 'f':
				type = (byte) 'F';
				break;
			case 'i':
				type = (byte) 'I';
				break;
			// 'l' maps to 'J', the descriptor code for long, because 'L' marks object types.
			case 'l':
				type = (byte) 'J';
				break;
			case 's':
				type = (byte) 'S';
				break;
			}
		} else if (ptype.isArray()) {
			typeName = ptype.name;
			type = (byte) '[';
		} else {
			// object type
			typeName = 'L' + ptype.name + ';';
			type = (byte) 'L';
		}
	}

	java.lang.String name;

	java.lang.String typeName;

	Class type_class;

	/**
	 * offset is filled by _set from runtime field data, while offset2 is set only through
	 * setOffset and is what getOffset returns.
	 */
	int offset;

	int offset2;

	byte type;

	boolean invalid;
	
	boolean shared = true;
}
