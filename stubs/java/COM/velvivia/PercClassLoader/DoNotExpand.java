/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * marker interface for a class the VM's compiler does not expand in line. The host JVM
 * has no such distinction and ignores it.
 */
package COM.velvivia.PercClassLoader;

public interface DoNotExpand {
}
