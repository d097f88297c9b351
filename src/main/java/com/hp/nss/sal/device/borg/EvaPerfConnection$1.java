/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.hp.nss.sal.device.borg;

class EvaPerfConnection$1 {}
