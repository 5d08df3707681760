/*
 * Wraps a Parcelable with a package name so the object can cross a process boundary. writeToParcel
 * writes the name before the object. On the reading side, the CREATOR reads the name first. It
 * then uses that name to look up the package's ProxyEnvironment, whose class loader unmarshals the
 * object, so classes defined inside that package can be resolved.
 */
package com.baidu.searchbox.aps.invoker.holder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.megapp.ProxyEnvironment;

public class ParcelHolder implements Parcelable{

    private Parcelable mData;
    private String mPackageName;

    public ParcelHolder(String packageName, Parcelable data) {
        mPackageName = packageName;
        mData = data;
    }

    public Parcelable getParcelable() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeParcelable(mData, flags);
    }

    public static final Creator<ParcelHolder> CREATOR
            = new Creator<ParcelHolder>() {
        @Override
        public ParcelHolder createFromParcel(Parcel in) {
            return readHolder(in);
        }

        @Override
        public ParcelHolder[] newArray(int size) {
            return newHolderArray(size);
        }

        // The object is read only when the name is non-empty, the environment exists and its class
        // loader is non-null. In every other case the returned holder keeps the name but carries a
        // null Parcelable.
        public ParcelHolder readHolder(Parcel in) {
            String pkg = in.readString();
            Parcelable parcelable = null;
            if (!TextUtils.isEmpty(pkg) && ProxyEnvironment.getEnvironment(pkg) != null) {
                ClassLoader classLoader = ProxyEnvironment.getEnvironment(pkg).getApsClassLoader();
                if (classLoader != null ) {
                    parcelable = in.readParcelable(classLoader);
                }
            }
            return new ParcelHolder(pkg, parcelable);
        }

        public ParcelHolder[] newHolderArray(int size) {
            return new ParcelHolder[size];
        }
    };
}
