package java.io;

import COM.velvivia.PercClassLoader.PercClass;
import COM.velvivia.security.SHAOutputStream;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

/**
 * A descriptor holding meta information used to read or write objects.  Will
 * only hold information for Serializable and Externalizable objects.  Is also
 * used to talk with the VM about the serialVersionUID, which can impact
 * stream compatibility.
 */
public class ObjectStreamClass implements Serializable {
    private long suid;

    private String name;

    private ObjectStreamField[] seriableFields;

    private ObjectStreamClass superclass;
    
    private Class cls;

    private byte flags;

    private boolean has_read_method;
    private boolean has_read_method2;

	
    /**
     * Stores the arrays and superclass as given. cls stays null until setClass or forClass fills
     * it.
     */
    ObjectStreamClass(String name, long suid, ObjectStreamField[] seriableFields,
                              byte flags, ObjectStreamClass superclass) {
        this.name = name;
        this.suid = suid;
        this.seriableFields = seriableFields;
        this.flags = flags;
        this.superclass = superclass;
    }

    /**
     * Return a copy of the ObjectStreamFields that describe the serializable
     * elements of this ObjectStreamClass.
     * 
     * @return a copy of ObjectStreamFields that describe the serializable
     *         elements.
     */
    public ObjectStreamField[] getFields() {
        // The array order is primitives sorted by name, then references sorted by name. The clone
        // stops callers from reordering or replacing entries in the shared array.
        return seriableFields.clone();
    }

    /**
     * Answer the ObjectStreamField indicated by the name parameter.
     * null is answered if no field is named by name.
     * 
     * @param fieldName
     *            the name of the ObjectStreamField to return.
     * @return ObjectStreamField the requested ObjectStreamField or null.
     */
    public ObjectStreamField getField(String fieldName) {
        // A linear scan that returns the first match. A null fieldName matches nothing and yields
        // null.
        ObjectStreamField[] seriableFields = this.seriableFields;
        for (int i = 0; i < seriableFields.length; i++) {
            if (seriableFields[i].name.equals(fieldName)) {
                return seriableFields[i];
            }
        }
        return null;
    }

    /**
     * Return the name of the class that this instance represents.
     * 
     * @return the name associated with this class.
     */
    public String getName() {
        return name;
    }

    /**
     * Return the serialVersionUID defined by the class this ObjectStreamClass
     * represents.
     * 
     * @return class' serialVersionUID defined
     */
    public long getSerialVersionUID() {
        return suid;
    }

    /**
     * lookup never sets bit 8, so this is true only for descriptors whose flags came through the
     * constructor with that bit set.
     */
    boolean usingBlockMode() {
        if ((flags & 8) == 8) return true; // block data flag
        else return false;
    }

    /**
     * Return the Class represented by this ObjectStreamClass. null is answered
     * if no class is associated with this ObjectStreamClass.
     * 
     * @return a Class represented by this ObjectStreamClass or null.
     */
    public Class<?> forClass() {
    	// A successful resolution is cached in cls. A failed one is not, so Class.forName is tried
    	// again on the next call.
    	if(this.cls != null) 
    		return this.cls;
    	
    	if(name != null) {
    		int nameLength = name.length (); //for speed, putting these into a switch statement, depending on name length.
    		// Class.forName does not resolve primitive names, so they are matched by hand here,
    		// grouped by name length.
    		if(nameLength >= 3 && nameLength < 8) {
        		switch(nameLength) {
        		case 3: //int
        			if(name.equals("int"))
        				return cls = int.class;
        			break;
        		case 4: //char, byte, long, void
        			if(name.equals("char"))
        				return cls = char.class;
        			if(name.equals("byte"))
        				return cls = byte.class;
        			if(name.equals("long"))
        				return cls = long.class;
        			if(name.equals("void"))
        				return cls = void.class;
        			break;
        		case 5: //short, float
        			if(name.equals("short"))
        				return cls = short.class;
        			if(name.equals("float"))
        				return cls = float.class;
        			break;
        		case 6: //double
        			if(name.equals("double"))
        				return cls = double.class;
        			break;
        		case 7: //boolean
        			if(name.equals("boolean"))
        				return cls = boolean.class;
        			break;
        		}
        	}
    	}
    	
		try {
			return cls = Class.forName(name);
		} catch (ClassNotFoundException e) {
		}
        return null;
    }

    /**
     * Return a string containing the static final declaration of
     * serialVersionUID as it would be defined in source.
     * 
     * @return a descriptiong of serialVersionUID.
     */
    public String toString() {
        return name + ": static final long serialVersionUID = " + //$NON-NLS-1$
                Long.toString(suid) + "L;"; //$NON-NLS-1$
    }

