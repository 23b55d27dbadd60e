// Stand-in UPM: the plug-in has no licence. Only a test's own call may set one; no start option, setting or data file can.
package standin.upm;

public final class Licences {
    private Licences() { }

    /** For tests only: gives the plug-in a valid licence (true) or takes it away (false). */
    public static void setLicensedForTest(boolean licensed) { throw new UnsupportedOperationException("TODO"); }
}
