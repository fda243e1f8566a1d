/*
 * Stand-in for the VM's Java-side class model (not part of the class library):
 * the linker's helpers. fleshOut gives a preloaded skeleton class the
 * definition of the class that was loaded for it.
 */
package COM.velvivia.PercClassLoader;

public class Toolkit {
    Toolkit() {
    }

    public void fleshOut(PercClass real, PercClass skeleton, ClassLoader loader) {
        skeleton.name = real.name;
        skeleton.access_flags = real.access_flags;
        skeleton.super_class = real.super_class;
        skeleton.component_type = real.component_type;
        skeleton.declared_classes = real.declared_classes;
        skeleton.methods = real.methods;
        skeleton.fields = real.fields;
        skeleton.field_names = real.field_names;
        skeleton.class_loader = real.class_loader;
        skeleton.init_index = real.init_index;
        skeleton.src_file = real.src_file;
        skeleton.state = real.state;
    }
}
