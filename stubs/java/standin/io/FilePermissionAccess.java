/*
 * Stand-in (not part of the class library): on HotSpot the JDK's security
 * code (AccessControlContext, through FilePermCompat) asks for the hook that
 * the JDK's FilePermission installs in SharedSecrets, to add or use a
 * permission's alternative path form. The library's FilePermission has no
 * such form: the permission stands as it is. The stand-in's natives
 * (stubs/native/io.c) install this hook when it is prepared.
 */
package standin.io;

import java.io.FilePermission;

import jdk.internal.access.JavaIOFilePermissionAccess;

public final class FilePermissionAccess implements JavaIOFilePermissionAccess {
    public FilePermission newPermPlusAltPath(FilePermission p) {
        return p;
    }

    public FilePermission newPermUsingAltPath(FilePermission p) {
        return p;
    }
}
