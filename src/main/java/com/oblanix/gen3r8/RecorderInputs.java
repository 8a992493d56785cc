/*
 * Builds the list of audio inputs offered to the web layer and resolves a stored selection back to
 * a device. Both methods scan the system's input devices with the same USB filter, so an id from
 * list maps to the same device in select while that device stays connected. Ids are "auto",
 * "phone", and "usb:" plus the device id.
 */
package com.oblanix.gen3r8;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.regex.Pattern;

final class RecorderInputs
{
    /**
     * USB devices whose product name matches this pattern are hidden unless
     * ProRecorderAccess.enabled() reports true.
     */
    private static final Pattern PCB_PRODUCT = Pattern.compile(
            "\\b(?:485B39|DigiDAQ)\\b", Pattern.CASE_INSENSITIVE);

    static boolean usb(AudioDeviceInfo device)
    {
        return device != null && (device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE
                || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET);
    }

    private static boolean availableUsb(AudioDeviceInfo device)
    {
        return usb(device)
                && (ProRecorderAccess.enabled()
                || !PCB_PRODUCT.matcher(device.getProductName()).find());
    }

    static JSArray list(Context context)
    {
        JSArray inputs = new JSArray();
        // The auto entry is always first, even when no device is connected.
        inputs.put(item("auto", "Auto · USB stereo when connected, otherwise phone mono"));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean phoneListed = false;
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS))
        {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC)
            {
                // One phone entry, however many built-in microphones are reported: select maps
                // "phone" to the first.
                if (!phoneListed) inputs.put(item("phone", "Phone microphone · mono"));
                phoneListed = true;
            }
            else if (availableUsb(device))
            {
                JSObject usbInput = item("usb:" + device.getId(),
                        device.getProductName() + " · stereo (Left / Right)");
                usbInput.put("productName", device.getProductName().toString());
                inputs.put(usbInput);
            }
        }
        return inputs;
    }

    private static JSObject item(String id, String name)
    {
        JSObject result = new JSObject();
        result.put("id", id);
        result.put("name", name);
        return result;
    }

    /**
     * Matches an available USB device by "usb:" or "pcb:" plus its id, while remembering the first
     * built-in mic and the first available USB device for fallback. A USB or PCB selection that is
     * no longer present throws instead of falling back. "auto" prefers the first USB device, then
     * the phone mic, and anything else that is unmatched throws.
     */
    static AudioDeviceInfo select(Context context, String selected)
            throws IOException
    {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo phone = null;
        AudioDeviceInfo usb = null;
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS))
        {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC && phone == null)
            {
                phone = device;
            }
            if (availableUsb(device))
            {
                if (usb == null) usb = device;
                if (selected.equals("usb:" + device.getId())
                        || selected.equals("pcb:" + device.getId()))
                {
                    return device;
                }
            }
        }
        if (selected.startsWith("usb:") || PcbCapture.selected(selected))
        {
            throw new IOException("Selected USB input disconnected. Choose an available input.");
        }
        if (selected.equals("auto") && usb != null) return usb;
        if ((selected.equals("phone") || selected.equals("auto")) && phone != null)
        {
            return phone;
        }
        throw new IOException("Selected audio input unavailable");
    }

    /**
     * True only when both id and type still match, so a reused id on a different device type is
     * not treated as the same route.
     */
    static boolean sameRoute(AudioDeviceInfo device, int id, int type)
    {
        return device != null && device.getId() == id && device.getType() == type;
    }
}
