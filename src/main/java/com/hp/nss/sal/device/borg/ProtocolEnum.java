/*
 * Defines a fixed set of protocol constants. Each carries a name, a numeric value, a version
 * string and a schema validation number. The private constructor records every instance in a
 * name-keyed static map, and the two enumOf methods look constants up by name or by value. The
 * value's range tells the families apart: 0xFF and below is a Borg protocol, and 0x100 to 0x1FF is
 * an EvaPerf protocol.
 */
package com.hp.nss.sal.device.borg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ProtocolEnum implements Serializable
{
  public final static int BORG_V3_VAL = 1;
  public final static int BORG_V4_VAL = 2;
  public final static int BORG_V5_VAL = 3;
  public final static int BORG_V6_VAL = 4;
  public final static int BORG_V7_VAL = 5;
  public final static int BORG_V8_VAL = 6;
  /**
   * Upper bound for Borg values and the lower boundary for EvaPerf values. For example, 6
   * (BORG_V8) is at most 0xFF, while 0x100 (EVAPERF_V1) exceeds it.
   */
  private final static int MAX_BORG_PROTOCOL_NUM = 0xFF;
  public final static int EVAPERF_V1_VAL = 0x100;
  private final static int MAX_EVAPERF_PROTOCOL_NUM = 0x1FF;

  public final static ProtocolEnum BORG_V3;
  public final static ProtocolEnum BORG_V4;
  public final static ProtocolEnum BORG_V5;
  public final static ProtocolEnum BORG_V6;
  public final static ProtocolEnum BORG_V7;
  public final static ProtocolEnum BORG_V8;
  public final static ProtocolEnum EVAPERF_V1;

  private static final long serialVersionUID = 5230039954306895785L;


  public int getValue()
  {
    return(myVal);
  }


  public boolean isBorgProtocol()
  {
    return(myVal <= MAX_BORG_PROTOCOL_NUM);
  }


  /**
   * True only for values from 0x100 to 0x1FF, so 256 qualifies and 512 does not.
   */
  public boolean isEvaPerfProtocol()
  {
    return((myVal > MAX_BORG_PROTOCOL_NUM) &&
           (myVal <= MAX_EVAPERF_PROTOCOL_NUM));
  }


  public String getProtVersion()
  {
    return(myProtVer);
  }


  public int getSchemaValidationVer()
  {
    return(mySchemaValidationVer);
  }


  /**
   * The lookup is case-sensitive on the exact name passed to the constructor, such as "BORG_V5".
   * An unknown name throws NoSuchBorgProtocol instead of returning null.
   */
  static public ProtocolEnum enumOf(String name)
          throws NoSuchBorgProtocol
  {
    ProtocolEnum prot = (ProtocolEnum) ourEnums.get(name);
    if( prot == null ) {
      throw new NoSuchBorgProtocol( "No protocol named '" + name + "'");
    }
    return(prot);
  }


  /**
   * Scans a copy of the registry's keys and returns the first constant with a matching value. The
   * values are distinct today, so the result does not depend on HashMap order; a duplicate value
   * would make it depend on that order.
   */
  static public ProtocolEnum enumOf(int value)
          throws NoSuchBorgProtocol
  {
    List enums = new ArrayList(ourEnums.keySet());
    Iterator it = enums.iterator();
    while (it.hasNext())
    {
      ProtocolEnum rsmEnum = (ProtocolEnum) ourEnums.get(it.next());
      if (value == rsmEnum.myVal)
      {
        return (rsmEnum);
      }
    }
    throw new NoSuchBorgProtocol("No protocol for value = " + value);
  }


  /**
   * Compares names only. Because this overload takes a ProtocolEnum parameter, a call through an
   * Object reference resolves to Object.equals instead, and a null argument throws.
   */
  public boolean equals(ProtocolEnum rsmEnum)
  {
    return(myName.equals(rsmEnum.myName));
  }


  public String toString()
  {
    return(myName);
  }


  /**
   * Each new constant registers itself in ourEnums under its name, which is how both enumOf
   * methods find it.
   */
  private ProtocolEnum(String name, int val, String protVer, int schemaValidationVer)
  {
    myName = name;
    myVal = val;
    myProtVer = protVer;
    mySchemaValidationVer = schemaValidationVer;
    ourEnums.put(name, this);
  }


  /**
   * This field is declared above the static block, so it is initialized before the constructors
   * that put entries into it run. If it were moved below that block, the first constructor call
   * would hit a null map.
   */
  private static HashMap ourEnums = new HashMap();


  private int myVal;
  private String myName;
  private String myProtVer;
  private int mySchemaValidationVer;

  private static final int BORG_V3_SCHEMA_VALIDATION_VER = 32;
  private static final int BORG_V4_SCHEMA_VALIDATION_VER = 4;
  private static final int BORG_V5_SCHEMA_VALIDATION_VER = 5;
  private static final int BORG_V6_SCHEMA_VALIDATION_VER = 6;
  private static final int BORG_V7_SCHEMA_VALIDATION_VER = 7;
  private static final int BORG_V8_SCHEMA_VALIDATION_VER = 8;
  private static final int EVAPERF_V1_SCHEMA_VALIDATION_VER = 0;

  private static final String BORG_V3_PROT_VER = "3.2";
  private static final String BORG_V4_PROT_VER = "4.00";
  private static final String BORG_V5_PROT_VER = "5.0";
  private static final String BORG_V6_PROT_VER = "6.0";
  private static final String BORG_V7_PROT_VER = "7.0";
  private static final String BORG_V8_PROT_VER = "8.0";
  private static final String EVAPERF_V1_PROT_VER = "1.0";

  /**
   * Creates all seven constants. Each one is registered in ourEnums as a side effect of its
   * constructor.
   */
  static
  {
    BORG_V3 = new ProtocolEnum("BORG_V3", BORG_V3_VAL, BORG_V3_PROT_VER,
            BORG_V3_SCHEMA_VALIDATION_VER);
    BORG_V4 = new ProtocolEnum("BORG_V4", BORG_V4_VAL, BORG_V4_PROT_VER,
            BORG_V4_SCHEMA_VALIDATION_VER);
    BORG_V5 = new ProtocolEnum("BORG_V5", BORG_V5_VAL, BORG_V5_PROT_VER,
            BORG_V5_SCHEMA_VALIDATION_VER);
    BORG_V6 = new ProtocolEnum("BORG_V6", BORG_V6_VAL, BORG_V6_PROT_VER,
            BORG_V6_SCHEMA_VALIDATION_VER);
    BORG_V7 = new ProtocolEnum("BORG_V7", BORG_V7_VAL, BORG_V7_PROT_VER,
            BORG_V7_SCHEMA_VALIDATION_VER);
    BORG_V8 = new ProtocolEnum("BORG_V8", BORG_V8_VAL, BORG_V8_PROT_VER,
            BORG_V8_SCHEMA_VALIDATION_VER);
    EVAPERF_V1 = new ProtocolEnum("EVAPERF_V1", EVAPERF_V1_VAL, EVAPERF_V1_PROT_VER,
                                EVAPERF_V1_SCHEMA_VALIDATION_VER);
  }
}
