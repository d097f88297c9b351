/*
 * Prints the implementation title, version and vendor recorded for this class's package. Each
 * value prints as "null" when the package has no such manifest attribute.
 */
package com.hp.nss.sal.device.borg;

public class Hello {
    public static void main(String [] args) {
        Package myPackage = Hello.class.getPackage();
        System.out.println("Title   = " + myPackage.getImplementationTitle());
        System.out.println("Version = " + myPackage.getImplementationVersion());
        System.out.println("Vendor  = " + myPackage.getImplementationVendor());
    }
}
