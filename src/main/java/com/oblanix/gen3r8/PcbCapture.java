/*
 * Helpers for the PCB digitizer capture path. They pick out device ids that start with "pcb:",
 * accept a fixed set of model strings, and turn a USB product descriptor into calibration evidence
 * JSON. They also turn the operator's two-channel settings into channel JSON. Invalid input throws
 * IOException with a message for the user, except for descriptors, where an unrecognized one gives
 * null.
 */
package com.oblanix.gen3r8;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcbCapture {
  private PcbCapture() {}

  static boolean selected(String deviceId) {
    return deviceId.startsWith("pcb:");
  }

  /**
   * Accepts 485B39 with an optional "V" or "IV" prefix and an optional "-C" suffix, for example
   * "IV485B39-C".
   */
  static String model(String value) throws IOException {
    if(value.matches("(?:V|IV)?485B39(?:-C)?"))
      return value;
    throw new IOException("Select a supported PCB digitizer model");
  }

  static JSONObject digitizerEvidence(String descriptor) throws Exception {
    // The whole descriptor must match: the literal prefix and "2", then a 6-digit serial, two
    // 7-digit count fields and a 6-digit date in yyMMdd form.
    Matcher matcher=Pattern.compile(
      "485B39 2([0-9]{6})([0-9]{7})([0-9]{7})([0-9]{6})").matcher(descriptor);
    if(!matcher.matches())
      return null;
    int positive=Integer.parseInt(matcher.group(2));
    int negative=Integer.parseInt(matcher.group(3));
    // Seven digits always fit in an int, but counts of zero are rejected.
    if(positive<=0 || negative<=0)
      return null;
    String eightDigitDate="20"+matcher.group(4);
    SimpleDateFormat date=new SimpleDateFormat("yyyyMMdd",Locale.ROOT);
    // Strict parsing rejects impossible dates such as month 13, which then give null rather than
    // an exception.
    date.setLenient(false);
    try {
      date.parse(eightDigitDate);
    } catch(ParseException ignored) {
      return null;
    }
    JSONObject evidence=new JSONObject();
    evidence.put("source","USB audio route product descriptor, MAN-0343 version 2");
    evidence.put("rawDescriptor",descriptor);
    evidence.put("serial",matcher.group(1));
    evidence.put("date",eightDigitDate.substring(0,4)+"-"+eightDigitDate.substring(4,6)+"-"+eightDigitDate.substring(6));
    // The positive count is stored first and the negative count second.
    evidence.put("channelCountsPerVoltPeak",new JSONArray().put(positive).put(negative));
    // The evidence is recorded without being applied to any channel scaling here.
    evidence.put("applied",false);
    return evidence;
  }

  static JSONArray channels(JSONArray input) throws Exception {
    if(input==null || input.length()!=2)
      throw new IOException("Configure both PCB inputs");
    JSONArray output=new JSONArray();
    for(int index=0;index<2;index++) {
      JSONObject source=input.getJSONObject(index);
      String name=source.getString("name").trim();
      String unit=source.getString("unit").trim();
      if(name.isEmpty() || name.length()>100 || unit.isEmpty() || unit.length()>32)
        throw new IOException("Invalid PCB channel name or unit");
      // isNull is also true for a missing key. If only one of the two values is null, getDouble
      // throws.
      boolean identity=source.isNull("millivoltsPerUnit") &&
        source.isNull("voltsPerFullScale");
      double millivoltsPerUnit=identity?1:source.getDouble("millivoltsPerUnit");
      double voltsPerFullScale=identity?1:source.getDouble("voltsPerFullScale");
      // For 10 mV per unit and 5 V full scale, this gives 1000*5/10 = 500 units per full scale.
      double unitsPerFullScale=identity?1:1000*voltsPerFullScale/millivoltsPerUnit;
      // && binds tighter than ||, so identity scaling needs the unit "FS" and real scaling forbids
      // it. The !(x>0) tests also reject NaN.
      if(identity && !unit.equals("FS") || !identity && unit.equals("FS") ||
          !(millivoltsPerUnit>0) || !(voltsPerFullScale>0) ||
          !Double.isFinite(unitsPerFullScale) ||
          unitsPerFullScale<1e-12 || unitsPerFullScale>1e12)
        throw new IOException("Invalid PCB channel sensitivity or full-scale voltage");
      JSONObject channel=new JSONObject();
      // Channel ids are 1 and 2, in input order.
      channel.put("id",index+1);
      channel.put("name",name);
      channel.put("unit",unit);
      channel.put("unitsPerFullScale",unitsPerFullScale);
      if(!identity) {
        JSONObject calibration=new JSONObject();
        calibration.put("millivoltsPerUnit",millivoltsPerUnit);
        calibration.put("voltsPerFullScale",voltsPerFullScale);
        calibration.put("source","Operator supplied for the Android capture chain");
        // The reference is optional. It is trimmed, stored only when non-empty and limited to 500
        // characters.
        String reference=source.optString("reference","").trim();
        if(reference.length()>500)
          throw new IOException("PCB calibration reference is too long");
        if(!reference.isEmpty())
          calibration.put("reference",reference);
        channel.put("sensor_calibration",calibration);
      }
      output.put(channel);
    }
    return output;
  }
}
