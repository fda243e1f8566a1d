package COM.velvivia.pvm;

/**
 * This interface identifies classes that should be allocated in the static heap
 * 
 */
public interface AllocateStatic extends COM.velvivia.PercClassLoader.AllocateStatic
{
}
