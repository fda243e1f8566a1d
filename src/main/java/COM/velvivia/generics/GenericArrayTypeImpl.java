/*
 * Holds the component type of a generic array type, and bases equality and hashing on that
 * component alone.
 */
package COM.velvivia.generics;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

/**
 * An array type in a generic signature, such as T[] or List<String>[]. The
 * component is a Class (for a primitive or plain class element), a type
 * variable, a parameterized type or another array type.
 */
class GenericArrayTypeImpl implements GenericArrayType
{
	Type component;

	GenericArrayTypeImpl(Type component)
	{
		this.component = component;
	}

	public Type getGenericComponentType()
	{
		return component;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Any GenericArrayType with an equal component counts as equal, including ones this class
		// did not make.
		return obj instanceof GenericArrayType && component.equals(((GenericArrayType) obj).getGenericComponentType());
	}

	@Override
	public int hashCode()
	{
		return component.hashCode();
	}

	/**
	 * The component as ParameterizedTypeImpl prints a type argument, then "[]",
	 * e.g. T[], int[][] or java.util.List<java.lang.String>[].
	 */
	@Override
	public String toString()
	{
		// A Class component prints through getName, for example "java.lang.String[]"; any other
		// component prints through its own toString.
		return (component instanceof Class ? ((Class) component).getName() : component.toString()) + "[]";
	}
}
