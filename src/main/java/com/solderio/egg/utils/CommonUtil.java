package com.solderio.egg.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonUtil {

    /**
     * BluetoothService writes the bytes of each BLUETOOTH_SEND broadcast to the device.
     */
    public static void sendSignal(Context context, byte[] bytes) {
        Intent intent = new Intent("BLUETOOTH_SEND");
        intent.putExtra("BLUETOOTH_EXTRA", bytes);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The first length bytes as unsigned values 0 to 255.
     */
    public static int[] bytesToDecimal(byte[] bytes, int length) {
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    /**
     * The object's non-null instance fields by name, in declaration order, for form requests.
     */
    public static Map<String, Object> objectToMap(Object object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            try {
                Object value = field.get(object);
                if (value != null) {
                    map.put(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }
}
