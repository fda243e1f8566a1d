package COM.velvivia.generics;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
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

    /**
     * The bounds as annotated types. A signature carries no type annotations, so
     * neither the bounds nor the variable have any.
     */
    public AnnotatedType[] getAnnotatedBounds(){
	AnnotatedType[] a = new AnnotatedType[bounds.length];
	for (int i = 0; i < a.length; i++) {
	    final Type t = bounds[i];
	    a[i] = new AnnotatedType() {
		public Type getType() { return t; }
		public <A extends Annotation> A getAnnotation(Class<A> c) { return null; }
		public Annotation[] getAnnotations() { return new Annotation[0]; }
		public Annotation[] getDeclaredAnnotations() { return new Annotation[0]; }
	    };
	}
	return a;
    }

    public <A extends Annotation> A getAnnotation(Class<A> c) { return null; }
    public Annotation[] getAnnotations() { return new Annotation[0]; }
    public Annotation[] getDeclaredAnnotations() { return new Annotation[0]; }

    @Override
    public String toString(){
	// Prints only the name, e.g. T, without its bounds.
	return getName();
    }

    /**
     * Equal by declaration and name: a variable parsed again after the softly held cache let go
     * of it equals the one handed out before.
     */
    @Override
    public boolean equals(Object o){
	return o instanceof TypeVariable && declaration.equals(((TypeVariable<?>) o).getGenericDeclaration())
	    && name.equals(((TypeVariable<?>) o).getName());
    }

    @Override
    public int hashCode(){
	return declaration.hashCode() ^ name.hashCode();
    }

}
