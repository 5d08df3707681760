/*
 * Routes test broadcasts to mock voice-call handlers. The constructor asks each provider for its
 * mock actions, but only when multi-call is enabled. register listens for every collected action
 * string, and the receiver hands each matching broadcast back to that action's provider. register
 * must run before stopWork, which unregisters through the context register stored.
 */
package com.baidu.hi.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.hi.voice.mock.MockConferenceCreate;
import com.baidu.hi.voice.mock.MockConferenceLeave;
import com.baidu.hi.voice.mock.MockIncomingCall;
import com.baidu.hi.voice.mock.MockJoinResponder;
import com.baidu.hi.voice.mock.MockRejectResponder;
import com.baidu.hi.voice.utils.VoipConfig;

import java.util.ArrayList;
import java.util.List;

public class MockServer {

    @SuppressLint("StaticFieldLeak")
    private static volatile MockServer instance;
    /**
     * Shared by all callers, so nextId returns 1, then 2, and so on.
     */
    private static int requestCounter = 1;
    private Context mContext;
    /**
     * Filled once in the constructor, then read by register and by the receiver.
     */
    final List<MockAction> mockActions;
    private MockReceiver receiver;

    public static MockServer getInstance() {
        if (instance == null) {
            synchronized (MockServer.class) {
                if (instance == null) {
                    instance = new MockServer();
                }
            }
        }

        return instance;
    }

    private MockServer() {
        List<MockProvider> providerList = new ArrayList<>();
        // With multi-call disabled the provider list stays empty, so no actions are collected and
        // the filter matches nothing.
        if (VoipConfig.isMultiCallEnabled()) {
            providerList.add(MockConferenceCreate.getInstance());
            providerList.add(MockIncomingCall.getInstance());
            providerList.add(MockRejectResponder.getInstance());
            providerList.add(MockJoinResponder.getInstance());
            providerList.add(MockConferenceLeave.getInstance());
        }
        mockActions = new ArrayList<>();
        for (MockProvider provider : providerList) {
            mockActions.addAll(provider.getMocks());
        }
        receiver = new MockReceiver();
    }

    public void register(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter();
        for (MockAction action : mockActions) {
            filter.addAction(action.getAction());
        }
        // The same receiver instance is kept so stopWork can unregister it.
        mContext.registerReceiver(receiver, filter);
    }

    public void stopWork() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
            // Clearing the receiver makes a second stopWork call do nothing.
            receiver = null;
        }
    }

    public static int nextId() {
        return requestCounter++;
    }

    final class MockReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d("MockServer", "action: " + action);
            // Every action whose string matches is dispatched, so if several actions share a
            // string, each one's handler runs.
            for (MockAction mockAction : mockActions) {
                if (mockAction.getAction().equals(action)) {
                    mockAction.getProvider().handleMock(mockAction);
                }
            }
        }
    }

}