    /**
     * Return the ObjectStreamClass that describes c. null is answered
     * if c is not marked as either Serializable or Externalizable.
     * 
     * @param c
     *            The class to get the description of.
     * @return the ObjectStreamClass describing c.
     */
    public static ObjectStreamClass lookup(Class<?> c) {
    	ObjectStreamClass osc = null;
    	PercClass percClass = PercClass.getPercClass (c); //need access to this to absorb the cost of checking for existence of a class for caching its serialization stuff internally.
    	Object[] serialization_opt = percClass.serialization_opt;
    	if(serialization_opt == null) {
    		serialization_opt = percClass.serialization_opt = new Object[7];     // this should be written to only once per class - any possible race condition is inconsequential (at worse we write the same or next object on top of generate a new copy of objects).
    	}
    	else {
    		osc = (ObjectStreamClass) serialization_opt[0];
    	}

    	
    	// Only classified classes reach slot 0. A class that is neither enum, array,
    	// Externalizable nor Serializable is classified again on every call and keeps returning
    	// null.
    	if(osc == null) {
    		byte flags = 0;    	
    		ObjectStreamField[] fields = NO_FIELDS;
    		boolean has_readobj = false;
    		boolean has_readobj2 = false;
    		/*
    	     * Classify the class. If it is neither an enum, an array,
    	     * Externalizable nor Serializable then null is returned.
    	     */
    		if(c.isEnum() || c == Enum.class) {
    			// Enum.class itself is caught by the second test, because isEnum() is false for
    			// it.
    			flags = 18; // enum | serializable
    		}
    		else if(c.isArray()) {
    			flags = 2; // serializable
    			fields = NO_FIELDS; //no data for array, class
    		}
    		else if (externalizableClass.isAssignableFrom(c)) {
    			flags = 4; // externalizable
    		} else if (serializableClass.isAssignableFrom(c)) {
    			flags = 2; // serializable
    			fields = getSerializableFields (c);
    			if(getWriteObject(c) != null) flags |= 1; // has writeObject
    			if(getReadObject(c) != null ) has_readobj = true;
    			if(getReadObjectNoData (c) != null) has_readobj2 = true;
    		}
    		if(flags != 0) { //at least found something to cache serialization stuff on
    			Class superclass = c.getSuperclass(); //clazz.getSuperclass() is really native below ...
    			ObjectStreamClass superOsc;
    			if (superclass != null) {
    				// The superclass descriptor is built and cached first. It is null when the
    				// superclass is not serializable, which ends the chain. For arrays the
    				// superclass is Object, so it is null too.
    				superOsc = lookup(superclass);
    			} else {
    				superOsc = null;
    			}
    			// Two threads can both reach this point for one class. Each builds an equivalent
    			// descriptor, and the last write to slot 0 stays.
    			osc = new ObjectStreamClass(c.getName(), 
    					getSUID(c, c.getInterfaces()),
    					fields, flags, superOsc);
    			
    			osc.setClass(c);
    			// readObject and readObjectNoData are recorded in these booleans, not in flags.
    			// lookup only sets flag bits 1, 2, 4 and 16.
    			osc.has_read_method = has_readobj;
    			osc.has_read_method2 = has_readobj2;
    			serialization_opt[0] = osc; //cache it
    		}
    	}
        return osc;
    }
    
    // Package-private accessors for the cached serialization data
    
    Method getWriteObject (){
    	return getWriteObject (this.forClass ());
    }
    
    Method getReadObject (){
    	return getReadObject (this.forClass ());
    }
    
    Method getReadObjectNoData (){
    	return getReadObjectNoData (this.forClass ());
    }
    
    Method getReadResolve () {
    	return getReadResolve (this.forClass ());
    }
    
    byte getFlags (){
    	return this.flags;
    }
    
    /**
     * lookup sets bit 4 only for Externalizable classes that are neither enums nor arrays.
     */
    boolean isExternalizable () {
    	if((flags & 4) == 4)
    		return true;
    	else 
    		return false;
    }
    
    /**
     * Bit 1 is set only for plain Serializable classes that pass getWriteObject's checks.
     */
    boolean hasWriteObject () {
    	if((flags & 1) == 1)
    		return true;
    	else 
    		return false;
    }
    
    boolean hasReadObject () {
    	return this.has_read_method;
    }
    
    boolean hasReadObjectNoData () {
    	return this.has_read_method2;
    }
    
    /**
     * Returns the internal array, not a copy as getFields does, so callers must not modify it.
     */
    ObjectStreamField[] getSerializableFields () {
    	return this.seriableFields;
    }
    
    ObjectStreamClass getSuperclass (){
    	return this.superclass;
    }
    
    void setSuperclass (ObjectStreamClass os) {
    	this.superclass = os;
    }
    
