package java.lang;

import COM.velvivia.PercClassLoader.ExtendedClass;
import COM.velvivia.PercClassLoader.PercAnnotation;
import COM.velvivia.PercClassLoader.PercClass;
import COM.velvivia.PercClassLoader.RuntimePercLoader;
import COM.velvivia.generics.GenericsFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

@SuppressWarnings("rawtypes")
public final class Class<T> implements Serializable, GenericDeclaration, Type, AnnotatedElement {

    private static final long serialVersionUID = 3206093459760846163L;

    /** @hide */
    public PercClass perc_class;

    /**
     * ProtectionDomain of this class
     * @hide
     */
    ProtectionDomain p_domain;

    /**
     * The signers of this class.
     * @hide
     */
    Object[] signers;

    /**
     * This class can not be instantiated
     */
    private Class() {
    }


    /**
     * Returns the package to which this class belongs.
     * If this class has no package name, null is returned.
     * Without a class loader, the package is looked up
     * through the internal loader.
     */
    public Package getPackage() {
        int index = perc_class.name.lastIndexOf('/');
        // index is -1 when there is no '/' and 0 when the name starts with '/'. Both cases have no
        // package name. For "java/lang/String" this gives "java.lang".
        if (index <= 0) {
            return null;
        }
        String t = perc_class.name.substring(0, index).replace('/', '.');
        ClassLoader cl = getClassLoader();
        if (cl == null) {
            cl = ClassLoader.getInternalLoader();
        }
        if (cl == null) {
            return null;
        }
        return cl.getPackage(t);
    }

