package co.solvonix.cobrowse;

import java.util.HashMap;

/**
 * Specialized type of HashMap that always contains a licensekey property.
 */
@SuppressWarnings("serial")
public final class LicenseParams extends HashMap<String, String> {
    public LicenseParams() {
        super();
        // The key is read once, at construction, from the shared instance's config.
        put("licensekey", SolvonixCobrowse.getInstance().config.getLicense());
    }
}