    void setClass (Class cls) {
    	this.cls = cls;
    }

    /**
     * Defined serialization constants
     */
    
    private static final Class externalizableClass = Externalizable.class;
    private static final Class serializableClass = Serializable.class;
    private static final Class objectClass = Object.class;
    /**
     * Stored in a cache slot once a lookup has found no method. A null slot therefore always means
     * "not looked up yet", and a class without the method is not searched again by reflection.
     */
    private static final Object DUMMY = new Object ();
    
    /*
    Object[0] = ObjectStreamClass
    Object[1] = write method
    Object[2] = read method
    Object[3] = unused
    Object[4] = read resolve method
    Object[5] = write replace method
    Object[6] = readObjectNoData
    */

	private static final long serialVersionUID = -6120832682080437368L;

    /**
     * A ObjectStreamField array with no elements
     */
    public static final ObjectStreamField[] NO_FIELDS = new ObjectStreamField[0];
    
    /**
     * Accepts only a private, non-static writeObject returning void with exactly one
     * ObjectOutputStream parameter, declared on c itself; inherited ones are ignored. Enums always
     * get null, and nothing is cached for them.
     */
    private static Method getWriteObject (Class c) {
    	Object[] serialization_opt;
    	if(c.isEnum()) return null;
    	Method mResult = null;
    	PercClass percClass = PercClass.getPercClass (c); //need access to this to absorb the cost of checking for existence of a class for caching its serialization stuff internally.
    	serialization_opt = percClass.serialization_opt;
    	if(serialization_opt == null) {
    		serialization_opt = percClass.serialization_opt = new Object[7]; // this should be written to only once per class - any possible race condition is inconsequential (at worse we write the same or next object on top of generate a new copy of objects).
    	}
    	else if(serialization_opt[1]!= null) {
    		if(serialization_opt[1] != DUMMY) return (Method) serialization_opt[1]; //use previously cached results
    		return null; 
    	}
    		
    	try {
    		mResult = c.getDeclaredMethod("writeObject", new Class[] { ObjectOutputStream.class }); //$NON-NLS-1$
        	if((mResult.getModifiers() & Modifier.PRIVATE) != 0 &&
                    (mResult.getModifiers() & Modifier.STATIC) == 0 &&
                    mResult.getReturnType() == void.class) {
        		;//we have an ok writeObject
        	}else {
        		mResult = null;
        	}
    	} catch (NoSuchMethodException e) {
    		mResult =  null;
    	}
    	if(mResult != null)
    		serialization_opt[1] = mResult;
    	else serialization_opt[1] = DUMMY; //no method
    	return mResult;
    }
    
    /**
     * Same rules as getWriteObject, with one ObjectInputStream parameter.
     */
    private static Method getReadObject (Class c) {
    	Object[] serialization_opt;
    	if(c.isEnum()) return null;
    	Method mResult = null;
    	PercClass percClass = PercClass.getPercClass (c); //need access to this to absorb the cost of checking for existence of a class for caching its serialization stuff internally.
    	serialization_opt = percClass.serialization_opt;
    	if(serialization_opt == null) {
    		serialization_opt = percClass.serialization_opt = new Object[7]; // this should be written to only once per class - any possible race condition is inconsequential (at worse we write the same or next object on top of generate a new copy of objects).
    	}
    	else if(serialization_opt[2]!= null) {
    		if(serialization_opt[2] != DUMMY) return (Method) serialization_opt[2];   //use previously cached results
    		else return null;
    	}
    		
    	try {
    		mResult = c.getDeclaredMethod("readObject", new Class[] {ObjectInputStream.class}); //$NON-NLS-1$
        	if((mResult.getModifiers() & Modifier.PRIVATE) != 0 &&
                    (mResult.getModifiers() & Modifier.STATIC) == 0 &&
                    mResult.getReturnType() == void.class) {
        		;//we have an ok readObject
        	}else {
        		mResult = null;
        	}
    	} catch (NoSuchMethodException e) {
    		mResult =  null;
    	}
    	if(mResult != null) {
    		serialization_opt[2] = mResult;
    		}
    	else serialization_opt[2] = DUMMY; //no method
    	
    	return mResult;
    }

