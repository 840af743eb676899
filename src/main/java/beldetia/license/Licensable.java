package beldetia.license;

/**
 * A licensed component.
 */
public interface Licensable {

    /**
     * Tells whether the component is licensed.
     */
    boolean isLicensed();

    /**
     * Sets the environment the licence is asked for.
     */
    void setLicenseEnvironment(String environment);
}
