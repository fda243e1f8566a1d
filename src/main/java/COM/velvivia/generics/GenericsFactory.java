package COM.velvivia.generics;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.GenericSignatureFormatError;
import java.lang.reflect.MalformedParameterizedTypeException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * A dispatch class. When the attributes methods are requested in the regular Class,
 * Field, Method and Constructor classes, the request is dispatched to this class to 
 * handle the parsing of the signature.
 */
public class GenericsFactory
{
	// Used to hold the parsed signatures.
	// Uses a WeakHashMap to avoid unloading problems.
	private static WeakHashMap genData = new WeakHashMap();
	
	// Values are held softly, since the parsed data refers back to its key.
	private static Object cached(Object key)
	{
		SoftReference ref = (SoftReference) genData.get(key);
		return ref == null ? null : ref.get();
	}
	
	// Holds the parsed data. When the Object key has been GC'ed, the subclass
	// will also be GC'ed, so no memory accounting problem.
	interface GenericData
	{
		public TypeVariable<?>[] getTypeParams();
	}
	
	/**
	 * Parsed class signature. typeparams stays null while the formal parameters are still being
	 * parsed, and lookupTypeParameter treats that null as the signal to hand out stubs.
	 */
	static class ClassData implements GenericData 
	{
		private Type   superclass;
		private TypeVariable<?>[] typeparams;
		private Type[] interfaces;
		
		public TypeVariable<?>[] getTypeParams()
		{
			return typeparams;
		}
	}
	
	/**
	 * Used for both Method and Constructor keys; typeparams is null during the same parse window
	 * as in ClassData.
	 */
	static class MethodData implements GenericData 
	{
		private TypeVariable<?>[] typeparams;
		private Type   returns;
		private Type[] parameters;
		private Type[] exceptions;
		
		public TypeVariable<?>[] getTypeParams()
		{
			return typeparams;
		}
	}
	
	static class FieldData implements GenericData
	{
		private Type type;
		/**
		 * Fields declare no type parameters, so one shared empty array serves every instance. It
		 * is never null, so field lookups never produce stubs.
		 */
		private static final TypeVariable<?>[] ZLA = new TypeVariable[0];
		
		public TypeVariable<?>[] getTypeParams()
		{
			return ZLA;
		}
	}
	
	/**
	 * Cursor over a signature string. peek past the end throws StringIndexOutOfBoundsException, so
	 * a truncated signature fails that way rather than with GenericSignatureFormatError.
	 */
	static class Sig
	{
		private String signature;
		private int    index;
		
		public Sig(String sig)
		{
			signature = sig;
		}
		
		public char peek()
		{
			return signature.charAt(index);
		}
		
		public void skip(int len)
		{
			index += len;
		}
		
		public int pos()
		{
			return index;
		}
		
		public String substring(int start, int end)
		{
			return signature.substring(start,end);
		}
		
		public boolean available()
		{
			if (index < signature.length())
				return true;
			return false;
		}
		
		public int length()
		{
			return signature.length();
		}
	}
	
	// Need to create TypeVariable objects that are incompletely initialized.
	// They need to hold the object pointer for call-backs.
	static class TypeVariableStub implements Type
	{
		private String name;
		private Object obj;
		
		public TypeVariableStub(String name, Object obj)
		{
			this.name = name;
			this.obj = obj;
		}
	}
	

	/**
	 * All entry points synchronize on this class because the parsers read and write the shared
	 * WeakHashMap, which has no locking of its own.
	 */
	public static synchronized Type getClassSuperclass(Class klass, String signature)
	{
		ClassData data = (ClassData) cached(klass);
		
		// Not yet created, parse the signature.
		if (data == null)
			data = parseClassSignature(klass,signature);
		
		return data.superclass;
	}
	
	public static synchronized TypeVariable<?>[] getClassTypeParameters(Class klass, String signature)
	{
		ClassData data = (ClassData) cached(klass);
		
		// Not yet created, parse the signature.
		if (data == null)
			data = parseClassSignature(klass,signature);
		
		return data.typeparams;
	}
	
	public static synchronized Type[] getClassInterfaces(Class klass, String signature)
	{
		ClassData data = (ClassData) cached(klass);
		
		// Not yet created, parse the signature.
		if (data == null)
			data = parseClassSignature(klass,signature);
		
		return data.interfaces;
	}
	