    /**
     * Same rules as getWriteObject, with no parameters.
     */
    private static Method getReadObjectNoData (Class c) {
    	Object[] serialization_opt;
    	if(c.isEnum()) return null;
    	Method mResult = null;
    	PercClass percClass = PercClass.getPercClass (c); //need access to this to absorb the cost of checking for existence of a class for caching its serialization stuff internally.
    	serialization_opt = percClass.serialization_opt;
    	if(serialization_opt == null) {
    		serialization_opt = percClass.serialization_opt = new Object[7]; // this should be written to only once per class - any possible race condition is inconsequential (at worse we write the same or next object on top of generate a new copy of objects).
    	}
    	else if(serialization_opt[6]!= null) {
    		if(serialization_opt[6] != DUMMY) return (Method) serialization_opt[6]; //use previously cached results
    		else return null; 
    	}
    		
		try {
			mResult = c.getDeclaredMethod("readObjectNoData"); //$NON-NLS-1$
        	if((mResult.getModifiers() & Modifier.PRIVATE) != 0 &&
                    (mResult.getModifiers() & Modifier.STATIC) == 0 &&
                    mResult.getReturnType() == void.class) {
        		;//we have an ok readObjectNoData
        	}else {
        		mResult = null;
        	}
    	} catch (NoSuchMethodException e) {
    		mResult =  null;
    	}
    	if(mResult != null)
    		serialization_opt[6] = mResult;
    	else serialization_opt[6] = DUMMY; //no method
		return mResult;
	}
    
    /**
     * A readResolve declared on clazz itself only has to be non-static and return exactly Object,
     * whatever its access. If clazz declares one that fails this test, superclasses are not
     * searched. Otherwise the nearest superclass declaration that is non-static, non-private and
     * returns Object is used, if it is public, protected or in clazz's package.
     */
    private static Method getReadResolve (Class clazz) {
    	Object[] serialization_opt;
    	if(clazz.isEnum()) return null;
    	Method mResult = null;
    	PercClass percClass = PercClass.getPercClass (clazz); //need access to this to absorb the cost of checking for existence of a class for caching its serialization stuff internally.
    	serialization_opt = percClass.serialization_opt;
    	if(serialization_opt == null) {
    		serialization_opt = percClass.serialization_opt = new Object[7]; // this should be written to only once per class - any possible race condition is inconsequential (at worse we write the same or next object on top of generate a new copy of objects).
    	}
    	else if(serialization_opt[4]!= null) {
    		if(serialization_opt[4] != DUMMY) return (Method) serialization_opt[4]; //use previously cached results
    		else return null; 
    	}
    	Class c;
    	try {
    		c = clazz;
    		mResult = clazz.getDeclaredMethod("readResolve"); //$NON-NLS-1$
    		if ((mResult.getModifiers() & Modifier.STATIC) != 0) {
    			mResult = null;
    		} else if(mResult.getReturnType() != objectClass) {
    			mResult = null;
    		}
    		
    	} catch (NoSuchMethodException e2) {
    		// Keeps the starting class for the package test, because clazz is moved up the
    		// hierarchy.
    		Class foundInClass = clazz;
            do {
                clazz = clazz.getSuperclass();
                if (clazz != null) {
                    c = clazz;
                    try {
                    	mResult = c.getDeclaredMethod("readResolve"); //$NON-NLS-1$
                    	/* Package-private methods are only inherited within the same package */
                        if ((mResult.getModifiers() & (Modifier.STATIC | Modifier.PRIVATE)) != 0) {
                        	mResult = null;
                        } else if((mResult.getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED)) != 0 || PercClass.samePackage (c, foundInClass)) {
                            if(mResult.getReturnType() != objectClass) mResult = null;
                        } else {
                        	mResult = null;
                        }
                    } catch (NoSuchMethodException e1) {
                    	mResult = null;
                    }
                }
            } while (clazz != null && mResult == null);
            
    	}
    	// Cached in the starting class's slot, since percClass was taken before clazz moved.
    	if(mResult != null)
    		serialization_opt[4] = mResult;
    	else serialization_opt[4] = DUMMY; //no method
    	
