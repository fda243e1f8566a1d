/*
 * Represents a wildcard type argument by its lower and upper bound arrays, comparing and hashing
 * them element by element and printing them in Java source form.
 */
package COM.velvivia.generics;

import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Arrays;

public class WildcardTypeImpl implements WildcardType{
    private Type[] lowerBounds;
    private Type[] upperBounds;

    public WildcardTypeImpl(Type[] lowerBounds, Type[] upperBounds){
	this.lowerBounds = lowerBounds;
	this.upperBounds = upperBounds;
    }
    
    /**
     * Returns the stored array itself, so GenericsFactory's fixupType can replace stubs in it in
     * place.
     */
    public Type[] getLowerBounds(){
	return lowerBounds;
    }

    public Type[] getUpperBounds(){
	return upperBounds;
    }

    @Override
    public boolean equals(Object obj){
	return obj instanceof WildcardType && Arrays.equals(lowerBounds, ((WildcardType) obj).getLowerBounds())
	    && Arrays.equals(upperBounds, ((WildcardType) obj).getUpperBounds());
    }

    @Override
    public int hashCode(){
	return Arrays.hashCode(lowerBounds) ^ Arrays.hashCode(upperBounds);
    }

    @Override
    public String toString(){
	StringBuffer sb = new StringBuffer("?");
	// Only the first bound is printed; with no lower bound, upperBounds needs at least one
	// element, and {Object.class} alone gives plain "?".
	if (lowerBounds.length > 0){
	    sb.append(" super ");
	    sb.append((lowerBounds[0] instanceof Class) ? ((Class) lowerBounds[0]).getName() : lowerBounds[0]);
	} else if (upperBounds[0] instanceof Class) {
	    if (upperBounds[0] != Object.class){
		sb.append(" extends ");
		sb.append(((Class) upperBounds[0]).getName());
	    }
	}
	else {
	    sb.append(" extends ");
	    sb.append(upperBounds[0]);
	}

	return sb.toString();
    }

}