	/**
	 * meth is a Method or a Constructor; parseClassTypeSignature casts any non-Class key to Member
	 * to find its class loader.
	 */
	public static synchronized TypeVariable<?>[] getMethodTypeParameters(Object meth, String signature)
	{
		MethodData data = (MethodData) cached(meth);
		
		// Not yet created, parse the signature.
		if (data == null)
			data = parseMethodSignature(meth,signature);
		
		return data.typeparams;
	}
	
	public static synchronized Type[] getMethodParameterTypes(Object meth, String signature)
	{
		MethodData data = (MethodData) cached(meth);
		
		// Not yet created, parse the signature.
		if (data == null)
			data = parseMethodSignature(meth,signature);
		
		return data.parameters;
	}
	
	public static synchronized Type[] getMethodExceptionTypes(Object meth, String signature)
	{
		MethodData data = (MethodData) cached(meth);
		
		// Not yet created, parse the signature.
		if (data == null)
			data = parseMethodSignature(meth,signature);
		
		return data.exceptions;
	}
	
	public static synchronized Type getMethodReturnType(Method meth, String signature)
	{
		MethodData data = (MethodData) cached(meth);
		
		// Not yet created, parse the signature.
		if (data == null)
			data = parseMethodSignature(meth,signature);
		
		return data.returns;
	}
	
	public static synchronized Type getFieldType(Field field, String signature)
	{
		FieldData data = (FieldData) cached(field);
		
		// Not yet created, parse the signature.
		if (data == null)
			data = parseFieldSignature(field,signature);
		
		return data.type;
	}
	
	// ClassSignature :: FormalTypeParameters? SuperclassSignature SuperInterfaceSignatures*
	
	// Parses the class signature and caches the result for the class
	private static ClassData parseClassSignature(Object obj, String signature)
	{
		Sig    s  = new Sig(signature);
		ClassData cd = new ClassData();
		
		// The entry is cached before typeparams is set. A bound naming a parameter of this same
		// declaration, e.g. <T:Ljava/lang/Comparable<TT;>;>, then yields a TypeVariableStub
		// instead of failing.
		genData.put(obj,new SoftReference(cd));
		// A signature that fails to parse leaves no half-built entry behind.
		try
		{
			cd.typeparams = parseFormalTypeParameters(obj, s);
			// This must run after typeparams is assigned, so that each stub's lookup finds the
			// finished list.
			fixupTypeParameters(cd.typeparams);
			cd.superclass = parseClassTypeSignature(obj, s);
		
			ArrayList interfaces = new ArrayList();
			// Everything after the superclass is a super-interface; an empty remainder gives a
			// zero-length array.
			while (s.available())
				interfaces.add(parseClassTypeSignature(obj,s));
		
			cd.interfaces = new Type[interfaces.size()];
			interfaces.toArray(cd.interfaces);
		}
		catch (RuntimeException | Error e)
		{
			genData.remove(obj);
			throw e;
		}
		return cd;
	}
	
	// MethodSignature :: FormalTypeParameters? MethodTypeParameter* ReturnType ThrowsSignature*
	private static MethodData parseMethodSignature(Object obj, String signature)
	{
		Sig    s  = new Sig(signature);
		MethodData md = new MethodData();
		
		// Cached before parsing, as in parseClassSignature, so self-referencing bounds become
		// stubs.
		genData.put(obj,new SoftReference(md));
		try
		{
			md.typeparams  = parseFormalTypeParameters(obj,s);
			fixupTypeParameters(md.typeparams);
			md.parameters  = parseMethodParameters(obj, s);
			// 'V' is accepted only here; parseTypeSignature rejects it. E.g.
			// <T:Ljava/lang/Object;>(TT;)V^Ljava/io/IOException; gives one parameter T, void, and one
			// exception.
			if (s.peek() == 'V')
			{
				s.skip(1);
				md.returns = void.class;
			}
			else
				md.returns = parseTypeSignature(obj,s);
		
			ArrayList ex = new ArrayList();
			while (s.available())
			{
				// Each thrown type must be prefixed by '^' and be a class type or a type variable.
				if (s.peek() != '^')
					throw new GenericSignatureFormatError();
				s.skip(1);
				switch (s.peek())
				{
				case 'T':
					ex.add(parseTypeVariableSignature(obj,s));
					break;
				case 'L':
					ex.add(parseClassTypeSignature(obj,s));
					break;
				default:
					throw new GenericSignatureFormatError();
				}
			}
			md.exceptions = new Type[ex.size()];
			ex.toArray(md.exceptions);
		}
		catch (RuntimeException | Error e)
		{
			genData.remove(obj);
			throw e;
		}
		
		return md;
	}
	
