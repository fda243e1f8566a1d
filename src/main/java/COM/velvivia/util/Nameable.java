/*
 * A single accessor; what name it returns is up to the implementer.
 */
package COM.velvivia.util;

/**
 * An object that carries a name; a timer's thread takes the name of a Timer
 * that is Nameable.
 */
public interface Nameable {

    String getName();
}
