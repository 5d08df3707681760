/*
 * Unpacks an Intent's extras in place when the megapp_has_packed_data flag is set. It reads the
 * Bundle's backing map by reflection and replaces each entry keyed with the megapp_data_packed_
 * prefix by the DataPacker.unpack result, stored under the packer's own name.
 */
package com.baidu.megapp.packing;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.megapp.packing.reflect.ReflectionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class IntentDataUnpacker {

    public static void unpackExtras(final Intent intent, final ClassLoader loader) {
        if (intent.getBooleanExtra("megapp_has_packed_data", false)) {
            // The flag is dropped even when mMap turns out null, so unpacking is attempted at most
            // once per Intent.
            intent.removeExtra("megapp_has_packed_data");

            Bundle bundle = (Bundle) ReflectionHelper.forObject(intent).readField("mExtras");
            ReflectionHelper extraReflection = ReflectionHelper.forObject(bundle);
            Map map = (Map) extraReflection.readField("mMap");
            if (map != null) {
                ArrayList keys = new ArrayList(map.keySet());
                Iterator iterator = keys.iterator();
                DataPacker value;
                String key, packedKey;
                while (iterator.hasNext()) {
                    key = (String) iterator.next();
                    if (key.startsWith("megapp_data_packed_")) {
                        // A prefixed key whose value is not a DataPacker fails here with
                        // ClassCastException.
                        value = (DataPacker) map.get(key);
                        packedKey = (String) value.getName();
                        map.put(packedKey, DataPacker.unpack(value, loader));
                        map.remove(key);
                    }
                }
            }
        }

    }

}
