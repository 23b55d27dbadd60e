// Stand-in UPM: PluginLicenseManager. No licence (none) unless a test called Licences.setLicensedForTest(true); then a
// valid licence (a PluginLicense without error).
package standin.upm;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public final class StandinLicenseManager implements PluginLicenseManager {
    private static final PluginLicense VALID = new PluginLicense() {
        @Override public Option<LicenseError> getError() { return Options.none(); }
        @Override public String toString() { return "valid licence (set by a test)"; }
    };

    @Override public Option<PluginLicense> getLicense() { return Licences.isLicensed() ? Options.some(VALID) : Options.<PluginLicense>none(); }

}
