/*
 * Defines a fixed set of version constants, each pairing a display name with an int code, built
 * once in the static block. The private constructor registers every instance in a name-keyed map.
 * enumOf uses that map to find a constant by name or by code, falling back to VUNKNOWN.
 */
package com.hp.nss.sal.device.borg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class VcsVersionEnum
implements Serializable
{
    //Values are immutable, and cannot be created externally.
    //Do not provide a public constructor.
    public static final int VUNKNOWN_VAL = 0;
    /**
     * Codes run from 0 to 10 in declaration order, so each is unique and enumOf(int) can match at
     * most one constant.
     */
    public static final int V3014_VAL = 1;
    public static final int V3020_VAL = 2;
    public static final int V3025_VAL = 3;
    public static final int V4000_VAL = 4;
    public static final int V5000_VAL = 5;
    public static final int V5020_VAL = 6;
    public static final int V5100_VAL = 7;
    public static final int V6000_VAL = 8;
    public static final int V6100_VAL = 9;
    public static final int V9000_VAL = 10;

    public static final VcsVersionEnum VUNKNOWN;
    public static final VcsVersionEnum V3014;
    public static final VcsVersionEnum V3020;
    public static final VcsVersionEnum V3025;
    public static final VcsVersionEnum V4000;
    public static final VcsVersionEnum V5000;
    public static final VcsVersionEnum V5020;
    public static final VcsVersionEnum V5100;
    public static final VcsVersionEnum V6000;
    public static final VcsVersionEnum V6100;
    public static final VcsVersionEnum V9000;

    // must be initialized before the static block below creates the enums
    private static HashMap ourEnums = new HashMap();  // Map of name String to VcsVersionEnum

    static
    {
        // Registered under "unknown", not "VUNKNOWN", so enumOf("VUNKNOWN") still returns it, but
        // only through the fallback.
        VUNKNOWN = new VcsVersionEnum("unknown",VUNKNOWN_VAL);
        V3014 = new VcsVersionEnum("V3014",V3014_VAL);
        V3020 = new VcsVersionEnum("V3020",V3020_VAL);
        V3025 = new VcsVersionEnum("V3025",V3025_VAL);
        V4000 = new VcsVersionEnum("V4000",V4000_VAL);
        V5000 = new VcsVersionEnum("V5000",V5000_VAL);
        V5020 = new VcsVersionEnum("V5020",V5020_VAL);
        V5100 = new VcsVersionEnum("V5100",V5100_VAL);
        V6000 = new VcsVersionEnum("V6000",V6000_VAL);
        V6100 = new VcsVersionEnum("V6100",V6100_VAL);
        V9000 = new VcsVersionEnum("V9000",V9000_VAL);
    }


    public int getValue()
    {
        return myVal;
    }

    //
    // enumOf
    //
    // Return the enum associated with the passed type or VUNKNOWN if
    // the type is not found.
    //
    public static VcsVersionEnum enumOf(String type)
    {
        // Lookup is exact and case-sensitive: "V5020" finds V5020, while "v5020" yields VUNKNOWN.
        // A null key also yields VUNKNOWN, since HashMap allows null lookups.
        VcsVersionEnum prot = (VcsVersionEnum)ourEnums.get(type);
        return (prot == null) ? VUNKNOWN : prot;
    }

    public static VcsVersionEnum enumOf(int ver_int)
    {
        // A linear scan over a copy of the keys. HashMap order is unspecified, but the codes are
        // unique, so the result does not depend on it; for example, 6 returns V5020 and 42 returns
        // VUNKNOWN.
        List enums = new ArrayList(ourEnums.keySet());
        for(Iterator it = enums.iterator(); it.hasNext();)
        {
            VcsVersionEnum rsmEnum =
                         (VcsVersionEnum)ourEnums.get(it.next());
            if(ver_int == rsmEnum.myVal)
            {
                return rsmEnum;
            }
        }
        return VUNKNOWN;
    }


    /**
     * Compares names only; this overload takes a VcsVersionEnum, and a null argument throws
     * NullPointerException.
     */
    public boolean equals(VcsVersionEnum type)
    {
        return myName.equals(type.myName);
    }

    public String toString()
    {
        return myName;
    }

    private VcsVersionEnum(String name, int ver_int)
    {
        myName = name;
        myVal = ver_int;
        // A second constant with the same name would replace the first in the map.
        ourEnums.put(name, this);
    }

    private int myVal;  // the value
    private String myName;  // the name
}