	// FieldSignature :: ReferentTypeSignature
	private static FieldData parseFieldSignature(Object obj, String signature)
	{
		Sig    s    = new Sig(signature);
		FieldData fd = new FieldData();
		
		genData.put(obj,new SoftReference(fd));
		try
		{
			fd.type     = parseFieldTypeSignature(obj,s);
		}
		catch (RuntimeException | Error e)
		{
			genData.remove(obj);
			throw e;
		}
		
		return fd;
	}
	
	
	// FormalTypeParameters :: '<' FormalTypeParameter+ '>'
	private static TypeVariable[] parseFormalTypeParameters(Object type, Sig s)
	{
		// With no '<' there are no formal parameters: the result is an empty array, never null.
		if (s.peek() != '<')
			return new TypeVariable[0];
		
		s.skip(1);
		ArrayList formals = new ArrayList();
		
		// The grammar needs at least one parameter, so one is parsed before '>' is tested.
		while (true)
		{
			formals.add(parseFormalTypeParameter(type,s));
			if (s.peek() == '>')
				break;
		}
		s.skip(1);
		
		TypeVariable[] ftp = new TypeVariable[formals.size()];
		formals.toArray(ftp);
		return ftp;
	}
	
	// Setup all the bounds for the type variables now that they are fully formed.
	// TypeVariableStubs will get replaced with the real TypeVariable.
	private static void fixupTypeParameters(TypeVariable[] tv)
	{
		for (TypeVariable t : tv)
		{
			Type[] bounds = t.getBounds();
			for (int i = 0, l = bounds.length; i < l; i++)
				bounds[i] = fixupType(bounds[i]);
		}
	}
	
	private static Type fixupType(Type in)
	{
		if (in instanceof ParameterizedType)
		{
			// The arguments themselves, not the copy getActualTypeArguments gives.
			Type[] p = ((ParameterizedTypeImpl) in).typeArguments;
			for (int i = 0; i < p.length; i++)
				p[i] = fixupType(p[i]);
		}
		else if (in instanceof WildcardType)
		{
			WildcardType wt = (WildcardType) in;
			Type[] p = wt.getLowerBounds();
			for (int i = 0; i < p.length; i++)
				p[i] = fixupType(p[i]);
			p = wt.getUpperBounds();
			for (int i = 0; i < p.length; i++)
				p[i] = fixupType(p[i]);
			
		}
		else if (in instanceof GenericArrayTypeImpl)
		{
			GenericArrayTypeImpl at = (GenericArrayTypeImpl) in;
			at.component = fixupType(at.component);
		}
		else if (in instanceof TypeVariableStub)
		{
			// The stub is looked up again by name on the same object. That object's typeparams are
			// set by now, so the real variable is found.
			TypeVariableStub ts = (TypeVariableStub) in;
			in = lookupTypeParameter(ts.obj,ts.name);
		}
		return in;
	}
	
	// FormalTypeParameter :: Identifier ':' FieldTypeSignature? (':' FieldTypeSignature)*
	private static TypeVariable parseFormalTypeParameter(Object obj, Sig s)
	{
		// The name runs up to the first ':'. The class bound may be empty: T::Ljava/lang/Runnable;
		// gives one interface bound, and T:Ljava/lang/Object; gives one class bound.
		int pos = s.pos();
		while (s.peek() != ':')
			s.skip(1);
		String name = s.substring(pos, s.pos());
		ArrayList bounds = new ArrayList();
		s.skip(1);
		
		if (s.peek() != ':')
			bounds.add(parseFieldTypeSignature(obj,s));
		
		while (s.peek() == ':')
		{
			s.skip(1);
			bounds.add(parseFieldTypeSignature(obj,s));
		}
		Type[] b = new Type[bounds.size()];
		bounds.toArray(b);
		// The cast needs a Class, Method or Constructor. Field signatures never reach formal
		// parameters.
		return new TypeVariableImpl(b,(GenericDeclaration) obj, name);
	}
	
	// FieldTypeSignature :: ClassTypeSignature | ArrayTypeSignature | TypeVariableSignature
	private static Type parseFieldTypeSignature(Object obj, Sig s)
	{
		Type t = null;
		
		switch (s.peek())
		{
		case 'L':
			t = parseClassTypeSignature(obj,s);
			break;
		case '[':
			t = parseArrayTypeSignature(obj,s);
			break;
		case 'T':
			t = parseTypeVariableSignature(obj,s);
			break;
		default:
			throw new GenericSignatureFormatError();
		}
		
		return t;
	}
	