    /**
     * Returns the classLoader of this class.
     * Typically, the primordial ClassLoader is returned as null.
     * 
     * If the RuntimePercLoader class loader is not set (null class loader)
     * then :
     *    -> for classes under java/ and COM/velvivia/, return null
     *    -> for other classes, return the default internal loader 
     * 
     * If a security Manager is present:
     *    -> If the class loader of the calling class is null,
     *       or is this class loader or one of its parents,
     *       then return this classloader.
     *    -> Otherwise check permission using GET_CLASS_LOADER_PERMISSION. An exception may be thrown. 
     * @return the class loader,
     *  or null if this class has been loaded by the primordial classloader.
     */
    public ClassLoader getClassLoader() {
        RuntimePercLoader rtcl = (RuntimePercLoader)perc_class.getPercLoader();
        ClassLoader vcl = rtcl == null ? null : rtcl.getClassLoader();
        // With no loader, classes under java/ and COM/velvivia/ report null, and every other
        // class reports the internal loader.
        if (vcl == null && !perc_class.name.startsWith("java/") 
                        && !perc_class.name.startsWith("COM/velvivia/")) {
            vcl = ClassLoader.getInternalLoader();
        }
        
        // Check if a security manager is installed
        // and return the appropriate class loader
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
        	// Get the internal class loader associated with the current calling class
            RuntimePercLoader caller_rtcl = getCallingClassLoader(1);
            ClassLoader caller_vcl = caller_rtcl == null ? null : caller_rtcl.getClassLoader();

            // A caller with a null loader is never checked. A caller whose loader is this class's
            // loader or one of its ancestors passes without a check. Any other caller needs
            // GET_CLASS_LOADER_PERMISSION.
            if (caller_vcl != null) {
                boolean caller_vcl_parent_found = false;
                //  Test if the caller cl is a parent of this cl
                ClassLoader tmp_cl = vcl;
                while (tmp_cl != null) {
                   if (caller_vcl == tmp_cl) {
                	  caller_vcl_parent_found = true;
                      break;
                   }  
                   // getParentNoSecurity walks the chain without running the checks a public
                   // parent lookup might trigger while the permission decision is still pending.
                   tmp_cl = tmp_cl.getParentNoSecurity();
                }
                if (!caller_vcl_parent_found) {
                    sm.checkPermission(ClassLoader.GET_CLASS_LOADER_PERMISSION);
                }
            }
        }
        return vcl;
    }

    /**
     * Returns the Constructor object that corresponds to the matching
     * public constructor of this class.
     * Only the constructors declared public in this class are considered.
     * If parameterTypes is null, an empty array of Class objects is assumed.
     * @param parameterTypes the types of the method paramaters.
     * this can be null, which is like parameterTypes==new Class[0].
     * <br>(parameterTypes[i]==null is not allowed)
     * @return the constructor, an instances of java.lang.reflect.Constructor.
     */
    public Constructor<T> getConstructor(Class... parameterTypes)
            throws NoSuchMethodException, SecurityException {
        return getConstructor0(getConstructors(), parameterTypes);
    }

    /**
     * Returns all the public constructors of this class as an array
     * of java.lang.reflect.Constructor.
     * If there are no such constructors, an empty array is returned.
     */
    public Constructor[] getConstructors() throws SecurityException {
        checkMemberAccess(Member.PUBLIC);
        checkPackageAccess(perc_class.name);
        ArrayList<Constructor> l = new ArrayList<Constructor>();
        for (int i = 0; i < perc_class.methods.length; i++) {
            // Is this method a constructor?
            if ((perc_class.methods[i].access_flags &
                    0x200000) != 0 &&
                    Modifier.isPublic(perc_class.methods[i].access_flags)) {
                l.add(percMethodToConstructor(perc_class.methods[i]));
            }
        }
        Constructor[] x = new Constructor[l.size()];
        l.toArray(x);
        return x;
    }

    /**
     * Returns the Constructor object that corresponds to the matching
     * declared constructor of this class.
     * only the methods declared in this class are considered.
     * If parameterTypes is null, an empty array of Class objects is assumed.
     * @param parameterTypes the types of the method paramaters.
     * this can be null, which is like parameterTypes==new Class[0].
     * <br>(parameterTypes[i]==null is not allowed)
     * @return the constructor, an instances of java.lang.reflect.Constructor.
     */
    public Constructor<T> getDeclaredConstructor(Class... parameterTypes)
            throws NoSuchMethodException, SecurityException {
        return getConstructor0(getDeclaredConstructors(), parameterTypes);
    }

    /**
     * Returns the constructor whose parameter types match parameterTypes.
     * A null parameterTypes matches a constructor without parameters.
     */
    private Constructor<T> getConstructor0(Constructor[] ctors,
            Class... parameterTypes)
            throws NoSuchMethodException {
        // Parameter types are matched by identity of Class objects. A null parameterTypes matches
        // only a constructor without parameters, and an empty array matches the same constructor
        // through the length test.
        for (int i = 0; i < ctors.length; i++) {
            Class<?> pt[] = ctors[i].getParameterTypes();
            if (parameterTypes == null && pt.length == 0) {
                return ctors[i];
            }
            if (parameterTypes != null) {
                if (parameterTypes.length == pt.length) {
                    int j = 0;
                    for (; j < pt.length; j++) {
                        if (parameterTypes[j] != pt[j]) {
                            break;
                        }
                    }
                    if (j == pt.length) {
                        return ctors[i];
                    }
                }
            }
        }
        // The exception message uses the name "<init>" for constructors.
        throw newNSME("<init>", parameterTypes);
    }

    /**
     * Returns all the declared contructors of this class as an array
     * of java.lang.reflect.Constructor.
     * If there are no such constructors, an empty array is returned.
     */
    public Constructor[] getDeclaredConstructors() throws SecurityException {
        checkMemberAccess(Member.DECLARED);
        checkPackageAccess(perc_class.name);
        ArrayList<Constructor> l = new ArrayList<Constructor>();
        for (int i = 0; i < perc_class.methods.length; i++) {
            // Is this method declared a constructor?
            if ((perc_class.methods[i].access_flags &
                    0x200000) != 0) {
                l.add(percMethodToConstructor(perc_class.methods[i]));
            }
        }
        Constructor[] x = new Constructor[l.size()];
        l.toArray(x);
        return x;
    }

    /**
     * Returns java.lang.reflect.Field object which represents the 
     * specified declared field with the specified name. 
     * @exception NoSuchFieldException If a field with the specified name 
     *                                      cannot be found.
     * @exception SecurityException If the caller does not have permission to 
     *                              access this field.
     */
    public Field getDeclaredField(String name)
            throws NoSuchFieldException,
            SecurityException {
        checkMemberAccess(Member.DECLARED);
        checkPackageAccess(perc_class.name);
        // field_names holds the field names run together, so x is the end offset of the last hit
        // of name (for example, a hit at 10 for "ab" gives x = 12). Only fields whose end_index is
        // at most x are compared, and the equals test rejects hits that fall inside a longer name.
        // A null name throws NullPointerException here.
        int x = perc_class.field_names.lastIndexOf(name);
        if (x != -1) {
            x += name.length();
            COM.velvivia.PercClassLoader.Field f[] = perc_class.fields;
            for (int i = 0; i < f.length; i++) {
                if (f[i].end_index <= x && f[i].getName().equals(name)) {
                    return percFieldToJavaField(f[i]);
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Returns an array containing Field objects declared in the class 
     * represented by this Class object. 
     * If there are no fields, an array
     * of length 0 is returned. The elements of the array are sorted
     * in no particular order. 
     * @exception SecurityException If the caller does not have permission to 
     *                              access this field.
     */
    public Field[] getDeclaredFields() throws SecurityException {
        checkMemberAccess(Member.DECLARED);
        checkPackageAccess(perc_class.name);
        COM.velvivia.PercClassLoader.Field f[] = perc_class.fields;
        Field fa[] = new Field[f.length];
        for (int i = 0; i < f.length; i++) {
            fa[i] = percFieldToJavaField(f[i]);
        }
        return fa;
    }

    /**
     * Returns the java.lang.reflect.Method object matching the specified 
     * name and parameterTypes from the set of
     * Methods declared in this Class object.
     * Names beginning with '<' (constructors and static initializers)
     * cannot be found by this method.
     * <br>(parameterTypes[i]==null is not allowed)
     * If the method cannot be found, a NoSuchMethodException is thrown.
     * @param name the method simple name.
     * @param parameterTypes the types of the method paramaters.
     * this can be null, which is like parameterTypes==new Class[0].
     * @exception NoSuchMethodException If the method cannot be found.
     * @exception SecurityException If the caller does not have permission to 
     *                              access this method.
     */
    public Method getDeclaredMethod(
            String name, Class... parameterTypes)
            throws NoSuchMethodException, SecurityException {
        checkMemberAccess(Member.DECLARED);
        checkPackageAccess(perc_class.name);
        // An empty name or one starting with '<' is refused before the search. Constructors are
        // also skipped below by their flag bit.
        if (name.length() == 0 || name.charAt(0) == '<') {
            // Constructors cannot be gotten via a getMethod
            throw newNSME(name, parameterTypes);
        }
        int name_length = name.length();
        COM.velvivia.PercClassLoader.Method f[] = perc_class.methods;
        int len = f.length;
        for (int i = 0; i < len; i++) {
            // Don't match constructors.
            // These methods can only be gotten from getConstructor calls.
            if ((f[i].access_flags & 0x200000) == 0) {
                String nm = f[i].name;
                // Stored method names carry their descriptor after the simple name, so "foo"
                // matches "foo(I)V" because charAt(3) is '(' and rejects "foobar(I)V". The length
                // test keeps charAt within range.
                if (nm.length() > name_length &&
                        nm.charAt(name_length) == '(' &&
                        nm.regionMatches(0, name, 0, name_length)) {
                    Method m = percMethodToJavaMethod(f[i]);
                    if ((m = getMethod0(m, parameterTypes)) != null) {
                        return m;
                    }
                }
            }
        }
        throw newNSME(name, parameterTypes);
    }

    /**
     * Returns an array containing Method objects declared in the class
     * represented by this Class object. Methods inherited from superclasses 
     * are ignored. If there are no such methods, or this class represents an 
     * array, a primitive or a void, then an empty array is returned.
     * The elements of the array are sorted in no particular order.
     * @exception SecurityException If the caller does not have permission to 
     *                              access these methods.
     */
    public Method[] getDeclaredMethods() throws SecurityException {
        checkMemberAccess(Member.DECLARED);
        checkPackageAccess(perc_class.name);
        ArrayList<Method> l = new ArrayList<Method>();
        for (int i = 0; i < perc_class.methods.length; i++) {
            // A method with an empty name stops the call with RuntimeException instead of being
            // skipped.
            if ( perc_class.methods[i].name.length() <= 0 ) {
                throw new RuntimeException("The code is incompatible with ROMizer -r option usage");
            }
            // Don't add constructors or static initializers.
            // These can only be gotten from getConstructor calls.
            if (perc_class.methods[i].name.charAt(0) != '<') {
                l.add(percMethodToJavaMethod(perc_class.methods[i]));
            }
        }
        Method[] x = new Method[l.size()];
        l.toArray(x);
        return x;
    }

    /**
     * Returns java.lang.reflect.Field that represents the specified 
     * public field with the specified name in this class.
     * The superclasses and interfaces of this class are searched.
     * @exception NoSuchFieldException If a field with the specified name 
     *                                      cannot be found.
     * @exception SecurityException If the caller does not have permission to 
     *                              access this field.
     */
    public Field getField(String name)
            throws NoSuchFieldException, SecurityException {
        checkMemberAccess(Member.PUBLIC);
        Field f = getFieldRecurse(name);
        if (f == null) {
            throw new NoSuchFieldException(name);
        }
        return f;
    }

    /**
     * Returns the list of Field objects which represents the public fields 
     * of this class and all of its superclasses and interfaces.
     * If there are no such fields, getFields returns an empty list.
     * The object returned by getFields is a list 
     * constructed solely for the purpose of returning the fields.
     * Modification to this list <b>will not</b> affect future calls to this method.
     * @exception SecurityException If the caller does not have permission to 
     *                              access any of this classe's declared fields.
     */
    public Field[] getFields() throws SecurityException {
        checkMemberAccess(Member.PUBLIC);
        checkPackageAccess(perc_class.name);
        ArrayList<Field> l = getFieldsRecurse(new ArrayList<Field>());
        Field[] x = new Field[l.size()];
        // getFieldsRecurse adds this class's fields first, each class in reverse order. Reversing
        // puts interface and superclass fields first and restores each class's own field order.
        int j = x.length - 1;
        for (int i = 0; i < x.length; i++, j--) {
            x[i] = l.get(j);
        }
        return x;
    }
    
    public T[] getEnumConstants() {
    	if (isEnum()) {
    		try {
    			// A null parameterTypes means values() takes no parameters. The access check is
    			// turned off inside a privileged block before the static call. A missing values(),
    			// an exception it throws, or a failed access check all give null.
    			final Method values = getMethod("values", (Class<?>[])null);
    			class PA implements PrivilegedAction {
    	    		public Object run() {
    	    			values.setAccessible(true);
    	    			return null;
    	    		}
    			}
    			AccessController.doPrivileged(new PA());
	    	    return (T[]) values.invoke(null, (Object[])null);
    		} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
    			return null;
    		}
    	}
    	return null;
    }
    
    public boolean isEnum() {
        if ((perc_class.access_flags & 0x4000)
        			== 0x4000) { return true; }
        return false;
    }

    // class assert status, looked up in the assert tables of the class loader
    // (or the system tables when there is no class loader)
    public boolean desiredAssertionStatus() {
        Hashtable package_assert_status;
        Hashtable class_assert_status;
        boolean dflt_assert;

        String my_name = getName();
        ClassLoader cloader = getClassLoader();
        // A null loader means the system-wide tables and default apply instead of per-loader ones.
        if (cloader == null) {
            package_assert_status = ClassLoader.system_package_assert_status;
            class_assert_status = ClassLoader.system_class_assert_status;
            dflt_assert = ClassLoader.default_system_assert;
        } else {
            package_assert_status = cloader.package_assert_status;
            class_assert_status = cloader.class_assert_status;
            dflt_assert = cloader.default_assert_status;
        }
        // Test against named classes
        if (class_assert_status.containsKey(my_name)) {
            Boolean b = (Boolean)class_assert_status.get(my_name);
            return b.booleanValue();
        }

        int last_dot = my_name.lastIndexOf('.');
        // A class in the unnamed package is looked up under the "" package key. That key is only
        // consulted for names with no dot.
        if (last_dot == -1) {
            if (package_assert_status.containsKey("")) {
                Boolean b = (Boolean)package_assert_status.get("");
                return b.booleanValue();
            } else {
                return dflt_assert;
            }
        }

        // Test against packages
        while (last_dot != -1) {
            my_name = my_name.substring(0, last_dot);
            if (package_assert_status.containsKey(my_name)) {
                Boolean b = (Boolean)package_assert_status.get(my_name);
                return b.booleanValue();
            }
            last_dot = my_name.lastIndexOf('.');
        }
        return dflt_assert;
    }

    /**
     * Returns the java.lang.Class that represents the
     * element type of this array.
     * If the Class does not represent an array, null is returned.
     */
    public Class<?> getComponentType() {
        if (isArray()) {
            return perc_class.component_type.jl_class;
        } else {
            return null;
        }
    }

    /**
     * Returns a list of Class objects corresponding to
     * the interfaces implemented by this class.
     * If the class represents an interface, this list
     * corresponds to the extended interfaces. If
     * no interfaces are implemented, an empty list is
     * returned (Not null).
     */
    public native Class[] getInterfaces();

    public Method getEnclosingMethod() {
    	if (perc_class instanceof ExtendedClass) {
    		if (((ExtendedClass)perc_class).enclosing_method_name == null) return null;
    		COM.velvivia.PercClassLoader.Method m = getEnclosingPercMethod();
    		// Names starting with '<' are constructors or initializers, so this class is not
    		// enclosed by an ordinary method.
    		if (m.name.startsWith("<")) return null;
    		if (m == null) {
    			throw new InternalError("Enclosing method not found");
    		} else {
    			return percMethodToJavaMethod(m);
    		}
    	}
    	return null;
    }

    public Constructor<?> getEnclosingConstructor() {
    	if (perc_class instanceof ExtendedClass) {
    		if (((ExtendedClass)perc_class).enclosing_method_name == null) return null;
    		COM.velvivia.PercClassLoader.Method m = getEnclosingPercMethod();
    		// Only constructors qualify here. A plain method, or a static initializer named
    		// "<clinit>", yields null.
    		if (!m.name.startsWith("<") || m.name.startsWith("<clinit>")) return null;
    		if (m == null) {
    			throw new InternalError("Enclosing method not found");
    		} else {
    			return percMethodToConstructor(m);
    		}
    	}
    	return null;
    }    

    public Class<?> getEnclosingClass() {
    	// This resolves the class if its state is below 6 before declared_classes is read.
    	checkResolved();
    	// Slot 0 of declared_classes holds the enclosing class and may be null. Without one, the
    	// class that owns the enclosing method is used, which covers local and anonymous classes.
    	PercClass [] enclosing = (PercClass [])perc_class.declared_classes;
    	if (enclosing != null && enclosing[0] != null && enclosing[0].jl_class != null) {
    		return enclosing[0].jl_class;
    	} else {
    		COM.velvivia.PercClassLoader.Method m = getEnclosingPercMethod();
            return (m != null) ? m.perc_class.jl_class : null;
    	}
    }

    /**
     * Returns the java.lang.reflect.Method object matching the specified 
     * name and parameterTypes with the specified name in
     * this class. Names beginning with '<' (constructors and static
     * initializers) are never found.
     * The superclasses of this class (and superinterfaces
     * of this interface) are searched for the specified method with the 
     * corresponding paramters. If the method cannot be found, a 
     * NoSuchMethodException is thrown.
     * @param name the method simple name.
     * @param parameterTypes the types of the method paramaters.
     * this can be null, which is like parameterTypes==new Class[0].
     * @exception NoSuchMethodException If the method cannot be found.
     * @exception SecurityException If the caller does not have permission to 
     *                              access this method.
     */
    public Method getMethod(String name, Class... parameterTypes)
            throws NoSuchMethodException, SecurityException {
        checkMemberAccess(Member.PUBLIC);
        checkPackageAccess(perc_class.name);
        // Constructors are not included in getMethod searches
        if (name.length() > 0 && name.charAt(0) != '<') {
            Method m = getMethodRecurse(name, parameterTypes);
            if (m != null) {
                return m;
            }
        }
        throw newNSME(name, parameterTypes);
    }

    /**
     * Returns a list containing Method objects which represents the public methods 
     * for this class (or interface) and all of its superclasses (or superinterfaces)
     * If there are not such methods, an empty list is returned.
     * The object returned by getMethods is a list 
     * constructed solely for the purpose of returning the methods.
     * Modification to this list <b>will not</b> affect future calls to this method.
     * @exception SecurityException If the caller does not have permission to 
     *                              access these methods.
     */
    public Method[] getMethods() throws SecurityException {
        checkMemberAccess(Member.PUBLIC);
        // Primitives return an empty array before their method table is read.
        if (isPrimitive()) return new Method[0];
        checkPackageAccess(perc_class.name);
        ArrayList<Method> l = new ArrayList<Method>(perc_class.methods.length*2+10);
        Hashtable<String, COM.velvivia.PercClassLoader.Method> ht =
                new Hashtable<String, COM.velvivia.PercClassLoader.Method>(perc_class.methods.length*2+10);
        Class<?> cp = this;
        // ht is keyed on the stored name, which includes the descriptor. A method seen in a
        // subclass therefore hides every same-signature method in the superclasses visited later.
        do {
            COM.velvivia.PercClassLoader.Method f[] = cp.perc_class.methods;
            int j = f.length-1;
            for (int i=j; i >=0; i--) {
                COM.velvivia.PercClassLoader.Method m = f[i];
                // Don't add constructors.
                // These can only be gotten from getConstructor calls.
                if (
                    (m.access_flags & 0x200000) == 0 &&
                    Modifier.isPublic(m.access_flags) &&
                    ht.get(m.name) == null) {
                    
                    l.add(percMethodToJavaMethod(m));
                    ht.put(m.name, m);
                }
            }
        } while ((cp = cp.getSuperclass()) != null);
        // Interface methods are merged only when this Class is itself an interface. A class's
        // interfaces are not walked here.
        if (isInterface()) {
            addInterfaceMethods(ht, l, this);
        }
        // The list was built from this class upward, with each class's methods taken last to
        // first. Reversing it puts superclass methods first and each class's own methods in stored
        // order.
        int j = l.size()-1;
        Method[] x = new Method[l.size()];
        for (int i=0; i<x.length; i++, j--) {
            x[i] = l.get(j);
        }
        return x;
    }

    /**
     * Returns the modifiers associated with this class as an integer.
     */
    public int getModifiers() {
        // Only bits in this mask are reported. Primitive marker bits above 0x7fff, and the bits
        // that isEnum and isSynthetic test, are dropped.
        return perc_class.access_flags & 0x61f;
    }

    /**
     * Returns the fully qualified name of the entity (class, interface or
     * array), with dots as package separators.
     */
    public String getName() {
        return perc_class.name.replace('/', '.');
    }

    /**
     * Returns the direct superclass of this class.
     * If this class has no superclass or is an interface,
     * then null is returned.
     */
    @SuppressWarnings({"unchecked"})
    public Class<? super T> getSuperclass() {
        PercClass sc = perc_class.super_class;
        // An interface reports no superclass even when super_class is set. getSuperclass, the
        // recursive searches and getGenericSuperclass all rely on this.
        return (sc == null || isInterface()) ? null : sc.jl_class;
    }

    /**
     * Returns true if this Class represents an array,
     * either single- or multi-dimensional.
     */
    public boolean isArray() {
        // A class counts as an array exactly when component_type is set.
        return perc_class.component_type != null;
    }

    /**
     * Returns true if this is an anonymous class.
     */
    public boolean isAnonymousClass() {
        // An empty simple name is what marks a class as anonymous. This depends on the digit
        // stripping in getSimpleName.
        return ("".equals(getSimpleName()));
    }

    /**
     * Returns true if this is a local class.
     */
    public boolean isLocalClass() {
        // Precedence makes this (isAnonymousClass() || getEnclosingPercMethod() == null) ? false :
        // true. The result is true only for a class that is not anonymous and has an enclosing
        // method.
        return isAnonymousClass() || getEnclosingPercMethod() == null? false : true;
    }

    /**
     * Returns true if this is a member class.
     */
    public boolean isMemberClass() {
        checkResolved();
        PercClass [] enclosing = (PercClass [])perc_class.declared_classes;
        if (enclosing == null || enclosing[0] == null || enclosing[0].jl_class == null) {
        	return false;
        }
        return true;
    }

    /**
     * Returns the simple part of the fully qualified name of this class.
     * This format does not contain the name of the package or of
     * the enclosing class.
     */
    public String getSimpleName() {
        if (isArray()) {
            // Array simple names nest, so int[][] gives "int[][]".
            return perc_class.component_type.jl_class.getSimpleName() + "[]";
        } else if (isPrimitive()) {
            return perc_class.name;
        }
        // A class with no enclosing class keeps the text after the last '/': "a/b/C" gives "C".
        Class<?> enclosing = getEnclosingClass();
        if (enclosing == null) {
            int packindex = perc_class.name.lastIndexOf('/');
            return perc_class.name.substring(packindex + 1);
        } else {
        	/* Take care for special anonymous/local classes like Main$2 or Main$Test
        	 * simple name must be an empty string/the ordered placeholder after $ 
        	 */
        	String simpleNameExt = perc_class.name.substring(enclosing.perc_class.name.length()+1);
        	int end = simpleNameExt.length();
        	int i =0;
        	for (; i < end && Character.isDigit(simpleNameExt.charAt(i)); i++) {}
            return simpleNameExt.substring(i);
        }
    }
    
    /**
     * Returns the canonical name of this class.
     * It is null for anonymous and local classes, and for
     * arrays or member classes of such classes.
     */
    public String getCanonicalName() {
        if (isArray()) {
            String tmp = perc_class.component_type.jl_class.getCanonicalName(); 
            return tmp != null ? tmp + "[]" : null; 
        } else if (isPrimitive()) {
            return perc_class.name;
        } else if (isAnonymousClass() || isLocalClass()) {
        	return null;
        } else if (isMemberClass()) {
            String tmp = getDeclaringClass().getCanonicalName();
            return tmp != null ? tmp + "." + getSimpleName() : null; 
        } else {
        	return getName();
        }
    }
    
    /**
     * Returns true if this entity is an interface.
     */
    public boolean isInterface() {
        return Modifier.isInterface(perc_class.access_flags);
    }
    

    /**
     * Returns true if this represents a "primitive" class, i.e.
     * int.class, boolean.class, etc.
     */
    public boolean isPrimitive() {
    	// Primitive classes have flags set above the regular access flags
    	if ((perc_class.access_flags & (~0x7fff)) != 0) {
          return true;
        }
    	return false;
    }

    /**
     * Casts an Object to the class or interface represented
     * by this Class object.
     * Throws a ClassCastException if the object cannot be casted to this class.
     */
    public T cast(Object obj) {
        // null casts to any type and is returned as is.
        if (obj == null) {
            return null;
        } else if (isInstance(obj)) {
        	return (T)obj;
        } else {
            throw new ClassCastException();
        }
    }

    public native T newInstance() throws InstantiationException, IllegalAccessException;


    public String toString() {
        String str = "class ";
        // Primitives print their bare name, interfaces print "interface " and everything else
        // prints "class ".
        if (isPrimitive()) { str = ""; }
        else if (isInterface()) { str = "interface "; }
        return str + getName();
    }



    /**
     * Returns an array containing Class objects representing 
     * all the public classes and interfaces that are members of the 
     * class represented by this Class object. This includes
     * public class and interface members inherited from superclasses and 
     * public class and interface members declared by the class.
     * This method returns an array of length 0 
     * if this Class object has no public member classes or interfaces. 
     */
    public Class[] getClasses() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
           sm.checkMemberAccess(this, Member.PUBLIC);
        }
        checkResolved();

        ArrayList<Class> l = new ArrayList<Class>();
        getClasses(l);
        Class[] c ; c = new Class[l.size()]; l.toArray(c);
        return c;
    }

    /**
     * Returns an array of Class objects reflecting all the 
     * classes and interfaces
     * declared as members of the class represented by this Class
     * object. This includes public, protected, default (package) access, and 
     * private classes and interfaces declared by the class, but excludes 
     * inherited classes and interfaces. This method returns an array of
     * length 0 if the class declares no classes or interfaces as members.
     */
    public Class[] getDeclaredClasses() throws SecurityException {
    	checkResolved();
        checkMemberAccess(Member.DECLARED);
        checkPackageAccess(perc_class.name);
        PercClass [] declared_classes = (PercClass [])perc_class.declared_classes;
    	if (declared_classes == null) {
    		return new Class[0];
    	}
    	
        // first element is the encolsing class
        Class [] declared = new Class[declared_classes.length-1];
        for (int i=0; i < declared.length; i++) {
        	declared[i] = declared_classes[i+1].jl_class;
        }
        return declared;
    	
    }

    /**
     * Return the <code>Class</code> representing the class or 
     * interface in whose declaration this <code>Class</code> object occurs. 
     * It returns null if this <code>Class</code> object has no
     * declaring class.
     * @return the immediately enclosing class
     */
    public Class<?> getDeclaringClass() {
    	checkResolved();
    	// This local copy shadows the field for the rest of the method.
    	PercClass perc_class = this.perc_class;
    	if (perc_class.declared_classes != null) {
    		PercClass[] enclosing = (PercClass [])perc_class.declared_classes;
    		// Slot 0 is null for a class with member classes but no enclosing class.
    		if (enclosing[0] == null) {
    			return null;
    		} else {
    			return enclosing[0].jl_class;
    		}
    	}
		return null;
    	
    }

	public URL getResource(String name) {
		String fname;
		// A leading '/' makes the name absolute: "/x/y.txt" becomes "x/y.txt". Otherwise it is
		// relative to this class's package, so for a.b.C, "x.txt" becomes "a/b/x.txt" and ""
		// becomes "a/b/C.class".
		if (name.length() > 0  && name.charAt(0) == '/') {
			fname = name.substring(1);
		} else {
			String pkgname = getName().replace('.', '/');
			if (name.length() != 0) {
				String t;
				// For a class in no package, lastIndexOf returns -1, substring throws, and t
				// becomes "". The resource name is then used unchanged.
				try {
					t = pkgname.substring(0, pkgname.lastIndexOf('/'));
				} catch (Exception e) {
					t = "";
				}
				if (t.length() == 0) {
					fname = name;
				} else {
					fname = t + "/" + name;
				}
			} else {
				fname = pkgname + ".class";
			}
		}
		// With no RuntimePercLoader the internal loader is asked. Any exception, including a null
		// loader, is reported as null.
		try {
			RuntimePercLoader loader;
			loader = (RuntimePercLoader)perc_class.getPercLoader();
			ClassLoader cl = loader == null ? ClassLoader.getInternalLoader() : loader.getClassLoader();
			return cl.getResource(fname);
		} catch (Exception e) {
			return null;
		}
	}

	public InputStream getResourceAsStream(String name) {
		URL url = getResource(name);
		if (url != null) {
			try {
				return url.openStream();
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}

    public Object[] getSigners() {
		return signers;
    }

    public ProtectionDomain getProtectionDomain() {
    	SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new RuntimePermission("getProtectionDomain"));
		}
		// Classes in ROM, and classes with no class_loader, share one domain. Others get p_domain,
		// which putPD may have set. If it is unset, a domain is built once and cached.
		if (perc_class.jlc_in_rom  || perc_class.class_loader == null) {
			return getROMDomain();
		} else {
			ProtectionDomain pd = p_domain;
			if (pd == null) {
				AllPermission ap =  new AllPermission();
				PermissionCollection pc = ap.newPermissionCollection();
				pc.add(ap);
				// The default domain has a null code source and a collection holding
				// AllPermission.
				pd = new ProtectionDomain(new CodeSource(null, (java.security.cert.Certificate[])null), pc);
				p_domain = pd;
			}
			return pd;
		}
    }


    public native boolean isAssignableFrom(Class<?> claz);

    public native boolean isInstance(Object obj);

    @SuppressWarnings("unchecked")
	public <A extends Annotation> A getAnnotation(Class<A> annotation) {
    	PercAnnotation [] annotations = perc_class.getPercAnnotations();
        if (annotations != null) {
        	ExtendedClass jbc = (ExtendedClass)perc_class;
            // stored_annotations is index-aligned with getPercAnnotations(), so entry i caches
            // annotation i. The cast to ExtendedClass assumes any class with annotations is one.
            Annotation [] ann_cache = jbc.stored_annotations;
            String type_name = annotation.getName();
            for (int i=0; i <  annotations.length; i++) {
                if (type_name.equals(annotations[i].type)) {
                	boolean found = false;
                	Annotation result = null;
                	if (ann_cache != null) {
                		result = ann_cache[i];
                		found = true;
                	}
                	if (result == null) {
                		result = annotations[i].toAnnotation(annotation);
                		found = false;
                	}
                	// The cache array is created only once a conversion succeeds, so a class whose
                	// lookups all fail never allocates one.
                	if (result != null && ann_cache == null) {
                		ann_cache = new Annotation[annotations.length];
                        jbc.stored_annotations = ann_cache;
                	}
                	if (!found && result != null) {
                		// Only save if necessary
                		ann_cache[i] = result;
                	}
                	return (A)result;
                }
            }
        }
        Class<?> cl_super = getSuperclass();
        // The superclass is searched only when the annotation type itself carries
        // java.lang.annotation.Inherited. Otherwise a miss here returns null.
        if (cl_super != null && annotation.isInheritableAnnotation()) {
        	return cl_super.getAnnotation(annotation);
        } else {
        	return null;
        }
	}

	public boolean isAnnotationPresent(Class<? extends Annotation> annotationType) {
		if (getAnnotation(annotationType) != null) {
			return true;
		} else {
			return false;
		}
	}

	public Annotation[] getAnnotations() {
		Annotation [] ret_val = getDeclaredAnnotations();
        Class<?> cl_super = getSuperclass();
        // When no superclass annotations exist, the declared array is returned as is, which may be
        // the shared NO_ANNOTATIONS.
        if (cl_super != null) {
        	Annotation[] inherited = cl_super.getAnnotations();
        	if (inherited.length > 0) {
        		HashSet<Annotation> ann = new HashSet<Annotation>(ret_val.length + inherited.length);
        		HashSet<Class<? extends Annotation>> tmp = new HashSet<Class<? extends Annotation>>(ret_val.length);
        		for (Annotation annotation : ret_val) {
        			ann.add(annotation);
        			tmp.add(annotation.annotationType());
        		}
        		for (Annotation annotation : inherited) {
        			Class<? extends Annotation> ann_class = annotation.annotationType();
        			// An inherited annotation is added only if its type is @Inherited and this
        			// class does not declare the same type. Because a HashSet is used, the result
        			// order is not fixed.
        			if (ann_class.isInheritableAnnotation() && ! tmp.contains(ann_class)) {
        				ann.add(annotation);
        			}
        		}
        		ret_val = new Annotation[ann.size()];
        		ann.toArray(ret_val);
        	}
        }
		return ret_val;
	}

	/**
	 * One shared empty array is returned whenever nothing is found. Its length is 0, so callers
	 * cannot change it.
	 */
	private static Annotation[] NO_ANNOTATIONS = new Annotation[0];
	
	public Annotation[] getDeclaredAnnotations() {
        PercAnnotation [] annotations = perc_class.getPercAnnotations();
        // Now convert to Annotations 
        if (annotations != null) {
        	ExtendedClass jbc = (ExtendedClass)perc_class;
            Annotation ann[] = jbc.stored_annotations;
            if (ann == null) {
                ann = new Annotation[annotations.length];
                jbc.stored_annotations = ann;
            }

            ArrayList<Annotation> l = new ArrayList<Annotation>();
            for (int i=0; i <  annotations.length; i++) {
                Annotation a;
                // Each converted annotation is cached in its slot. Annotations that convert to
                // null are left out of the result and retried on the next call.
                if (ann[i] != null) {
                    a = ann[i];
                } else {
                    a = annotations[i].toAnnotation();
                    ann[i] = a;
                }
                if (a != null) {
                    l.add(a);
                }
            }
            if (l.size() == 0) {
            	return NO_ANNOTATIONS;
            } else {
                ann = new Annotation[l.size()];
                l.toArray(ann);
                return ann;
            }
        } else {
        	return NO_ANNOTATIONS;
        }
	}
	
	public boolean isAnnotation() {
		return perc_class.isAnnotation();
	}
	
	
	@SuppressWarnings("unchecked")
	public Type[] getGenericInterfaces() {
		if (perc_class instanceof ExtendedClass) {
			if (((ExtendedClass)perc_class).signature != null) {
				return GenericsFactory.getClassInterfaces(this, ((ExtendedClass)perc_class).signature );
			}
		}
		// Without a generic signature, the raw interfaces are returned as Types.
		return getInterfaces();
	}

	@SuppressWarnings("unchecked")
	public Type getGenericSuperclass() {
		// Interfaces skip the signature and fall through to getSuperclass, which is null for them.
		if (!isInterface()) {
			if (perc_class instanceof ExtendedClass) {
				if (((ExtendedClass)perc_class).signature != null) {
					return GenericsFactory.getClassSuperclass(this, ((ExtendedClass)perc_class).signature );
				}
			} 
		}
		return getSuperclass();
	}
	
	@SuppressWarnings("unchecked")
	public TypeVariable<Class<T>>[] getTypeParameters() {
		if (perc_class instanceof ExtendedClass) {
			// Whole class generic
			if (((ExtendedClass)perc_class).signature != null) {
				return (TypeVariable<Class<T>>[])GenericsFactory.getClassTypeParameters(this, ((ExtendedClass)perc_class).signature );
			}
		}
		// A class without a generic signature gets a new empty array on every call.
		return new TypeVariable[0];
	}
	
	@SuppressWarnings("unchecked")
	public <U> Class<? extends U> asSubclass(Class<U> clazz) {
	    // Throws ClassCastException, with this class's toString as the message, when this class
	    // cannot be assigned to clazz.
	    if (!clazz.isAssignableFrom(this)) {
	        throw new ClassCastException(this.toString());
	    } else {
	        return (Class<? extends U>) this;
	    }
	}
    /**
	 * @return true if this represents a synthetic type,
	 * false otherwise
	 */
	public boolean isSynthetic() {
        if ((perc_class.access_flags & 0x1000) != 0) { return true; }
        return false;
	}

    /**
     * Returns the class with the specified name.
     * Array names (starting with '[') are created through the
     * linker of the calling class loader.
     * @exception ClassNotFoundException if the class with the specified name
     * can't be loaded/found.
     * @return a java.lang.Class object representing a class with the specified name.
     */
    public static Class<?> forName(String name)
            throws ClassNotFoundException {
        // Validated before charAt(0), so an empty name gives ClassNotFoundException rather than
        // StringIndexOutOfBoundsException. Names containing '/' or '\\' are refused too.
        checkNameFormat(name);
        if (name.charAt(0) == '[') {
            // call internal method
            RuntimePercLoader vmcl = getCallingClassLoader(1);
            if (vmcl == null) {
                vmcl = ClassLoader.getInternalLoader().vmloader;
            }
            try {
                // Replace the dots with slashes in the name
                name = name.replace('.', '/');
                return (Class<?>)vmcl.getLinker().createArray(
                    vmcl, name, true).getJLClass();
            } catch (NoClassDefFoundError e) {
                throw new ClassNotFoundException(name, e);
            } catch (StringIndexOutOfBoundsException e) {
                throw new ClassNotFoundException(name);
            }
        } else {
            return forName0(name, true, null, true);
        }
    }

    /**
     * Returns the class with the specified name, using the given loader.
     * @param name a String naming the class to retrieve.
     * @param initialize a boolean indicating the desired initialization.
     * @param loader the ClassLoader that initiates the loading.
     * @exception ClassNotFoundException <br>
     * if the class with the specified name can't be loaded/found.
     * @return a java.lang.Class object representing a class with the specified name.
     */
    public static Class<?> forName(
            String name, boolean initialize, ClassLoader loader)
            throws ClassNotFoundException {
        checkNameFormat(name);
        // A null loader is replaced by the internal loader. Under a security manager, a caller
        // that has its own loader first needs GET_CLASS_LOADER_PERMISSION.
        if (loader == null) {
            // Check if explicit permit
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                RuntimePercLoader vcl = getCallingClassLoader(1);
                ClassLoader tmp_loader = vcl == null ? null : vcl.getClassLoader();
                if (tmp_loader != null) {
                    sm.checkPermission(ClassLoader.GET_CLASS_LOADER_PERMISSION);
                }
            }
        	loader = ClassLoader.getInternalLoader();
        }
        // Array classes are created through loader.vmloader and always passed true, whatever
        // initialize says.
        if (name.charAt(0) == '[') {
            // call internal method
            RuntimePercLoader vmcl = loader.vmloader;
            try {
                // Replace the dots with slashes in the name
                name = name.replace('.', '/');
                return (Class<?>)vmcl.getLinker().createArray(
                    vmcl, name, true).getJLClass();
            } catch (NoClassDefFoundError e) {
                throw new ClassNotFoundException(name, e);
            }
        } else {
            return forName0(name, initialize, loader, true);
        }
    }
    
    PercClass getPercClass() {
        return perc_class;
    }


    /**
     * Sets the protection domain.
     * @hide
     */
    void putPD(ProtectionDomain pd) {
        p_domain = pd;
    }

    /** @hide */
    void setSigners(Object[] s) {
        signers = s;
    }

    private void getClasses(ArrayList<Class> l) {
        // Check if it is permitted to call getClasses
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
           sm.checkMemberAccess(this,  Member.DECLARED);
        }
        PercClass [] declared_classes = (PercClass [])perc_class.declared_classes;
    	if (declared_classes != null) {
    		// first element is the enclosing class
    		for (int i=1; i <declared_classes.length; i++) {
    			PercClass pc = declared_classes[i];
    			if (Modifier.isPublic(pc.access_flags)) {
    			   l.add(pc.jl_class);
    			}
    		}
    	}
        Class<?> superclass = getSuperclass();
        if (superclass != null) {
            superclass.getClasses(l);
        }
		return;
    }
    
    private COM.velvivia.PercClassLoader.Method getEnclosingPercMethod() {
    	if (perc_class instanceof ExtendedClass) {
    		if (((ExtendedClass)perc_class).enclosing_method_name == null) return null;
            // The name has the form "<class name>*<method name>"
            int pos = ((ExtendedClass)perc_class).enclosing_method_name.indexOf('*');
            String cln = ((ExtendedClass)perc_class).enclosing_method_name.substring(0, pos);
            String mn = ((ExtendedClass)perc_class).enclosing_method_name.substring(pos+1);
            Class<?> enclosingClassInst;
            try {
                // This loads and initializes the enclosing class through the null loader, so its
                // static initializer can run here. A ClassNotFoundException is reported as an
                // InternalError.
                enclosingClassInst = forName0(cln, true, null, true);
            } catch (ClassNotFoundException e) {
            	throw new InternalError("Enclosing method not found");
            }
            return enclosingClassInst.perc_class.getMethod(mn);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Recursive method to locate the method matching name and parametertypes
     */
    private Method getMethodRecurse(String name, Class[] parameterTypes) {
        COM.velvivia.PercClassLoader.Method f[] = perc_class.methods;
        // Search order is this class's public methods from last to first, then the superclass
        // chain, then the interfaces. The first match wins, so a public method here hides one of
        // the same signature further up.
        for (int i = f.length-1; i >= 0; i--) {
            COM.velvivia.PercClassLoader.Method  m = f[i];
            if (Modifier.isPublic(m.access_flags)) {
                // abandon if not public
                if (
                    m.name.indexOf('(') == name.length() &&
                    m.name.regionMatches(0, name, 0, name.length())) {
                    Method m0 = getMethod0(percMethodToJavaMethod(m), parameterTypes);
                    if (m0 != null) {
                        return m0;
                    }
                }
            }
        }
        Class<?> superclass = getSuperclass();
        if (superclass != null) {
            Method m = superclass.getMethodRecurse(name, parameterTypes);
            if (m != null) { return m; }
        }
        Class<?> interfaces[] = getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Method m = interfaces[i].getMethodRecurse(name, parameterTypes);
            if (m != null) { return m; }
        }
        return null;
    }

    /**
     * Recursive method to create list of public fields,
     * each class's fields in reverse order, followed by those of
     * the superclass and the interfaces.
     */
    private ArrayList<Field> getFieldsRecurse(ArrayList<Field> l) {
        COM.velvivia.PercClassLoader.Field fields[] = perc_class.fields;
        for (int i = fields.length-1; i >= 0; i--) {
            if (Modifier.isPublic(fields[i].access_flags)) {
                // abandon if not public
                l.add(percFieldToJavaField(fields[i]));
            }
        }
        Class<?> superclass = getSuperclass();
        if (superclass != null) {
            superclass.getFieldsRecurse(l);
        }
        Class<?> interfaces[] = getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i].getFieldsRecurse(l);
        }
        return l;
    }

    /**
     * Add list of all methods from current interface and all extended interfaces.
     */
    private void addInterfaceMethods(
            Hashtable<String, COM.velvivia.PercClassLoader.Method> ht, ArrayList<Method> l, Class<?> cp) {
        // This walks the methods of the receiver, not of cp. The recursive call below is made on
        // each interface, so every level reads its own methods.
        COM.velvivia.PercClassLoader.Method f[] = perc_class.methods;
        for (int i=f.length-1; i >=0; i--) {
            COM.velvivia.PercClassLoader.Method m = f[i];
            // Don't add constructors.
            // These can only be gotten from getConstructor calls.
            if ((m.access_flags & 0x200000) == 0 &&
                    Modifier.isAbstract(m.access_flags) &&
                    Modifier.isPublic(m.access_flags)) {
                if (ht.get(m.name) == null) {
                    l.add(percMethodToJavaMethod(m));
                    ht.put(m.name, m);
                } else if (cp.isInterface()) {
                    Method tmp = percMethodToJavaMethod(m);
                    if (tmp.getDeclaringClass() != cp) {
                        l.add(tmp);
                    }
                }
            }
        }
        Class<?> interfaces[] = getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i].addInterfaceMethods(ht, l, cp);
        }
    }

    private Field getFieldRecurse(String name) {
        COM.velvivia.PercClassLoader.Field fields[] = perc_class.fields;
        // Public fields are searched from last to first, then the superclass chain, then the
        // interfaces, and the first name match wins.
        for (int i = fields.length-1; i >= 0; i--) {
            if (Modifier.isPublic(fields[i].access_flags)) {
                // abandon if not public
                if (fields[i].getName().equals(name)) {
                    return percFieldToJavaField(fields[i]);
                }
            }
        }
        Field f = null;
        Class<?> superclass = getSuperclass();
        if (superclass != null) {
            f = superclass.getFieldRecurse(name);
        }
        if (f != null) { return f; }
        Class<?> interfaces[] = getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            f = interfaces[i].getFieldRecurse(name);
            if (f != null) { return f; }
        }
        return null;
    }

    /** called from getDeclaredMethod and getMethod */
    private Method getMethod0(Method m, Class[] parameterTypes) {
        // This uses the same identity matching as getConstructor0, with null treated as no
        // parameters.
        Class[] param_types = m.getParameterTypes();
        if (parameterTypes == null) {
            if (param_types.length == 0) return m;
            return null;
        }
        if (parameterTypes.length == param_types.length) {
            int i=0;
            for (; i < param_types.length && parameterTypes[i] == param_types[i]; i++);
            if (i == param_types.length) { return m; }
            return null;
        }
        return null;
    }

    private void checkResolved() {
        // A state of 6 or more is treated as linked. Below that, resolution goes through the
        // loader's ClassLoader, so a class without a RuntimePercLoader reaches rpl as null.
        boolean linked = perc_class.state >= 6;
        if (!linked) {
            RuntimePercLoader rpl = (RuntimePercLoader)perc_class.getPercLoader();
            rpl.getClassLoader().resolveClass(this);
        }
    }
    
    private void checkMemberAccess(int mode) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
           sm.checkMemberAccess(this, mode);
        }
    }
    
    private void checkPackageAccess(String className) {
    }
    
    private boolean isInheritableAnnotation() {
        PercAnnotation [] annotations = perc_class.getPercAnnotations();
        if (annotations != null) { 
        	for (PercAnnotation anno : annotations) {
        		// Inheritability is read from this annotation type's own annotations, by the type
        		// name java.lang.annotation.Inherited.
        		if ("java.lang.annotation.Inherited".equals(anno.type)) { 
        			return true; 
        		}
        	}
        	return false;
        } else {
        	return false;
        }
    }
    
    private native static Field
    percFieldToJavaField(COM.velvivia.PercClassLoader.Field f) ;

    private native static Constructor percMethodToConstructor(COM.velvivia.PercClassLoader.Method m);

    private native static Method percMethodToJavaMethod(COM.velvivia.PercClassLoader.Method m);

    private native static Class<?> forName0(String name, boolean initialize,
                                         ClassLoader loader, boolean throwError)
            throws ClassNotFoundException;

    private static void checkNameFormat(String name) throws ClassNotFoundException {
        // An empty name, or one containing either path separator, is rejected before any loading.
        if (name.length() == 0 || name.indexOf('/') != -1 || name.indexOf('\\') != -1) {
            throw new ClassNotFoundException(name);
        }
    }
    
    private static Class<?> forNameNoCheck(String name, ClassLoader loader) 
         throws ClassNotFoundException {
        // No name validation happens here, and forName0 gets throwError false. A null loader means
        // the caller's loader, found one frame up.
        if (name.charAt(0) == '[') {
            // call internal method to load array
            RuntimePercLoader vmcl = loader == null ? getCallingClassLoader(1) : loader.vmloader;
            if (vmcl == null) {
                vmcl = ClassLoader.getInternalLoader().vmloader;
            }
            return (Class<?>)vmcl.getLinker().createArray(
                      vmcl, name, true).getJLClass();
        } else {
            return forName0(name, true, loader, false);
        }
    }

    private static ProtectionDomain rom_domain;
    
    /**
     * Synchronized so that every caller receives the same shared ROM domain instance.
     */
    private static synchronized ProtectionDomain getROMDomain() {
        ProtectionDomain rd = rom_domain;
    	if (rd == null) {
    		AllPermission ap =  new AllPermission();
    		PermissionCollection pc = ap.newPermissionCollection();
    		pc.add(ap);
    		rd = new ProtectionDomain(new CodeSource(null, (java.security.cert.Certificate[])null), pc);
    		rom_domain = rd;
    	}
    	return rd;
    }

    private NoSuchMethodException newNSME(String name, Class[]parameterTypes) {
    	String msg = getName();
        // The message is built as "a.B.foo(int, null)", and null entries are printed as "null".
        msg += "." + name + "(";
        if (parameterTypes !=null && parameterTypes.length != 0) {
            Class<?> c = parameterTypes[0];
            msg += c == null ? "null" : c.getName();
            for (int i=1; i < parameterTypes.length; i++) {
                msg += ", ";
                c = parameterTypes[i];
                msg += c == null ? "null" : c.getName();
            }
        }
        msg += ")";
        return new NoSuchMethodException(msg);
    }
    
    /**
     * Open for package access.
     * Returns the loader of the calling class at the given stack level.
     */
    native static RuntimePercLoader getCallingClassLoader(int level);
}
