/*
 * Models the caller stack for access-control checks as a chain of frames built from native offset
 * data, each frame linked to its caller's frame. topFrame() turns the offset array into that
 * chain, and callers walk it with previousFrame(). Each frame reports the ProtectionDomain of its
 * method's class and whether it was entered through AccessController.doPrivileged. For a
 * privileged frame, privilegedContext() reads the AccessControlContext that was passed to
 * doPrivileged, fetched from the calling frame by native code.
 */
package COM.velvivia.security;

import COM.velvivia.PercClassLoader.Method;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.ProtectionDomain;

public final class StackFrame {
    private int pap_offset;
    private int npap_offset;
    public StackFrame previous_frame;

    
    private StackFrame(StackFrame _previous_frame, int _pap_offset, int _npap_offset) {
        previous_frame = _previous_frame;
        pap_offset = _pap_offset;
        npap_offset = _npap_offset;
    }
    // Was this stack-frame entered from a call to an AccessController doPrivileged method?
    public boolean isPrivileged() {
        if (previous_frame != null) {
            Method method = previous_frame.getMethod();
            // Matches any AccessController method whose name begins with doPrivileged, so every
            // overload counts.
            if (method.perc_class.getJLClass() == AccessController.class) {
                if (method.getName().startsWith("doPrivileged")) {
                    return true;
                }
            }
        }
        return false;
    }
    // what did that filthy AccessController pass as a second arg to doPrivileged()?
    // (returns null if not privileged).
    public AccessControlContext privilegedContext() {
        // Returns null for unprivileged frames and also for privileged ones whose doPrivileged
        // call took a single argument.
        return (isPrivileged() && previous_frame != null) ? previous_frame.getAccessControlContext() : null;
    }
    // Is there a previous stack-frame?
    public boolean hasPreviousFrame() {
        if (previous_frame != null) {
            return true;
        } else {
            return false;
        }
    }
    // Returns the previous stack-frame.
    public StackFrame previousFrame() {
        return previous_frame;
    }
    // what ProtectionDomain should be pushed onto the ProtectionDomain-stack when [a new] frame is entered?
    public ProtectionDomain getProtectionDomain() {
        // Uses the class of this frame's own method, not its caller's.
        return getPD(getMethod().perc_class.getJLClass());
    }
    // ============================================================================
    //                    static method to convert stack-frame offsets into frames 
    // ============================================================================
    public static StackFrame topFrame() {
        StackFrame prev_frame;
        StackFrame frame;

        int[] stack_walk = getFrameOffsets();

        prev_frame = null;
        // Entries come in pairs, npap offset then pap offset, and the last pair never becomes a
        // frame; an array of two or fewer entries yields null. For example, six entries build
        // frames from indices 0-1 and 2-3, and the second, linked to the first, is returned.
        for (int i = 0; i < (stack_walk.length - 2); i += 2) {
            frame = new StackFrame(prev_frame, stack_walk[i + 1], stack_walk[i]);
            prev_frame = frame;
        }

        return prev_frame;
    }

    /** 
     * Retrieve AccessControlContext - for use in doPrivileged().  This calls in a filthy manner
     * into the do_priv frame ('this') where the 2nd arg (AccessControlContext) is stored on the
     * stack. If there is no 2nd arg then null is returned, because num_p_args is not > 1.
     */
    private AccessControlContext getAccessControlContext() {
        AccessControlContext rv = null;

        if (getMethod().num_p_args > 1) {
            rv = getContext();
        }

        return rv;
    }
    
    // ==========================================================================
    //                             native methods 
    // ==========================================================================
    private native AccessControlContext getContext();
    public final native Method getMethod();
    public final native ProtectionDomain getPD(Class cl);
    private static native int[] getFrameOffsets();
}