	// ClassTypeSignature :: 'L' PackageSpecifier? SimpleClassTypeSignature ClassTypeSignatureSuffix* ';'
	private static Type parseClassTypeSignature(Object obj, Sig s)
	{
		Type[] types    = null;
		StringBuffer sb = new StringBuffer(s.length());
		Type   enclosing = null;
		
		// A class resolves names with its own loader; a member uses its declaring class's loader.
		ClassLoader cl;
		if (obj instanceof Class)
			cl = ((Class)obj).getClassLoader();
		else
			cl = ((Member)obj).getDeclaringClass().getClassLoader();
		
		s.skip(1);
		
		// This builds the binary name: '/' becomes '.', and '.' or '$' closes the outer level and
		// appends '$'. E.g. Ljava/util/Map$Entry<TK;TV;>; loads java.util.Map as the owner and
		// returns Map$Entry<K,V>.
		while (s.peek() != ';')
		{
			char ch = s.peek();
			
			switch (ch)
			{
			case '<':
				// A second argument list at one level, with no '.' or '$' in between, is
				// malformed.
				if (types != null)
					throw new GenericSignatureFormatError();
				types = parseTypeArguments(obj,s);
				break;
			case '/': // Convert package separator.
				s.skip(1);
				sb.append('.');
				break;
			case '.': // Seen an inner type. Need to create the ParameterizedType
				// and switch the current enclosing type at this level.
				enclosing = ParameterizedTypeImpl.create(types,enclosing,sb.toString(),cl);
				types = null;
				s.skip(1);
				sb.append('$');
				break;
			case '$': // Seen an inner type. Need to create the ParameterizedType
				// and switch the current enclosing type at this level.
				enclosing = ParameterizedTypeImpl.create(types,enclosing,sb.toString(),cl);
				types = null;
				s.skip(1);
				sb.append('$');
				break;
			default:
				s.skip(1);
				sb.append(ch);
			}
		}
		s.skip(1);
		return ParameterizedTypeImpl.create(types,enclosing,sb.toString(),cl);
	}
	
	// ArrayTypeSignature :: '[' TypeSignature
	private static Type parseArrayTypeSignature(Object obj, Sig s)
	{
		Type t = null;
		s.skip(1);
		switch(s.peek())
		{
		case 'B': t = new GenericArrayTypeImpl(byte.class);    s.skip(1); break;
		case 'C': t = new GenericArrayTypeImpl(char.class);    s.skip(1); break;
		case 'D': t = new GenericArrayTypeImpl(double.class);  s.skip(1); break;
		case 'F': t = new GenericArrayTypeImpl(float.class);   s.skip(1); break;
		case 'I': t = new GenericArrayTypeImpl(int.class);     s.skip(1); break;
		case 'J': t = new GenericArrayTypeImpl(long.class);    s.skip(1); break;
		case 'L':
		case 'T':
		case '[':
			t = new GenericArrayTypeImpl(parseFieldTypeSignature(obj,s));
			break;
		case 'S': t = new GenericArrayTypeImpl(short.class);   s.skip(1); break;
		case 'Z': t = new GenericArrayTypeImpl(boolean.class); s.skip(1); break;
		default:
			throw new GenericSignatureFormatError();
		}
		return t;
	}
	
	// TypeVariableSignature :: 'T' Identifier ';'
	private static Type parseTypeVariableSignature(Object obj, Sig s)
	{
		// pos is at the leading 'T', hence pos+1: TKEY; yields KEY.
		int pos = s.pos();
		while (s.peek() != ';')
			s.skip(1);
		String id = s.substring(pos+1,s.pos());
		s.skip(1);
		return lookupTypeParameter(obj,id);
	}
	
	/**
	 * Walks outward through enclosing classes and returns null once the outermost one has been
	 * searched.
	 */
	private static Type lookupClassTypeParameter(Class<?> klass, String id)
	{
		if (klass == null)
			return null;
		
		TypeVariable[] params = klass.getTypeParameters();
		for (int i = 0; i < params.length; i++)
		{
			if (id.equals(params[i].getName()))
				return params[i];
		}
		// A local or anonymous class may use the type parameters of its enclosing method or constructor.
		Type t = lookupDeclarationTypeParameter(klass.getEnclosingMethod(), id);
		if (t == null)
			t = lookupDeclarationTypeParameter(klass.getEnclosingConstructor(), id);
		if (t != null)
			return t;
		// Search the parents until we reach the end.
		return lookupClassTypeParameter(klass.getEnclosingClass(),id);
	}
	
