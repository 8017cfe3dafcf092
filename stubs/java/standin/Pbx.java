/*
 * Stand-in for the PBX the SDK talks to: whoever plays the PBX (a test, or the start's script) tells
 * the native SIP library stand-in (stubs/native/libylsdk.c) which extensions it has, and clears its
 * state between runs.
 */
package standin;

public final class Pbx {

    static {
        System.loadLibrary("ylsdk");
    }

    private Pbx() {}

    /** The PBX at host (serial number sn) has this extension with this password. */
    public static native void addAccount(String host, String sn, String extension, String password);

    /** Forgets accounts, login, registration, calls, rooms, CDRs and push info. */
    public static native void reset();
}
