/*
 * Restores values carried in DataPacker wrappers, each holding a name and either a plain object or
 * Java-serialized bytes. unpack deserializes the outer packer, then goes one level into a HashMap,
 * ArrayList, Object array or SparseArray result and replaces nested packers with their values.
 * deserialize does the per-packer work, using an ObjectInputStream that resolves classes through
 * the given loader.
 */
package com.baidu.megapp.packing;

import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DataPacker implements Serializable {

    /**
     * The value itself, or its serialized bytes when serialized is true; in that case deserialize
     * requires a byte[].
     */
    private Object payload;
    private boolean serialized;
    /**
     * Key that unpack uses to store this packer's value in a map; it is also quoted in error
     * messages.
     */
    private Object name;

    /**
     * Containers are changed in place and returned. Packers deeper than one level stay packed, and
     * a null or unsupported result raises RuntimeException.
     */
    public static Object unpack(DataPacker packedData, final ClassLoader loader) {

        Object desData = packedData.deserialize(loader);
        if (desData instanceof HashMap) {

            HashMap map = (HashMap) desData;
            // Iterates over a copy of the keys because the loop puts and removes entries. Example:
            // an entry megapp_data_packed_0 holding a packer named "user" becomes an entry "user"
            // holding the deserialized value.
            ArrayList<Object> keys = new ArrayList(map.keySet());
            for (Object key : keys) {
                if (key instanceof String && ((String) key).startsWith("megapp_data_packed_")) {
                    Object value = map.get(key);
                    if (value instanceof DataPacker) {
                        DataPacker value1 = (DataPacker) value;
                        map.put(value1.getName(), value1.deserialize(loader));
                        map.remove(key);
                    }
                }
            }

        } else if (desData instanceof ArrayList) {

            ArrayList list = (ArrayList) desData;
            ArrayList<Object> temp = new ArrayList<Object>(list);
            Object o, tempO;
            for (int i = 0, len = temp.size(); i < len; ++i) {
                o = temp.get(i);
                if (o instanceof DataPacker) {
                    tempO = ((DataPacker) o).deserialize(loader);
                    list.set(i, tempO);
                }
            }

        } else if (desData instanceof Object[]) {

            Object obj;
            Object[] array = (Object[]) desData;
            for (int i = 0, len = array.length; i < len; ++i) {
                obj = array[i];
                if (obj instanceof DataPacker) {
                    array[i] = ((DataPacker) obj).deserialize(loader);
                }
            }

        } else if (desData instanceof SparseArray) {

            SparseArray array = (SparseArray) desData;
            Object obj, obj1;
            for (int i = 0, len = array.size(); i < len; i++) {
                obj = array.valueAt(i);
                if (obj instanceof DataPacker) {
                    obj1 = ((DataPacker) obj).deserialize(loader);
                    // The key at index i already exists, so append replaces that key's value in
                    // place.
                    array.append(array.keyAt(i), obj1);
                }
            }

        } else if (desData instanceof DataPacker) {

            desData = ((DataPacker) desData).deserialize(loader);

        } else {
            throw new RuntimeException("Not Support Data To Unpack");
        }

        return desData;
    }

    /**
     * A payload that is not serialized is returned as is; otherwise one object is read from the
     * bytes, and failures are rethrown as RuntimeException naming this packer.
     */
    private Object deserialize(final ClassLoader loader) {

        Object deserialized;
        if (this.serialized) {
            if (this.payload instanceof byte[]) {
                byte[] serial = (byte[]) this.payload;
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serial);
                try {
                    deserialized = (new ObjectInputStream(byteArrayInputStream) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            Class<?> clazz = null;
                            // Classes named in the stream are looked up, without initialization,
                            // through the given loader so that types only it knows can be rebuilt;
                            // a null loader leaves lookup to the default.
                            if (loader != null) {
                                clazz = Class.forName(desc.getName(), false, loader);
                                if (clazz != null) {
                                    return clazz;
                                }
                            }
                            clazz = super.resolveClass(desc);
                            return clazz;
                        }
                    }).readObject();
                } catch (IOException e) {
                    throw new RuntimeException(
                            "DataPacker encountered IOException reading a Serializable object (name = "
                                    + this.name + ")", e);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(
                            "DataPacker encountered ClassNotFoundException reading a Serializable object (name = "
                                    + this.name + ")", e);
                }
            } else {
                throw new RuntimeException("DataPacker unpack a not byte[] Serial");
            }
        } else {
            deserialized = this.payload;
        }

        return deserialized;
    }

    public Object getName() {
        return this.name;
    }
}
