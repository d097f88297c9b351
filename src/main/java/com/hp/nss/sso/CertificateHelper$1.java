/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.hp.nss.sso;

class CertificateHelper$1 {}
