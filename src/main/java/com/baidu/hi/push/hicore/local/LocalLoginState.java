package com.baidu.hi.push.hicore.local;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.hi.hicore.LoginState_T;

/**
 * Login state as it crosses from the core service to the app: the native state value, readable
 * as state_enum.
 */
public class LocalLoginState implements Parcelable {

    public enum state_enum {
        LS_UNLOGIN, LS_LOGGING, LS_LOGGEDIN, LS_LOGOUTING, LS_OFFLINE
    }

    /**
     * The native value of the state (LoginState_T.swigValue()).
     */
    public int state;

    public LocalLoginState(int state) {
        this.state = state;
    }

    public LocalLoginState(LoginState_T state) {
        this.state = state.swigValue();
    }

    protected LocalLoginState(Parcel in) {
        state = in.readInt();
    }

    /**
     * A value outside the known states gives null.
     */
    public state_enum getStateEnum() {
        state_enum[] values = state_enum.values();
        return (state >= 0 && state < values.length) ? values[state] : null;
    }

    /**
     * Same as getStateEnum.
     */
    public state_enum getState() {
        return getStateEnum();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        state_enum e = getStateEnum();
        return e != null ? e.name() : String.valueOf(state);
    }

    public static final Creator<LocalLoginState> CREATOR = new Creator<LocalLoginState>() {
        @Override
        public LocalLoginState createFromParcel(Parcel in) {
            return new LocalLoginState(in);
        }

        @Override
        public LocalLoginState[] newArray(int size) {
            return new LocalLoginState[size];
        }
    };
}
