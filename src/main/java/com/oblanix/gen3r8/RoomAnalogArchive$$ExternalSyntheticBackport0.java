package com.oblanix.gen3r8;

import java.util.Objects;

// Hash and toString helpers for record-like classes.
public final class RoomAnalogArchive$$ExternalSyntheticBackport0 {
  public static int m(int first, int second, int third, int fourth, long fifth, long sixth, Object seventh, Object eighth, Object ninth) {
    return (((((((first * 31 + second) * 31 + third) * 31 + fourth) * 31 + Long.hashCode(fifth)) * 31
        + Long.hashCode(sixth)) * 31
        + Objects.hashCode(seventh)) * 31
        + Objects.hashCode(eighth)) * 31
        + Objects.hashCode(ninth);
  }

  public static int m(int first, int second, int third, long fourth, double fifth, double sixth, double seventh, Object eighth, Object ninth, Object tenth, Object eleventh) {
    return (((((((((first * 31 + second) * 31 + third) * 31
        + Long.hashCode(fourth)) * 31 + Double.hashCode(fifth)) * 31
        + Double.hashCode(sixth)) * 31
        + Double.hashCode(seventh)) * 31
        + Objects.hashCode(eighth)) * 31
        + Objects.hashCode(ninth)) * 31
        + Objects.hashCode(tenth)) * 31
        + Objects.hashCode(eleventh);
  }

  public static int m(long first, long second, Object third) {
    return (Long.hashCode(first) * 31 + Long.hashCode(second)) * 31
        + Objects.hashCode(third);
  }

  public static int m(long first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
    return ((((Long.hashCode(first) * 31 + Objects.hashCode(second)) * 31
        + Objects.hashCode(third)) * 31
        + Objects.hashCode(fourth)) * 31
        + Objects.hashCode(fifth)) * 31
        + Objects.hashCode(sixth);
  }

  public static String m(Object[] args, Class cls, String classFields) {
    String[] splitFields = classFields.length() == 0 ? new String[0] : classFields.split(";");
    StringBuilder arrSB = new StringBuilder();
    arrSB.append(cls.getSimpleName()).append("[");
    for (int i = 0; i < splitFields.length; i++) {
      arrSB.append(splitFields[i]).append("=").append(args[i]);
      if (i != splitFields.length - 1) arrSB.append(", ");
    }
    arrSB.append("]");
    return arrSB.toString();
  }
}
