/*
 * Carries a snapshot of a conference (room key, cid, type, state and members) in public fields,
 * with equality and hashing defined by cid alone. It also picks the audio payload type for a new
 * call from the active network. selectPayloadType starts from an index, 19 by default or 0 for
 * end-to-end, and maps it through mapPayloadType when the active network is mobile, Ethernet or
 * Wi-Fi. Every other case returns -1.
 */
package com.baidu.hi.voice.entities;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public final class ConferenceInfo {
    public String roomKey;
    public long cid;
    public boolean flagged;
    public List<ConferenceMember> members = new ArrayList<>();
    public ConferenceCall.CallType confType;
    public ConferenceCall.CallState state = ConferenceCall.CallState.INVALID;
    public ConferenceMember member;
    public String version;
    public long id;


    /**
     * map for payload
     */
    private static int mapPayloadType(int index) {
        // Fixed index-to-payload table; any index outside 0 to 20 gives -1.
        switch (index) {
            case 0:
                return 8;
            case 1:
                return 4;
            case 2:
                return 18;
            case 3:
                return 73;
            case 4:
                return 74;
            case 5:
                return 75;
            case 6:
                return 70;
            case 7:
                return 71;
            case 8:
                return 72;
            case 9:
                return 61;
            case 10:
                return 63;
            case 11:
                return 64;
            case 12:
                return 110;
            case 13:
                return 5;
            case 14:
                return 19;
            case 15:
                return 60;
            case 16:
                return 62;
            case 17:
                return 90;
            case 18:
                return 91;
            case 19:
                return 92;
            case 20:
                return 93;
            default:
                return -1;
        }
    }

    public static int getPayloadType(Context context) {
        return selectPayloadType(context, false);
    }

    public static int selectPayloadType(Context context, boolean isE2E) {
        LogUtil.voip("Conference", "getAppropriatePayloadType");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // This is an index, not yet a payload number: 19 maps to 92, and the end-to-end index
            // 0 maps to 8.
            int payloadtype = 19;
            if (isE2E) {
                payloadtype = 0;
            }
            if ((networkInfo != null) && (networkInfo.isAvailable())) {
                // Mobile, Ethernet and both Wi-Fi speakerphone branches map the same index, so
                // only isE2E changes the result. Other network types, like an unavailable or
                // missing network, return -1.
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_ETHERNET:
                        LogUtil.voip("Conference", "NOT WIFI PayloadType G729");
                        payloadtype = ConferenceInfo.mapPayloadType(payloadtype);
                        LogUtil.voip("Conference", "not WIFI PayloadType OPUS_12KHZ");
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        if (null != audioManager && audioManager.isSpeakerphoneOn()) {
                            payloadtype = ConferenceInfo.mapPayloadType(payloadtype);
                            LogUtil.voip("Conference", "WIFI SpeakerphoneOn PayloadType OPUS_16KHZ");
                        } else {
                            payloadtype = ConferenceInfo.mapPayloadType(payloadtype);
                            LogUtil.voip("Conference", "WIFI SpeakerphoneOff PayloadType OPUS_16KHZ");
                        }
                        break;
                    default:
                        return -1;
                }
            } else {
                return -1;
            }
            return payloadtype;
        } else {
            return -1;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the decimal text of cid, which agrees with equals, since equals compares only
        // cid. Two infos with the same cid are equal whatever their other fields hold.
        return String.valueOf(cid).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ConferenceInfo)
                && (this == obj || this.cid == ((ConferenceInfo) obj).cid);
    }
}
