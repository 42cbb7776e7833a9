package co.solvonix.cobrowse;

/**
 * Configuration parameters for Cobrowse that can be set during initialization.
 *
 * <p>This class allows customization of various Cobrowse settings to tailor
 * the session behavior to specific integration requirements.</p>
 *
 */
public final class CobrowseConfig {
    public String license;
    public String region;
    public boolean autoInitiate;
    public String reference;
    public boolean enableLogs;
    public boolean maskAllInputFields;

    /**
     * Trims the reference, strips tags from it and limits it to 200 characters.
     */
    public static String sanitize(String reference) {
        // Null in, null out, so setReference(null) stores null.
        if (reference == null) return null;

        reference = reference.trim();
        // Removes every "<...>" span, whatever the tag; a lone '<' with no closing '>' stays.
        // Example: " <b>Order 42</b> " becomes "Order 42".
        reference = reference.replaceAll("<[^>]*>", "");

        // The limit applies after tag removal and counts UTF-16 chars, not code points.
        if (reference.length() > 200) {
            reference = reference.substring(0, 200);
        }

        return reference;
    }

    /**
     * Returns the Cobrowse license key used to initialize the Cobrowse SDK.
     *
     * @return The Cobrowse license key as a String.
     */
    public String getLicense() {
        return license;
    }

    /**
     * Returns the Cobrowse region used to initialize the Cobrowse SDK.
     *
     * @return The Cobrowse region as a String.
     */
    public String getRegion() {
        return region;
    }

    /**
     * Returns whether the SDK is configured for automatic session initiation.
     *
     * @return true if auto-initiate is enabled.
     */
    public boolean isAutoInitiate() {
        return autoInitiate;
    }

    /**
     * Returns the default session reference string.
     *
     * @return The session reference as a String.
     */
    public String getReference() {
        return reference;
    }

    /**
     * Returns whether internal SDK logs are enabled.
     *
     * @return true if internal logs are enabled.
     */
    public boolean isEnableLogs() {
        return enableLogs;
    }

    /**
     * Returns whether all input fields are always masked.
     *
     * @return true if input fields are always masked.
     */
    public boolean isMaskAllInputFields() {
        return maskAllInputFields;
    }

    /**
     * Builder class for constructing {@link CobrowseConfig} instances.
     *
     * <p>Provides a fluent API for setting various configuration options.</p>
     */
    public static class Builder {
        public String license = "";
        public String region = "us";
        public boolean autoInitiate = true;
        public String reference = "";
        public boolean maskAllInputFields = false;

        /**
         * Sets the license key.
         *
         * @param license The license key as a String.
         */
        public Builder setLicense(String license) {
            // License and region are stored unchecked; null is accepted.
            this.license = license;
            return this;
        }

        /**
         * Sets the region where the license key has been issued.
         *
         * <p>If not set, the region is bound to <code>us</code>.</p>
         *
         * @param region The region as a String.
         */
        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        /**
         * Sets the default reference.
         *
         * <p>The reference is trimmed, stripped of tags and limited to 200 characters.</p>
         *
         * @param reference The session reference as a String.
         */
        public Builder setReference(String reference) {
            // Only this setter sanitizes; assigning the public reference field directly keeps the
            // raw value.
            this.reference = CobrowseConfig.sanitize(reference);
            return this;
        }

        /**
         * Sets whether the SDK should automatically initiate sessions.
         *
         * @param autoInitiate true if auto-initiate is enabled.
         */
        public Builder setAutoInitiate(boolean autoInitiate) {
            this.autoInitiate = autoInitiate;
            return this;
        }

        /**
         * Sets whether to mask all input fields.
         *
         * @param maskAllInputFields true if all input fields should be masked.
         */
        public Builder setMaskAllInputFields(boolean maskAllInputFields) {
            this.maskAllInputFields = maskAllInputFields;
            return this;
        }

        /**
         * Builds and returns the {@link CobrowseConfig} instance.
         *
         * @return A new instance of {@link CobrowseConfig}.
         */
        public CobrowseConfig build() {
            // Copies the builder's current values; later builder changes do not affect a built
            // config.
            CobrowseConfig config = new CobrowseConfig();

            config.license = this.license;
            config.region = this.region;
            config.autoInitiate = this.autoInitiate;
            config.reference = this.reference;
            // There is no builder setting for logs; every built config has enableLogs true.
            config.enableLogs = true;
            config.maskAllInputFields = this.maskAllInputFields;

            return config;
        }
    }
}
