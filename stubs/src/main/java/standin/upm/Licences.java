// Stand-in UPM: the plug-in has no licence. Only a test's own call may set one; no start option, setting or data file can.
package standin.upm;

public final class Licences {
    private static volatile boolean licensed;

    private Licences() { }

    /** For tests only: gives the plug-in a valid licence (true) or takes it away (false). */
    public static void setLicensedForTest(boolean licensed) { Licences.licensed = licensed; }

    /** Whether a test gave the plug-in a licence. */
    public static boolean isLicensed() { return licensed; }
}
