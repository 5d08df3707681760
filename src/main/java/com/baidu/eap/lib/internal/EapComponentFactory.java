/*
 * Builds and wires the component's singletons once per process. A single static instance, set up
 * by initialize, creates the signed request executor, the RSA encryptor from the configured public
 * key file, the session store, AuthService, the session manager with its boot thread, and the
 * bind-error manager. initialize must run before getSessionManager or getBindErrorManager return
 * anything but null. Once configuration ends, the boot thread is started through
 * SessionManager.didInit.
 */
package com.baidu.eap.lib.internal;

import android.content.Context;

import com.baidu.bpit.android.servicelocator.AbsComponentFactory;
import com.baidu.bpit.android.utils.AndroidFiles;
import com.baidu.bpit.android.utils.Streams;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.IEAPSessionManager;
import com.baidu.eap.lib.crypto.encrypt.RsaEncryptor;
import com.baidu.eap.lib.crypto.key.KeyHolder;
import com.baidu.eap.lib.network.RequestExecutor;
import com.baidu.eap.lib.network.SignatureManager;

import java.io.IOException;

/**
 * 这里为Eap组件生成所有的单例对象
 */
public class EapComponentFactory extends AbsComponentFactory {
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static EapComponentFactory instance;

    private RequestExecutor network;
    private boolean configured;
    private EapConfig config;
    private SessionManager sessionManager;
    private BindErrorManager bindErrorManager;
    private SignatureManager networkSettings;

    public static EapComponentFactory getInstance() {
        if (instance == null) {
            instance = new EapComponentFactory();
        }
        return instance;
    }

    /**
     * Only the first successful call has any effect; later calls, even with a different config, do
     * nothing. If configure throws, configured stays false, so a later call tries the whole setup
     * again.
     */
    public void initialize(EapConfig config) {
        if (!configured) {
            this.config = config;
            init();
            configure();
            configured = true;
            onConfigureFinished();
        }
    }

    @Override
    protected void configure() {
        Context context = this.config.getContext();
        KeyHolder keyHolder;
        byte[] keyData;
        EAPLocalReceiver receiver;
        this.networkSettings = new SignatureManager(this.config);

        // The signature settings are built first because the executor needs them.
        this.network = new RequestExecutor(this.config, this.networkSettings);
        keyHolder = new KeyHolder("baby");

        // The public key is read from the URI in the config. An unreadable key stops configuration
        // with IllegalArgumentException before any session objects exist.
        try {
            keyData = Streams.byteArrayFromInputStream(
                    AndroidFiles.openFileInputStreamFromUrl(context, this.config.getPubKeyUri()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read public_key from " + this.config.getPubKeyUri(), e);
        }

        RsaEncryptor encryptor = new RsaEncryptor(keyData);
        SessionStore sessionStore = new SessionStore(this.config);
        AuthService authService = new AuthService(this.config, this.network, encryptor);
        receiver = new EAPLocalReceiver();

        // The boot thread gets the factory, not the manager, and reads getSessionManager only when
        // it runs. onConfigureFinished starts it, after sessionManager has been assigned.
        BootThread bootThread = new BootThread(this);

        this.sessionManager = new SessionManager(this.config.getContext(), this.config, authService,
                sessionStore, receiver, keyHolder, bootThread);
        BindErrorFetcher fetcher = new BindErrorFetcher(this.network);
        // The session manager and the bind-error manager share the same key holder instance.
        this.bindErrorManager = new BindErrorManager(fetcher, keyHolder);
    }

    @Override
    protected void onConfigureFinished() {
        this.sessionManager.didInit();
    }

    public IEAPSessionManager getSessionManager() {
        return this.sessionManager;
    }

    public BindErrorManager getBindErrorManager() {
        return this.bindErrorManager;
    }
}