    	return mResult;
    }
    
    /**
     * Same resolution rules as getReadResolve. Classes that are not Serializable get null without
     * anything being cached.
     */
    static Method getWriteReplace (Class clazz) {
    	Object[] serialization_opt;
    	if(clazz.isEnum()) return null;
    	if(Serializable.class.isAssignableFrom(clazz) == false) return null; //only makes sense if this object is serializable 	
    	Method mResult = null;
    	PercClass percClass = PercClass.getPercClass (clazz); //need access to this to absorb the cost of checking for existence of a class for caching its serialization stuff internally.
    	serialization_opt = percClass.serialization_opt;
    	if(serialization_opt == null) {
    		serialization_opt = percClass.serialization_opt = new Object[7]; // this should be written to only once per class - any possible race condition is inconsequential (at worse we write the same or next object on top of generate a new copy of objects).
    	}
    	else if(serialization_opt[5]!= null) {
    		if(serialization_opt[5] != DUMMY) return (Method) serialization_opt[5]; //use previously cached results
    		else return null; 
    	}
    	Class c;
    	try {
    		c = clazz;
    		mResult = clazz.getDeclaredMethod("writeReplace"); //$NON-NLS-1$
    		if ((mResult.getModifiers() & Modifier.STATIC) != 0) {
    			mResult = null;
    		} else if(mResult.getReturnType() != objectClass) {
    			mResult = null;
    		}
    		
    	} catch (NoSuchMethodException e2) {
    		Class foundInClass = clazz;
            do {
                clazz = clazz.getSuperclass();
                if (clazz != null) {
                    c = clazz;
                    try {
                    	mResult = c.getDeclaredMethod("writeReplace"); //$NON-NLS-1$
                    	/* Package-private methods are only inherited within the same package */
                        if ((mResult.getModifiers() & (Modifier.STATIC | Modifier.PRIVATE)) != 0) {
                        	mResult = null;
                        } else if((mResult.getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED)) != 0 || PercClass.samePackage (c, foundInClass)) {
                            if(mResult.getReturnType() != objectClass) mResult = null;
                        } else {
                        	mResult = null;
                        }
                    } catch (NoSuchMethodException e1) {
                    	mResult = null;
                    }
                }
            } while (clazz != null && mResult == null);
            
    	}
    	if(mResult != null)
    		serialization_opt[5] = mResult;
    	else serialization_opt[5] = DUMMY; //no method
    	return mResult;
    }

    /**
     * Result layout: primitives sorted by name, then references sorted by name. Primitive offsets
     * are running sums of _getSize(), and reference offsets count 0, 1, 2 on their own. String,
     * Class and ObjectStreamClass always get no fields.
     */
    private static final ObjectStreamField[] getSerializableFields(Class clazz) {
    	
		 /* return NO_FIELDS for String, Class and ObjectStreamClass */
        if (clazz == String.class || clazz == Class.class || clazz == ObjectStreamClass.class) {
            return NO_FIELDS;
        }
    	PercClass percClass = PercClass.getPercClass (clazz); //need access to this to absorb the cost of checking for existence of a class for caching its serialization stuff internally.
    	ObjectStreamField[] serializableFields;
    	ObjectStreamField[] mResult = null;
    	try {
    		Field persistentField = clazz.getDeclaredField("serialPersistentFields");
    		int modif = persistentField.getModifiers();
    		// serialPersistentFields is used only if it is private, static, final and of type
    		// ObjectStreamField[]. If any test fails, the declared instance fields are used as if
    		// it were absent.
    		if(Modifier.isPrivate(modif) && Modifier.isStatic(modif)&& Modifier.isFinal(modif) && (persistentField.getType () == ObjectStreamField[].class)) {
    			mResult = (ObjectStreamField[]) getObject(persistentField);
    		}
    	} catch (NoSuchFieldException e1) {
    		mResult = null;
    	}
    	if(mResult != null) {
    		serializableFields = mResult;
    		int count = serializableFields.length;
    		
    		int primitiveCount = 0;
    		int classCount = 0;
    		
    		ObjectStreamField[] primitiveFields = new ObjectStreamField[count];
    		ObjectStreamField[] classFields = new ObjectStreamField[count];
            
    		// Null entries are skipped. Each kept entry is copied, so the later _set and setOffset
    		// calls work on new objects.
    		for(int i=0; i<count; i++) {
    			if(serializableFields[i] == null)
    				continue;
    			char type = serializableFields[i].getTypeCode();
    			
    			ObjectStreamField field = new ObjectStreamField(serializableFields[i].name, serializableFields[i].type_class);
    			// 'L' and '[' mark object and array references; every other type code counts as
    			// primitive.
    			if(type == 'L' || type =='[') {
					classFields[classCount] = field;
					classCount++;
    			}
    			else {
					primitiveFields[primitiveCount] = field;
					primitiveCount++;
    			}
    		}
    		// If every declared entry was null, the shared NO_FIELDS is returned.
    		if((classCount + primitiveCount) == 0) return NO_FIELDS;
    		int baseOffset = 0;
    		int index = 0;
    		/* we have some persistent fields */
            ObjectStreamField[] result = new ObjectStreamField[classCount + primitiveCount];

            heapsort (primitiveFields, primitiveCount);
            
			for(int i=0; i< primitiveCount; i++) {
				COM.velvivia.PercClassLoader.Field fx = percClass.getField(primitiveFields[i].getName());
				result[index++] = primitiveFields[i];
				if(fx != null) 
					primitiveFields[i]._set(fx);
				else result[index -1].offset = -1;
				result[index -1].setOffset (baseOffset);
				// Offsets add up in name order, e.g. sizes 4, 8 and 2 give offsets 0, 4 and 12.
				baseOffset+= result[index -1]._getSize();
			}
			baseOffset = 0;
			heapsort (classFields, classCount);
			for(int i=0; i< classCount; i++) {
				COM.velvivia.PercClassLoader.Field fx = percClass.getField(classFields[i].getName());
				result[index++] = classFields[i];
				if(fx != null) 
					result[index -1]._set (fx);
				else result[index -1].invalid = true;
				result[index -1].setOffset (baseOffset++);
			}
			System.arraycopy(result, 0, serializableFields, 0, result.length);
			mResult = result;
    		
    	} else {
    		COM.velvivia.PercClassLoader.Field serializableFields2[] = new COM.velvivia.PercClassLoader.Field[percClass.fields.length]; //primitive fields
    		COM.velvivia.PercClassLoader.Field bitmap[] = new COM.velvivia.PercClassLoader.Field[percClass.fields.length]; //pointer fields
    		
    		int count = percClass.fields.length;
    		int primitiveCount = 0;
    		int classCount= 0;
    		for (int i = 0; i < count; i++) {
    			// In this path static and transient fields are never serialized. getIsPtr decides
    			// which group a field joins.
    			if(Modifier.isStatic(percClass.fields[i].access_flags) || Modifier.isTransient(percClass.fields[i].access_flags)) continue;
    			if(percClass.fields[i].getIsPtr ()) {
    				bitmap[classCount] = percClass.fields[i];
    				classCount++;
    			}
    			else
    			{
    				serializableFields2[primitiveCount] = percClass.fields[i];
    				primitiveCount++;
    			}
    		}
    		// A class with only static or transient fields gets the shared NO_FIELDS.
    		if((classCount + primitiveCount) == 0) return NO_FIELDS;
    		ObjectStreamField[] result2 = new ObjectStreamField[classCount + primitiveCount];
    		int baseOffset = 0;
    		heapsort (serializableFields2, primitiveCount);
    		for(int i=0; i<primitiveCount; i++) {
    			ObjectStreamField field = new ObjectStreamField(serializableFields2[i]);
    			field.setOffset(baseOffset);
    			baseOffset+= field._getSize();
    			result2[i] = field;
    		}
    		baseOffset=0;
    		heapsort (bitmap, classCount);
    		for(int i=0; i<classCount; i++) {
    			ObjectStreamField field = new ObjectStreamField(bitmap[i]);
    			field.setOffset(baseOffset++);
    			result2[i + primitiveCount] = field;
    		}
    		mResult = result2;
    	}
    	return mResult;

    	
    }
    
    /**
     * Only a serialVersionUID declared on clazz itself counts; one inherited from a superclass is
     * ignored. It must be static, final and long, with any access. Otherwise the value is computed
     * from the class shape.
     */
    private static final long getSUID (Class clazz, Class[] interfaces){
        // For enums and proxies we should default to zero
        if(clazz.isEnum() || clazz == Enum.class || Proxy.isProxyClass(clazz))
            return 0L;
    	/*
         * Get a hold of the javac defined interface variable serialVersionUID.
         * If the variable is not defined then calculate it based on a SHA
         * hash.
         */
        try {
            Field f = clazz.getDeclaredField("serialVersionUID"); //$NON-NLS-1$
            int mod = f.getModifiers ();
            if(mod != 0) {
                if ((mod & Modifier.STATIC) != 0
                  && (mod & Modifier.FINAL) != 0 && f.getType() ==  long.class) {
                    return getLong(f);
                }
            }
        } catch (NoSuchFieldException e) {
            //ignore this will trigger SUID calculation
        } catch (IllegalArgumentException e) {
            // ignore this will trigger SUID calculation
        }
        return getSignature(clazz, interfaces); //no suid specified ..., compute.
    }
    
    

    private static final native long getLong (Field f);
    private static final native Object getObject (Field f);
    
   
    /**
     * The hash input order is fixed: class name, masked class modifiers, sorted interface names,
     * sorted fields, static initializer, sorted constructors, then sorted methods. Changing any
     * step, mask or sort changes every computed serialVersionUID, and streams written before the
     * change no longer match.
     */
    private final static long getSignature(Class clazz, Class interfaces[]) {
    	COM.velvivia.PercClassLoader.Method[] methods;
    	COM.velvivia.PercClassLoader.Field[] fields;
    	if(clazz == java.io.Serializable .class) 
    		/* Fixed value for Serializable itself */
    		return 1196656838076753133L;
    	
    	int modifiers;
        int fieldModifiers;
        int methodModifiers =
            Modifier.PUBLIC | Modifier.FINAL | Modifier.STATIC | Modifier.PRIVATE | Modifier.PROTECTED
            | Modifier.SYNCHRONIZED | Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT;
        
        
        SHAOutputStream hash = new SHAOutputStream();
        java.io.DataOutputStream out = new DataOutputStream(hash);
        int i;
        PercClass percClass = PercClass.getPercClass (clazz);
        try {
            out.writeUTF(clazz.getName());
            modifiers = clazz.getModifiers();
            modifiers &= (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT);
            out.writeInt(modifiers);

            // Arrays hash only their name and masked modifiers.
            if (!clazz.isArray()) {
                // write the interfaces
                heapsort (interfaces,interfaces.length);
                for (i = 0; i < interfaces.length; i++) {
                    out.writeUTF(interfaces[i].getName());
                }

                // write the fields
                fields = new COM.velvivia.PercClassLoader.Field[percClass.fields.length]; //just about right (not counting private statics)
                int offset = 0;
                for (i = 0; i < percClass.fields.length; i++) {
                		// Private static and private transient fields are left out. Non-private
                		// static or transient fields are still hashed.
                		if(Modifier.isPrivate(percClass.fields[i].access_flags)) {
                			if((Modifier.isStatic(percClass.fields[i].access_flags) || Modifier.isTransient(percClass.fields[i].access_flags)))  continue;
                		}
                    fields[offset++] = percClass.fields[i];
                }
                heapsort(fields, offset);
                for (i = 0; i < offset; i++) {
                    out.writeUTF(fields[i].getName());
                    fieldModifiers =
                        fields[i].access_flags
                            & (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL
                                | Modifier.PRIVATE | Modifier.PROTECTED | Modifier.VOLATILE
                                | Modifier.TRANSIENT);
                    out.writeInt(fieldModifiers);
                    out.writeUTF(fields[i].getDescriptor());
                }

                
                methods = new COM.velvivia.PercClassLoader.Method[percClass.methods.length];
                COM.velvivia.PercClassLoader.Method[] constructors = new COM.velvivia.PercClassLoader.Method[percClass.methods.length];
                int offset2 = 0; 
                int offset3 = 0;
                for (i = 0; i < percClass.methods.length; i++) {
                	// Private constructors and private methods are left out of the hash.
                	if((percClass.methods[i].access_flags & 0x200000) != 0) { // constructor flag
                		if(!Modifier.isPrivate (percClass.methods[i].access_flags))
                    	constructors[offset3++] = percClass.methods[i];
                	}
                	else {
                		// The static initializer is written as soon as it is met, ahead of the
                		// sorted constructors and methods, always with modifier STATIC.
                		if(percClass.methods[i].name.equals("<clinit>()V")) {
                			out.writeUTF("<clinit>");
                			out.writeInt(Modifier.STATIC);
                			out.writeUTF("()V");
                		}
                		else {
                			if(!Modifier.isPrivate (percClass.methods[i].access_flags))
                				methods[offset2++] = percClass.methods[i];
                		}
                		
                	}
                }
                    
                heapsort(methods, offset2);
                heapsort(constructors, offset3);
                
                for (i = 0; i < offset3; i++) {
                		out.writeUTF("<init>");
                		out.writeInt(constructors[i].access_flags & methodModifiers);
                		// Drops the first six characters, the length of "<init>", and writes the
                		// rest with '/' turned into '.'.
                		out.writeUTF(constructors[i].name.substring (6).replace('/', '.'));
                }

                for (i = 0; i < offset2; i++) {
                		// Splits the name at '(' into method name and descriptor. A name without
                		// '(' gives -1 and makes substring throw.
                		int index = methods[i].name.indexOf('(');
                		out.writeUTF(methods[i].name.substring(0, index));
                    out.writeInt(methods[i].access_flags & methodModifiers);
                    out.writeUTF(methods[i].name.substring (index).replace('/', '.'));
                }
            }
            out.flush();
            int[] res = hash.getHash();

            // res[1] gives the high 32 bits and res[0] the low 32 bits. Masking with 0xFFFFFFFFL
            // stops a negative int from sign-extending into the upper half.
            long temp = (((long) res[1]) & 0xFFFFFFFFL);
            long result = temp << 32;
            temp = (((long) res[0]) & 0xFFFFFFFFL);
            result = result | temp;

            // Reverses the byte order inside each 32-bit half and keeps the halves in place, e.g.
            // 0x0102030405060708 becomes 0x0403020108070605.
            return  ((result & 0xFF00000000000000L) >>> 24) | ((result & 0xFF000000000000L) >>> 8) | ((result & 0xFF0000000000L) << 8) | ((result & 0xFF00000000L) << 24)
                | ((result & 0xFF000000L) >>> 24) | ((result & 0xFF0000L) >>> 8) | ((result & 0xFF00L) << 8) | ((result & 0xFFL) << 24);
        } catch (IOException e) {
            // A hash failure yields 0, the same value that enums and proxies get.
            return 0l;
        }
	}


    /**
     * Sorts the first length entries in place by ascending name; later entries are untouched, and
     * a length of 0 or 1 does nothing. Every name in range must be non-null.
     */
    private static void heapsort (ObjectStreamField[] fields,int length){
        int i;
    		
        for(i = (length/2); i>0; i--) {
            siftUp (fields, i, length);
        }

        //now lets go
        i = length;

        while (i > 1) {
            ObjectStreamField temp = fields[0]; //xchange
            fields[0] = fields[i-1];
            fields[i-1] = temp;
            
            // The largest name is now at the end, so the heap shrinks to i-1 entries and the new
            // root is pushed back down.
            siftUp (fields, 1, (i-1));
            i--;
        }
}
    /**
     * Positions are 1-based: entry n is fields[n-1], and its children are entries 2n and 2n+1. The
     * entry at curr moves down until no child has a larger name, which keeps a max-heap over the
     * first length entries.
     */
    private static void siftUp (ObjectStreamField[] fields, int curr, int length){
        int n = curr;
        int c = 2 * n;

        while (c <= length) {
            if ((c < length) && (fields[c-1].getName ().compareTo (fields[c].getName ()) < 0))
                c++;
            if (fields[n-1].getName ().compareTo (fields[c-1].getName()) >= 0)
                    break;
            ObjectStreamField temp = fields[n-1];
            fields[n-1] = fields[c-1];
            fields[c-1]= temp;
            
            n = c;
            c = 2 * n;
        }
    }
    
    /**
     * Same heap sort as for ObjectStreamField, by getName().
     */
    private static void heapsort (COM.velvivia.PercClassLoader.Field[] fields,int length){
        int i;

        // build max heap
        for(i = (length/2); i>0; i--) {
            siftUp (fields, i, length);
        }

        //now lets go
        i = length;

        while (i > 1) {
        	COM.velvivia.PercClassLoader.Field temp = fields[0]; //xchange
        	fields[0] = fields[i-1];
        	fields[i-1] = temp;
            
            siftUp (fields, 1, (i-1));
            i--;
        }
}
private static void siftUp (COM.velvivia.PercClassLoader.Field[] fields, int curr, int length){
   int n = curr;
   int c = 2 * n;

   while (c <= length) {
       if ((c < length) && (fields[c-1].getName ().compareTo (fields[c].getName ()) < 0))
           c++;
       if (fields[n-1].getName ().compareTo (fields[c-1].getName()) >= 0)
               break;
       COM.velvivia.PercClassLoader.Field temp = fields[n-1];
       fields[n-1] = fields[c-1];
       fields[c-1]= temp;
       
       n = c;
       c = 2 * n;
   }
}

