package com.cyvevo.mytivimate;

/**
 * Automatic build-time configuration.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyvevo.mytivimate";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 110;
    public static final String VERSION_NAME = "0.7.27";
    public static final boolean LICENSE_ENABLED = true;
    public static final boolean LICENSE_TEST_MODE = false;
    public static final String LICENSE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0HQWGPYEBKHW1WJKWMBlEADSJKfhu+mCPIGUtz47WP5+YEhRxFxwp1TqSRzWMhp2OGSaXOru3n4TqQsQf7fKJ6f2d2BtuG4CTGKWwMHN8nsSHwGmG6FPlJ4dgzOP9uVTV+8HIX45gWzQgUdYsB/a0GF2fThyKO+fHWnE+w3aTzvJJT56CsgqpB1wDOMohEMV6YKePEH1gkr8NjHWGatv/uZdZEudnalqdlRDDrud8dcUuOUPhUZYMwABxl1lL9S0dAN2O8hCp3mNQKGzNMae48U4PMkLHy6zA8z8fZrB/nfmtuE4p43T6T8JFaRihIiGREbRDVGWhz6qk7GZoLLbDz7dl3Cnq5NJGa5/vTse7esNfwSxJZLHSP";
    public static final String LICENSE_ORIGIN = "https://license-server.example";
}
