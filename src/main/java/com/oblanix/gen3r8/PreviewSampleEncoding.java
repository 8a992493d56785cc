/*
 * Attaches a double array to a JSObject and always sets valuesCount. The values go either as
 * base64 little-endian 8-byte floats or as a JSON array.
 */
package com.oblanix.gen3r8;

import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

final class PreviewSampleEncoding {
    private PreviewSampleEncoding() {}

    static void put(JSObject object, double[] values, boolean binary) {
        object.put("valuesCount", values.length);
        if (binary) {
            // Each value takes 8 bytes, so 3 values produce a 24-byte buffer before base64
            // encoding.
            ByteBuffer buffer = ByteBuffer
                .allocate(values.length * 8)
                .order(ByteOrder.LITTLE_ENDIAN);
            buffer.asDoubleBuffer().put(values);
            object.put("valuesF64", Base64.encodeToString(
                buffer.array(),
                Base64.NO_WRAP
            ));
            return;
        }
        JSArray array = new JSArray();
        for (double value : values) {
            // JSON cannot hold NaN or infinities, so those become null here, while the binary form
            // keeps them as they are.
            array.put(
                Double.isFinite(value)
                    ? Double.valueOf(value)
                    : JSONObject.NULL
            );
        }
        object.put("values", array);
    }
}
