package COM.velvivia.generics;

import java.lang.reflect.GenericSignatureFormatError;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Built only through create, which returns a plain Class when there are neither type arguments nor
 * an owner.
 */
class ParameterizedTypeImpl implements ParameterizedType
{
	Type[] typeArguments;
	private Type ownerType;
	private Class<?> rawType;
	
	private ParameterizedTypeImpl(Type[] typeArguments, Type ownerType,
			Class<?> rawType)
	{
		this.typeArguments = typeArguments;
		this.ownerType  = ownerType;
		this.rawType    = rawType;
	}
	
	public static Type create(Type[] typeArguments, Type ownerType,
			String name, ClassLoader cl)
	{
		Class<?> r = null;
		try
		{
			// Load the class without initializing it.
			r = Class.forName(name,false,cl);
		}
		catch (ClassNotFoundException e)
		{
			// A class that cannot be loaded is reported as a signature format error, with the
			// lookup failure kept as the cause.
			GenericSignatureFormatError gsfe = new GenericSignatureFormatError();
			gsfe.initCause(e);
			throw gsfe;
		}
		
		// An inner class of a parameterized owner, such as Outer<T>.Inner, still becomes a
		// ParameterizedTypeImpl with an empty argument list.
		if (typeArguments == null)
		{
			// If there isn't any type arguments and no owner, then the type
			// is a special case and it is simply a Class object of the Class
			// found. Otherwise create a new empty list of parameters and drop
			// through to creation of the ParameterizedTypeImpl object.
			if (ownerType == null)
				return r;
			else
				typeArguments = new Type[] {};
		}
		return new ParameterizedTypeImpl(typeArguments, ownerType, r);
	}
	
	public Type[] getActualTypeArguments()
	{
		// Returns a copy, so changing it leaves this type's arguments unchanged.
		return typeArguments.clone();
	}
	
	public Type getOwnerType()
	{
		return ownerType;
	}
	
	public Type getRawType()
	{
		return rawType;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		
		if (!(obj instanceof ParameterizedTypeImpl))
			return false;
		
		ParameterizedTypeImpl o = (ParameterizedTypeImpl) obj;
		
		if (!Arrays.equals(typeArguments, o.typeArguments))
			return false;
		if (!(rawType == null ? o.rawType == null : rawType.equals(o.rawType)))
			return false;
		if (!(ownerType == null ? o.ownerType == null : ownerType.equals(o.ownerType)))
			return false;
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(typeArguments) ^ rawType.hashCode() ^ (ownerType == null ? 0 : ownerType.hashCode());
	}
	
	/**
	 * Prints either a fully-qualified name or a simple name.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// This attempts to build a fully qualified type name.
		if (ownerType != null)
		{
			if (ownerType instanceof Class)
			{
				sb.append(((Class) ownerType).getName());
				sb.append('.');
				sb.append(rawType.getSimpleName());
			}
			else
			{
				// A parameterized owner prints through its own toString, followed by the simple
				// name, e.g. Outer<T>.Inner.
				sb.append(ownerType.toString());
				sb.append('.');
				sb.append(rawType.getSimpleName());
			}
		}
		else
			sb.append(rawType.getName());
		
		if (typeArguments.length > 0)
		{
			sb.append('<');
			for (int i = 0; i < typeArguments.length; i++)
			{
				if (i > 0)
					sb.append(", ");
				// Class arguments print by binary name and others by toString, separated by ", ".
				sb.append(typeArguments[i] instanceof Class ? 
						((Class)typeArguments[i]).getName() : 
							typeArguments[i].toString());
			}
			sb.append('>');
		}
		return sb.toString();
	}
}
