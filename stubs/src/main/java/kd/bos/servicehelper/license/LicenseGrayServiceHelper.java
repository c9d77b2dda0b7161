// Stand-in for the host platform: grey-release licence checks. The stand-in holds no licence, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseGrayServiceHelper {
    /** Always refuses: no key, setting or data grants a licence in the stand-in. */
    public static LicenseCheckResult checkGrayLicense(String featureId) {
        return new LicenseCheckResult(false, "no grey-release licence for " + featureId + " (the stand-in holds no licence)");
    }
}