	private static Type lookupDeclarationTypeParameter(GenericDeclaration decl, String id)
	{
		if (decl == null)
			return null;
		for (TypeVariable tv : decl.getTypeParameters())
			if (id.equals(tv.getName()))
				return tv;
		return null;
	}
	
	// Search for the type parameter name in the declarations, if it can't
	// be found there then search the enclosing classes.
	private static Type lookupTypeParameter(Object obj, String id)
	{
		// Look up id in list of formal parameters
		GenericData gd = (GenericData) cached(obj);
		if (gd != null)
		{
			// params is null only while this same object's formal parameters are being parsed.
			// fixupTypeParameters resolves the stub afterwards.
			TypeVariable[] params = gd.getTypeParams();
			// May be a classtemplate stub, need to complete, then redo.
			if (params == null)
				return new TypeVariableStub(id,obj);
			for (int i = 0; i < params.length; i++)
				if (id.equals(params[i].getName()))
					return params[i];
		}
		
		// The fallback starts at the declaring class for members, and at the class itself for a
		// Class, so its enclosing method or constructor is searched too. No match anywhere throws
		// MalformedParameterizedTypeException.
		Class klass = null;
		if (obj instanceof Method)
			klass = ((Method)obj).getDeclaringClass();
		else if (obj instanceof Constructor)
			klass = ((Constructor)obj).getDeclaringClass();
		else if (obj instanceof Field)
			klass = ((Field)obj).getDeclaringClass();
		else if (obj instanceof Class)
			klass = (Class) obj;
		Type t = lookupClassTypeParameter(klass, id);
		if (t != null)
			return t;
		throw new MalformedParameterizedTypeException();
	}
	
	// TypeArguments :: '<' TypeArgument+ '>'
	private static Type[] parseTypeArguments(Object obj, Sig s)
	{
		ArrayList args = new ArrayList();
		
		s.skip(1);
		while (true)
		{
			if (s.peek() == '>')
			{
				s.skip(1);
				break;
			}
			// '+' gives ? extends T (upper T, no lower). '-' gives ? super T with Object as the
			// upper bound. '*' gives ? with only Object.
			switch (s.peek())
			{
			case '+': // Extends wildcard
				s.skip(1);
				Type t = parseFieldTypeSignature(obj,s);
				args.add(new WildcardTypeImpl(new Type[0], new Type[] {t}));
				break;
			case '-': // Super wildcard
				s.skip(1);
				t = parseFieldTypeSignature(obj,s);
				args.add(new WildcardTypeImpl(new Type[] {t}, new Type[] { Object.class }));
				break;
			case '*': // Unbound wildcard.
				s.skip(1);
				args.add(new WildcardTypeImpl(new Type[] {}, new Type[] { Object.class }));
				break;
			default:
				t = parseFieldTypeSignature(obj,s);
				args.add(t);
				break;
			}
		}
		Type[] a = new Type[args.size()];
		args.toArray(a);
		return a;
	}
	
	private static Type[] parseMethodParameters(Object obj, Sig s)
	{
		// Parameters sit between '(' and ')' and may be primitive; '()' yields an empty array.
		if (s.peek() != '(')
			throw new GenericSignatureFormatError();
		
		s.skip(1);
		
		ArrayList args = new ArrayList();
		
		while (s.peek() != ')')
			args.add(parseTypeSignature(obj,s));
		
		s.skip(1);
		
		Type[] t = new Type[args.size()];
		args.toArray(t);
		return t;
	}
	
	/**
	 * Accepts base and reference types but not 'V', which only parseMethodSignature handles.
	 */
	private static Type parseTypeSignature(Object obj, Sig s)
	{
		Type t = null;
		
		switch (s.peek())
		{
		case 'B': t = byte.class;    s.skip(1); break;
		case 'C': t = char.class;    s.skip(1); break;
		case 'D': t = double.class;  s.skip(1); break;
		case 'F': t = float.class;   s.skip(1); break;
		case 'I': t = int.class;     s.skip(1); break;
		case 'J': t = long.class;    s.skip(1); break;
		case 'L':
		case 'T':
		case '[': t = parseFieldTypeSignature(obj,s); break;
		case 'S': t = short.class;   s.skip(1); break;
		case 'Z': t = boolean.class; s.skip(1); break;
		default:
			throw new GenericSignatureFormatError();
		}
		return t;
	}
}
