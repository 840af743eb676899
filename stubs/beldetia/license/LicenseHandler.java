/*
 * STAND-IN: the licence handler of the real product is not part of this code base.
 * This replacement always refuses: no key, setting or environment makes it pass.
 */
package beldetia.license;

/**
 * Stand-in licence handler that refuses every product.
 */
public class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Always false.
     */
    public boolean isLicensed(String product, String environment) {
        return false;
    }

    /**
     * Always throws, naming the product.
     */
    public void checkLicense(String product, String environment) {
        throw new SecurityException("No licence for " + product);
    }
}