/**
 * Sorts by the name field, which here includes the descriptor, so overloads are ordered by full
 * signature.
 */
private static void heapsort (COM.velvivia.PercClassLoader.Method[] fields,int length){
    int i;

    // build max heap
    for(i = (length/2); i>0; i--) {
        siftUp (fields, i, length);
    }

    //now lets go
    i = length;

    while (i > 1) {
    	COM.velvivia.PercClassLoader.Method temp = fields[0]; //xchange
    	fields[0] = fields[i-1];
    	fields[i-1] = temp;
        
        siftUp (fields, 1, (i-1));
        i--;
    }
}
private static void siftUp (COM.velvivia.PercClassLoader.Method[] fields, int curr, int length){
int n = curr;
int c = 2 * n;

while (c <= length) {
   if ((c < length) && (fields[c-1].name.compareTo (fields[c].name) < 0))
       c++;
   if (fields[n-1].name.compareTo (fields[c-1].name) >= 0)
           break;
   COM.velvivia.PercClassLoader.Method temp = fields[n-1];
   fields[n-1] = fields[c-1];
   fields[c-1]= temp;
   
   n = c;
   c = 2 * n;
}
}


/**
 * Same heap sort, by class name.
 */
private static void heapsort (Class[] fields,int length){
    int i;

    // build max heap
    for(i = (length/2); i>0; i--) {
        siftUp (fields, i, length);
    }

    //now lets go
    i = length;

    while (i > 1) {
    	Class temp = fields[0]; //xchange
    	fields[0] = fields[i-1];
    	fields[i-1] = temp;
        
        siftUp (fields, 1, (i-1));
        i--;
    }
}
private static void siftUp (Class[] fields, int curr, int length){
int n = curr;
int c = 2 * n;

while (c <= length) {
   if ((c < length) && (fields[c-1].getName ().compareTo (fields[c].getName ()) < 0))
       c++;
   if (fields[n-1].getName ().compareTo (fields[c-1].getName ()) >= 0)
           break;
   Class temp = fields[n-1];
   fields[n-1] = fields[c-1];
   fields[c-1]= temp;
   
   n = c;
   c = 2 * n;
}
}
}
