package COM.velvivia.generics;

import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public class TypeVariableImpl<D extends GenericDeclaration> implements TypeVariable<D>{
    private Type[] bounds;
    private D declaration;
    private String name;

    public TypeVariableImpl(Type[] bounds, D declaration, String name){
	this.bounds = bounds;
	this.declaration = declaration;
	this.name = name;
    }

    /**
     * Returns the stored array itself, not a copy; fixupTypeParameters relies on this to replace
     * stubs in place.
     */
    public Type[] getBounds(){
	return bounds;
    }

    public D getGenericDeclaration(){
	return declaration;
    }

    public String getName(){
	return name;
    }

    @Override
    public String toString(){
	// Prints only the name, e.g. T, without its bounds.
	return (String) getName();
    }

}
