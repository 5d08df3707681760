/*
 * Provides one shared registry object that hands out the JavaScript bridge modules and a bootstrap
 * script for the web view. getModules builds a fresh array of module instances in a fixed order on
 * every call. getBridgeScript returns a "javascript:" URL that defines a global bridge object on
 * the page. Each of its functions encodes the call as a comma-separated message passed to
 * window.prompt. For the functions that return something, the prompt's reply becomes their return
 * value.
 */
package com.baidu.hi.webapp.core.webview;

import com.baidu.hi.jsbridge.module.JsModule;
import com.baidu.hi.webapp.core.webview.module.DefaultModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeARMoneyModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeAppModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeDialogModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeFaceModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeFileModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeInputModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeKickerModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeLoadingModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeLogModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeMenuModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeNaviModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeNotifyModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativePageModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativePicModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeQrCodeModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeTTSModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeTitleModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeToastModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeVibratorModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeVoiceModule;
import com.baidu.hi.webapp.core.webview.module.appnative.NativeWebViewModule;
import com.baidu.hi.webapp.core.webview.module.device.DeviceConnectModule;
import com.baidu.hi.webapp.core.webview.module.device.DeviceLanguageModule;
import com.baidu.hi.webapp.core.webview.module.device.DeviceShakeModule;
import com.baidu.hi.webapp.core.webview.module.device.DevicesModule;
import com.baidu.hi.webapp.core.webview.module.device.GeolocationModule;
import com.baidu.hi.webapp.core.webview.module.sdk.SdkVersionModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceAccountModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceAppModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceChannelModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceCharacterModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceCookieModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceDatabaseModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceEESessionModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceEEShareModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceEmailModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceHiModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceLuckyMoneyModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceMeetingModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceMergedMsgsModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceNoteModule;
import com.baidu.hi.webapp.core.webview.module.service.ServicePublicAccountModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceShareModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceTaskModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceWalletModule;
import com.baidu.hi.webapp.core.webview.module.service.ServiceXChainModule;

import java.util.ArrayList;
import java.util.List;

public class JsModuleRegistry {

    /**
     * Created lazily by getInstance and kept for the life of the class.
     */
    private static transient JsModuleRegistry instance = null;

    /**
     * Because the constructor is private, getInstance is the only way to get a registry.
     */
    private JsModuleRegistry() {
        //defeat instantiation
    }

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each building an instance.
     */
    public static JsModuleRegistry getInstance() {
        if (instance == null) {
            synchronized (JsModuleRegistry.class) {
                if (instance == null) {
                    instance = new JsModuleRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * New module objects are created on every call, so two callers never share module instances.
     * The array keeps insertion order, with DefaultModule first and 47 modules in total.
     */
    public JsModule[] getModules() {
        List<JsModule> list = new ArrayList<>();
        list.add(new DefaultModule());
        list.add(new NativeAppModule());
        list.add(new NativeDialogModule());
        list.add(new NativeFaceModule());
        list.add(new NativeFileModule());
        list.add(new NativeInputModule());
        list.add(new NativeKickerModule());
        list.add(new NativeLoadingModule());
        list.add(new NativeLogModule());
        list.add(new NativeMenuModule());
        list.add(new NativeNaviModule());
        list.add(new NativeNotifyModule());
        list.add(new NativePageModule());
        list.add(new NativePicModule());
        list.add(new NativeQrCodeModule());
        list.add(new NativeTitleModule());
        list.add(new NativeToastModule());
        list.add(new NativeVibratorModule());
        list.add(new NativeWebViewModule());
        list.add(new DeviceConnectModule());
        list.add(new DeviceLanguageModule());
        list.add(new DeviceShakeModule());
        list.add(new DevicesModule());
        list.add(new GeolocationModule());
        list.add(new ServiceAccountModule());
        list.add(new ServiceAppModule());
        list.add(new ServiceChannelModule());
        list.add(new ServiceCharacterModule());
        list.add(new ServiceCookieModule());
        list.add(new ServiceEESessionModule());
        list.add(new ServiceEEShareModule());
        list.add(new ServiceEmailModule());
        list.add(new ServiceHiModule());
        list.add(new ServiceLuckyMoneyModule());
        list.add(new ServiceMeetingModule());
        list.add(new ServicePublicAccountModule());
        list.add(new ServiceShareModule());
        list.add(new ServiceTaskModule());
        list.add(new ServiceWalletModule());
        list.add(new ServiceDatabaseModule());
        list.add(new SdkVersionModule());
        list.add(new NativeARMoneyModule());
        list.add(new NativeVoiceModule());
        list.add(new NativeTTSModule());
        list.add(new ServiceNoteModule());
        list.add(new ServiceMergedMsgsModule());
        list.add(new ServiceXChainModule());
        // Passing a zero-length array lets toArray allocate an array of exactly the list's size.
        JsModule[] modules = list.toArray(new JsModule[0]);
        return modules;
    }

    /**
     * The result is meant to be loaded as a URL, which runs the script inside the current page.
     */
    public String getBridgeScript() {
        // Every message starts with the same fixed prefix followed by the method name and its
        // arguments. For example, gotoShowPhotoActivity(['a.jpg','b.jpg'], 1) sends
        // "<prefix>,gotoShowPhotoActivity,1,a.jpg,b.jpg". The index comes before the joined
        // sources, so the receiver can split off the first fields. getHtml passes the page's whole
        // outerHTML as prompt's default-value argument rather than inside the message. The final
        // statement calls the page's ready hook only if the page has defined it, so pages can tell
        // when the bridge exists.
        String script = "javascript:window.BaiduHiJsBridge={"
                +
                "gotoShowPhotoActivity:function(srcArr,index){window.prompt('baiduhi,gotoShowPhotoActivity,'+index+','+srcArr.join(','),'');},"
                +
                "bdPassportFail:function(){window.prompt('baiduhi,bdPassportFail','');},"
                +
                "setPublicAccountId:function(puid){window.prompt('baiduhi,setPublicAccountId,'+puid,'');},"
                +
                "gotoPublicAccountDetail:function(puid){window.prompt('baiduhi,gotoPublicAccountDetail,'+puid,'');},"
                +
                "getCurrentNetWorkStatus:function(){return window.prompt('baiduhi,getCurrentNetWorkStatus','');},"
                +
                "isBDIM:function(data){return window.prompt('baiduhi,isBDIM,'+data,'');},"
                +
                "getHtml:function(action){return window.prompt('baiduhi,getHtml,'+action"
                +
                ",document.documentElement.outerHTML)}};"
                +
                "if(typeof(onBaiduHiJsBridgeReady)!='undefined'){onBaiduHiJsBridgeReady();}";
        // A new script string is built on each call and never cached.
        return script;
    }
}
