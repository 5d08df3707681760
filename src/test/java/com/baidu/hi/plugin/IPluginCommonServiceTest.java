/*
 * Builds a stub with fixed answers and hides it behind a forwarding binder, so the client gets the
 * generated proxy, then reads each value back. Any field the parcel writes or reads out of order
 * would come back holding another field's value.
 */
package com.baidu.hi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin data service and the wireless-screen plugin talk through this one binder interface;
 * the plugin reaches it from another process, so every call is parcelled.
 */
@RunWith(RobolectricTestRunner.class)
public class IPluginCommonServiceTest {

    /** The client side as a plugin in another process gets it: a proxy over a binder it can't cast. */
    private static IPluginCommonService remote(final String baiduId, final long itHelp, final PluginParam param) {
        // The stub answers with the values captured from the arguments of remote.
        final IPluginCommonService.Stub stub = new IPluginCommonService.Stub() {
            @Override
            public String getBaiduId() {
                return baiduId;
            }

            @Override
            public long getItHelp() {
                return itHelp;
            }

            @Override
            public PluginParam getParm() {
                return param;
            }
        };
        // A plain Binder has no attached interface, so asInterface finds no local object and
        // returns the proxy. Every call is then written to a Parcel, passed through onTransact to
        // the stub, and read back from the reply.
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        return IPluginCommonService.Stub.asInterface(binder);
    }

    @Test
    public void carriesAccountHelpIdAndEveryAgentFieldAcross() throws RemoteException {
        // Each numeric field gets its own value (11 to 15, and type 2), so any two fields swapped
        // in the parcel show up as a mismatch.
        PluginParam param = new PluginParam();
        param.setAgentId(11L);
        param.setAppAgentId(12L);
        param.setCorpId(13L);
        param.setPuid(14L);
        param.setType(2);
        param.setName("meeting room");
        param.setDescription("casts the screen");
        param.setLogo("logo.png");
        param.setLm(15L);
        IPluginCommonService service = remote("user@corp", 99L, param);

        assertEquals("user@corp", service.getBaiduId());
        assertEquals(99L, service.getItHelp());
        // getParm's reply is unparcelled field by field, so each getter below checks one field's
        // round trip.
        PluginParam got = service.getParm();
        assertNotNull(got);
        assertEquals(11L, got.getAgentId());
        assertEquals(12L, got.getAppAgentId());
        assertEquals(13L, got.getCorpId());
        assertEquals(14L, got.getPuid());
        assertEquals(2, got.getType());
        assertEquals("meeting room", got.getName());
        assertEquals("casts the screen", got.getDescription());
        assertEquals("logo.png", got.getLogo());
        assertEquals(15L, got.getLm());
    }
}
