/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * marker interface for a class whose methods the VM's compiler does not inline. The host JVM
 * has no such distinction and ignores it.
 */
package COM.velvivia.PercClassLoader;

public interface DoNotInline {
}
