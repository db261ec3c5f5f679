/*
 * Exposes instance getters that each take a package name and return a string. In this code every
 * getter returns the empty string whatever it is given. The class has no state, so one instance
 * can serve any number of callers, as MessageHelper's single crypto field does.
 */
package openvpn.security.traffic;

/**
 * Stand-in for the app's generated hidden secrets, which are not rebuilt: no getter supplies a
 * hidden value; each returns an empty string.
 */
public class Secrets {
    /**
     * Like every getter below, this one never reads its argument, so null or any package name
     * gives the same result.
     */
    public String get0907a9e8d3d05cafbb0ed6e92b26a932(String packageName) {
        return "";
    }

    public String get0cd0ec5955f325c7587f7bda4554bcd6(String packageName) {
        return "";
    }

    public String get1301dd74e5b05526b70ee43ae42cb5c4(String packageName) {
        return "";
    }

    public String get16498eb79686a2dc2c552b15c2c1f7a0(String packageName) {
        return "";
    }

    public String get294ef20e05970de0c3cecab7e7456f65(String packageName) {
        return "";
    }

    public String get4b01a51dee9e3a205824aea188bb4a02(String packageName) {
        return "";
    }

    public String get4c0a51c7cda8932593d21e274efd1dff(String packageName) {
        return "";
    }

    public String get5c61c34891ec5879f6d658a16cf14e99(String packageName) {
        return "";
    }

    public String get62f4d31a85c0ec81587a1eaebe8c9d9a(String packageName) {
        return "";
    }

    public String get6bc7738a0c8132416105ddef25ae2a62(String packageName) {
        return "";
    }

    public String get6cf9409a3d91e55057d28a9114b6747a(String packageName) {
        return "";
    }

    public String get92a03cf1fe62000e7ec664610003135c(String packageName) {
        return "";
    }

    public String get92c9187569ad88ccba48952e1a84ea2d(String packageName) {
        return "";
    }

    public String getb65b9f0ca59ce4652474c1aa7e0f15ba(String packageName) {
        return "";
    }

    public String getc5c3b6f1606c45e7462a4fb4babec5f1(String packageName) {
        return "";
    }

    public String getcbed11059715f93431f4ab34e847ffb6(String packageName) {
        return "";
    }

    public String getd481ead82db228fcdb4ce10ae8910fbc(String packageName) {
        return "";
    }

    public String getf592b0b72720d22def62f7f174831e74(String packageName) {
        return "";
    }

    public String getf6c48a5d6d158317f37f73fb7a5fb7c8(String packageName) {
        return "";
    }

    public String getfb39e04e45558c0481b428be4277f04c(String packageName) {
        return "";
    }

    public String getfc96fdf7c6c6fa130dfdbc406b26e68a(String packageName) {
        return "";
    }

    public String getfe85113606297a309881305f512359e7(String packageName) {
        return "";
    }
}
