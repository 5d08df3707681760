/*
 * Carries a Serializable across processes together with a package name, and resolves its classes
 * through that package's class loader on the receiving side. writeToParcel writes the name and
 * then the object with Parcel.writeSerializable. readHolder reads the name, finds the
 * ProxyEnvironment's loader and hands the rest of the parcel to readSerializable. readSerializable
 * follows the Parcel layout of a class-name string followed by a byte array, but resolves classes
 * through the given loader.
 */
package com.baidu.searchbox.aps.invoker.holder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.megapp.ProxyEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class SerializableHolder implements Parcelable {

    private Serializable mData;
    private String mPackageName;
    public SerializableHolder(String packageName, Serializable data) {
        mPackageName = packageName;
        mData = data;
    }

    public Serializable getSerializable() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeSerializable(mData);
    }

    public static final Creator<SerializableHolder> CREATOR
            = new Creator<SerializableHolder>() {
        @Override
        public SerializableHolder createFromParcel(Parcel in) {
            return readHolder(in);
        }

        @Override
        public SerializableHolder[] newArray(int size) {
            return newHolderArray(size);
        }

        public SerializableHolder readHolder(Parcel in) {
            String pkg = in.readString();

            Serializable serializable = null;
            // Stays null when the name is empty or no environment or loader exists for it, which
            // selects the skip branch below.
            ClassLoader classLoader = null;
            if (!TextUtils.isEmpty(pkg) && ProxyEnvironment.getEnvironment(pkg) != null) {
                classLoader = ProxyEnvironment.getEnvironment(pkg).getApsClassLoader();
            }
            if (classLoader != null) {
                serializable = readSerializable(in, classLoader);
            } else if (in.readString() != null) {
                in.createByteArray();
            }
            return new SerializableHolder(pkg, serializable);
        }

        // Returns null when the parcel is null or the recorded class name is null. Otherwise it
        // deserializes the bytes and rethrows any IOException or ClassNotFoundException as a
        // RuntimeException that names the class.
        private Serializable readSerializable(Parcel in, final ClassLoader classLoader) {
            if (in == null) {
                return null;
            }
            String name = in.readString();
            if (name == null) {
                return null;
            }

            Serializable object = null;
            byte[] serializedData = in.createByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(serializedData);
            try {
                ObjectInputStream ois = new ObjectInputStream(bais) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        Class<?> clazz = null;
                        if (classLoader != null) {
                            // Passing false for initialize looks the class up in the package's
                            // loader without running its static initializers. A class the loader
                            // cannot find raises ClassNotFoundException, which is caught below.
                            clazz = Class.forName(desc.getName(), false, classLoader);
                            if (clazz != null) {
                                return clazz;
                            }
                        }

                        return super.resolveClass(desc);
                    }
                };
                object = (Serializable)ois.readObject();
            } catch (IOException ioe) {
                throw new RuntimeException("Parcelable encountered "
                        + "IOException reading a Serializable object (name = " + name
                        + ")", ioe);
            } catch (ClassNotFoundException cnfe) {
                throw new RuntimeException("Parcelable encountered "
                        + "ClassNotFoundException reading a Serializable object (name = "
                        + name + ")", cnfe);
            }
            return object;
        }

        public SerializableHolder[] newHolderArray(int size) {
            return new SerializableHolder[size];
        }
    };
}
