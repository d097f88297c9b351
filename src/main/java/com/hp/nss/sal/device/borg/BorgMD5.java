/*
 * Builds authorization strings by base64-encoding the username, a colon and a secret part. The
 * secret part is either the uppercase hex MD5 of "username:password" or a caller-supplied ACL
 * entry. Hashing uses MessageDigest; hex and base64 are hand-written and use the standard alphabet
 * with '=' padding.
 */
package com.hp.nss.sal.device.borg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
  *
  * Builds base64 encoded "username:md5hex" authorization strings.
  *
  */
public class BorgMD5
{

    /**
     * The password never appears directly: "user:pw" is hashed, and the result is "user:" plus 32
     * hex digits, base64-encoded. getBytes uses the platform default charset.
     */
    public static String getMD5Authorization( String username, String password )
    {
        String A0 = username + ":" + password;
        String A1 = toHex( digest( A0.getBytes() ));

        String A2 = username + ":" + A1;
        String ret = base64encode( A2.getBytes() );

        return ret;
    }

    /**
     * The ACL entry takes the place of the hex digest unchanged; nothing is hashed.
     */
    public static String getMD5AuthorizationFromAclEntry ( String username, String aclEntry  )
    {
        String A2 = username + ":" + aclEntry;
        String ret = base64encode( A2.getBytes() );

        return ret;        
    }

    private static final char[] hex =
           { '0', '1', '2', '3', '4',
             '5', '6', '7', '8', '9',
             'A', 'B', 'C', 'D', 'E', 'F'            };

    static final String b64char = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Each byte gives two characters, high nibble first. The mask after the shift strips sign
     * extension, so byte 0xAB (-85) gives 'A','B'.
     */
    private static String toHex ( byte[] hash )
    {
        StringBuffer buf = new StringBuffer( hash.length * 2 );
        for ( int idx = 0; idx < hash.length; idx++ ) {
            buf.append( hex[ (hash[idx] >> 4) & 0x0f ] )
               .append( hex[ hash[idx] & 0x0f ] );
        }
        return buf.toString();
    }

    public static String base64encode( String s )
    {
        return base64encode( s.getBytes() );
    }

    /**
     * Each full group of three bytes becomes four characters. For example, 0x4D 0x61 0x6E forms
     * 0x4D616E, whose 6-bit indices 19, 22, 5 and 46 give "TWFu".
     */
    private static String base64encode ( byte[] hash )
    {
        StringBuffer s = new StringBuffer();
        int offset = 0;

        // A leftover of two bytes gives three characters plus '='; a leftover of one byte gives
        // two characters plus "=="; once offset reaches the length the else branch ends the loop.
        while ( offset <= hash.length ) {
            int dwAccum = 0;

            if ( (hash.length - offset) >= 3 ) {
                dwAccum = hash[offset++] & 0xff;
                dwAccum = (dwAccum << 8) + (hash[offset++] & 0xff);
                dwAccum = (dwAccum << 8) + (hash[offset++] & 0xff);
                s.append( b64char.charAt( (dwAccum >> 18) & 63 ))
                 .append( b64char.charAt( (dwAccum >> 12) & 63 ))
                 .append( b64char.charAt( (dwAccum >> 6) & 63 ))
                 .append( b64char.charAt( (dwAccum & 63) ));
            }
            else if ( (hash.length - offset) == 2 ) {
                dwAccum = hash[offset++] & 0xff;
                dwAccum = (dwAccum << 8) + (hash[offset++] & 0xff);
                dwAccum = (dwAccum << 8);
                s.append( b64char.charAt( (dwAccum >> 18) & 63 ) )
                 .append(b64char.charAt((dwAccum >> 12) & 63))
                 .append(b64char.charAt( (dwAccum >> 6) & 63))
                 .append('=');
            }
            else if ( (hash.length - offset) == 1 ) {
                dwAccum = hash[offset++] & 0xff;
                dwAccum = dwAccum << 16;
                s.append(b64char.charAt((dwAccum >> 18) & 63))
                 .append(b64char.charAt((dwAccum >> 12) & 63))
                 .append( "==" );
            }
            else { break; }
        }
        return s.toString();
    }

    private static byte[] digest( byte[] input )
    {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] ret = md5.digest( input );
            return ret;
        } catch ( NoSuchAlgorithmException nsae ) {
            // A missing MD5 provider surfaces as an unchecked Error, so callers need no checked
            // exception handling.
            throw new Error( nsae.toString() );
        }
    }
}
