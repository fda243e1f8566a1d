/*
 * Stand-in for the VM's verifier (not part of the class library): the verifier
 * the VM installs when bytecode verification is on. VM.enableVerifier creates
 * one by name and hands it to the VM; the host JVM verifies by its own options.
 */
package COM.velvivia.verifier;

public class BytecodeVerifier {
    public BytecodeVerifier() {
    }
}
