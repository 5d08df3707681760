/*
 * Wraps the HappyCast SDK's mirror manager in a process-wide singleton that configures the service
 * endpoint, searches for remote receivers, adds or removes them, and starts or stops the cast
 * service. SDK stage callbacks arrive in eventListener, which maps each error code to a
 * ConnectResult with a numeric code and message and stores it in lastError. notifyError then
 * reports that result and passes it to every registered ConnectCallback. Device-state callbacks
 * re-add listed devices after a successful cast, dispatch a Bundle through HandlerRegistry and
 * show disconnect tips. setServiceIp is expected before searchDevice; otherwise the search applies
 * a default pin with an empty address once.
 */
package com.baidu.hi.hpOfficeScreen.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.hi.apssdk.HandlerRegistry;
import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;
import com.baidu.hi.hpOfficeScreen.util.ActivityStack;
import com.baidu.hi.hpOfficeScreen.listener.CastEventListener;
import com.baidu.hi.hpOfficeScreen.local.R;
import com.baidu.hi.hpOfficeScreen.model.HiDevice;
import com.baidu.hi.hpOfficeScreen.result.PluginResultReporter;
import com.baidu.hi.hpOfficeScreen.widget.DeviceAdapter;
import com.baidu.hi.hpOfficeScreen.widget.ToastUtil;
import com.baidu.hi.utils.LogUtil;
import com.hpplay.hpcastsdk.controler.mirror.HappyCastManager;
import com.hpplay.hpcastsdk.controler.mirror.IHappyCastEventListener;
import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.hpplay.hpcastsdk.module.mirror.HappyCastEventUtils;
import com.hpplay.hpcastsdk.utils.mirror.ExecuteResultCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CastManager {

  /**
   * volatile is needed for the double-checked locking in getInstance, so another thread cannot see
   * a reference to a partly constructed object.
   */
  private static volatile CastManager instance;

  /**
   * Pin from the most recent setServiceIp call; it is attached to every error report sent by
   * notifyError.
   */
  private String screenCode;
  private HappyCastManager castManager = HappyCastManager.getInstance();
  private List<ConnectCallback> listeners = new ArrayList<>();
  /**
   * serviceHost and servicePort are read only inside setServiceIp, so changing them later takes
   * effect only on the next setServiceIp call.
   */
  private String serviceHost = "wpms.example";
  private int servicePort = 443;
  private PluginResultReporter reporter = new PluginResultReporter();
  /**
   * Overwritten by every stage callback and set to null for events that are not errors, so
   * notifyError reports only the event just received.
   */
  private ConnectResult lastError;

  /**
   * Set to true by the first setServiceIp call and never reset, so searchDevice applies its
   * default configuration at most once.
   */
  private AtomicBoolean serviceIpSet = new AtomicBoolean(false);

  private CastManager() {
  }

  /**
   * The outer null check skips locking once the instance exists; the inner check stops two threads
   * that both passed the outer check from each creating an instance.
   */
  public static CastManager getInstance() {
    if (instance == null) {
      synchronized (CastManager.class) {
        if (instance == null) {
          instance = new CastManager();
        }
      }
    }
    return instance;
  }

  //提示主设备投屏断开
  private void showDisconnectTip() {
    ActivityStack stack = ActivityStack.getInstance();

    // Picks one of two tip texts depending on whether the main activity is on top of the
    // ActivityStack.
    int tipId =
        stack.isMainActivityTop()
            ? R.string.OfficeCast_main_device_disconnect
            : R.string.OfficeCast_main_device_disconnect2;

    final String tip = WirelessScreenApplication.getInstance().getString(tipId);
    ToastUtil.showText(tip);
  }

  //上报错误信息
  private void notifyError() {
    // A null lastError means the latest event was not an error, so nothing is reported and no
    // listener is called.
    if (lastError != null) {
      reporter.setResult(lastError.getErrorCode(), lastError.getMessage(), screenCode);
      reporter.report();

      // Listeners receive the same ConnectResult in registration order, after the reporter has
      // sent it.
      for (ConnectCallback callback : listeners) {
        callback.onDeviceUpdated(lastError);
      }
    }
  }

  //搜索设备
  public void searchDevice(Context context, String key, IHappyCastEventListener listener) {
    LogUtil.w("WirelessScreenModule", "search key=" + key);
    // If no endpoint has been configured yet, the SDK is first given the default pin, an empty
    // device address and plain HTTP, using the current host and port.
    if (!serviceIpSet.get()) {
      setServiceIp("000000", "", false);
    }
    // Search results go straight to the caller's listener, not through eventListener.
    castManager.SearchRemoteDeviceByKey(context, listener, key, 1, 10);
  }

  public void addListener(ConnectCallback listener) {
    listeners.add(listener);
  }

  //添加远程设备
  public void addDevice(@NonNull final HiDevice device) {
    // The returned boolean only says whether the SDK accepted the request; the actual outcome
    // arrives later in onResultData, which only logs it.
    boolean result = castManager.addRemoteDevice(new ExecuteResultCallBack() {
      @Override
      public void onResultData(Object o, int i) {
        LogUtil.w("WirelessScreenModule",
            "addRemoteDevice: " + device + ", result:" + o);
      }
    }, 78, device.getHappyCastDevice());
    LogUtil.w("WirelessScreenModule", "call addRemoteDevice result: " + result);
  }

  //设置service地址参数:投屏码、设备地址、是否使用https
  public boolean setServiceIp(String pin, String ip, boolean useHttps) {
    LogUtil.w("WirelessScreenModule", "setServiceIp:" + serviceHost + ", " + servicePort + ","
        + pin + ", " + ip + "," + useHttps);
    // screenCode is stored and serviceIpSet is set even when the SDK returns false, so a failed
    // call still stops searchDevice from applying its default.
    screenCode = pin;
    boolean result = castManager.setServiceIp(serviceHost, servicePort, pin, ip, useHttps);
    serviceIpSet.set(true);
    return result;
  }

  public void removeListener(ConnectCallback listener) {
    listeners.remove(listener);
  }

  //删除远程设备
  public void removeDevice(@NonNull HiDevice device) {
    // Outcome is delivered asynchronously and only logged; the method returns nothing to the
    // caller.
    castManager.removeRemoteDevice(new ExecuteResultCallBack() {
      @Override
      public void onResultData(Object o, int i) {
        LogUtil.d("WirelessScreenModule", "removeRemoteDevice:" + o);
      }
    }, 79, device.getHappyCastDevice());
  }

  public void setServicePort(int servicePort) {
    this.servicePort = servicePort;
  }

  /**
   * Returns null both when the SDK has no current device and when the wrapped device has an empty
   * code.
   */
  public @Nullable HiDevice getCurrentDevice() {
    HappyCastDevice device = castManager.getCurrCastDevice();
    if (device != null) {
      HiDevice hiDevice = new HiDevice(device);
      if (!TextUtils.isEmpty(hiDevice.getCode())) {
        return hiDevice;
      }
    }
    return null;
  }

  /**
   * Counts the shared DeviceAdapter list, not devices known to the SDK.
   */
  public int getDeviceCount() {
    return DeviceAdapter.getDevices().size();
  }

  /**
   * Passes an activity result through to the SDK and returns its answer unchanged.
   */
  public boolean startScreenShareResult(int requestCode, int resultCode, Intent data) {
    return castManager.startScreenShareResult(requestCode, resultCode, data);
  }

  public void stopHPOfficeCastService() {
    castManager.stopHPOfficeCastService();
    // After the service is stopped, onConnected is called on each registered listener in order.
    for (ConnectCallback listener : listeners) {
      listener.onConnected();
    }
  }

  public boolean startService(Context context) {
    // eventListener becomes the receiver of all stage and device-state callbacks for this service.
    return castManager.startHPOfficeCastService(context, eventListener);
  }

  public void setServiceHost(String host) {
    // A null host is ignored and the previous host kept.
    if (host != null) {
      this.serviceHost = host;
    }
  }

  //状态监听
  private IHappyCastEventListener eventListener = new CastEventListener() {
    // Stage-one server events map to a user-facing string resource and a code from 4000 to 4012;
    // for example a wrong screen code yields plugin_code_error with 4010, while any unlisted code
    // clears lastError.
    @Override
    public void onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode code) {
      // The base CastEventListener handling runs before the mapping below.
      super.onStage1MAPServerEventCallBack(code);

      switch (code) {
        case EVENT_ERROR_MAPSERVER_HTTPS_PROTOCOL_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4002);
          lastError.setMessage("https认证失败");
          break;
        case EVENT_ERROR_MAPSERVER_ILLEGAL_STATE_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4003);
          lastError.setMessage("状态异常,连接被服务端断开");
          break;
        case EVENT_ERROR_MAPSERVER_FILE_IO_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4004);
          lastError.setMessage("FILE_IO 操作异常");
          break;
        case EVENT_ERROR_MAPSERVER_NETWORKCONN_FAIL_REFUSED:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4001);
          lastError.setMessage("当前设备连接到服务器失败,服务器没有开启或者服务没有开启");
          break;
        case EVENT_ERROR_MAPSERVER_RESPONSE_JSON_UNKNOWN_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4008);
          lastError.setMessage("服务器回传数据格式异常");
          break;
        case EVENT_ERROR_MAPSERVER_RESPONSE_JSON_CACHE_TIMEOUT_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4007);
          lastError.setMessage("服务器cache回传数据超时");
          break;
        case EVENT_ERROR_MAPSERVER_RESPONSE_JSON_DATA_TIMEOUT_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4006);
          lastError.setMessage("服务器data回传数据超时");
          break;
        case EVENT_ERROR_MAPSERVER_RESPONSE_JSON_FORMAT_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4005);
          lastError.setMessage("服务器返回数据格式检查失败,与服务器进行协议交互失败");
          break;
        case EVENT_ERROR_MAPSERVER_UNAUTHED_DEVICE:
          lastError = new ConnectResult(R.string.plugin_authorization_failed, 4009);
          lastError.setMessage("当前设备未被授权");
          break;
        case EVENT_ERROR_MAPSERVER_INPUT_SCREENCODE_ERROR:
          lastError = new ConnectResult(R.string.plugin_code_error, 4010);
          lastError.setMessage("输入投影码错误");
          break;
        case EVENT_ERROR_MAPSERVER_INPUT_PARAMETER_ERROR:
          lastError = new ConnectResult(R.string.plugin_parameter_error, 4011);
          lastError.setMessage("输入参数错误");
          break;
        case EVENT_HAPPYCAST_SDK_AUTH_CHECK_FAILED:
          lastError = new ConnectResult(R.string.plugin_sdk, 4000);
          lastError.setMessage("SDK 授权检查失败");
          break;
        case EVENT_ERROR_MAPSERVER_AUTHED_NUMBER_IS_FULL:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4012);
          lastError.setMessage("当前HpppyCast授权数已用完,请重新购买");
          break;
        // Start-animation event is progress, not an error, so lastError is cleared and only a log
        // line is written.
        case EVENT_STREAM_PREPARE_BEGIN_REQSTART_ANIMATION:
          lastError = null;
          LogUtil.d("WirelessScreenModule", "正在准备投屏,请开启动画!!");
          break;
        default:
          lastError = null;
          break;

      }
      // Runs for every stage-one event, so listeners hear about an error once per callback that
      // produces one.
      notifyError();

    }

    // Stage-two network and protocol events map to codes 4013 to 4018, e.g. a non-Wi-Fi network
    // gives plugin_not_wifi with 4015.
    @Override
    public void onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode code) {
      super.onStage2ProtocolEventCallBack(code);

      switch (code) {
        case EVENT_ERROR_NETWORKCONN_CHECK_FAILED:
          lastError = new ConnectResult(R.string.plugin_network_disabled, 4014);
          lastError.setMessage("当前设备网络连接检查失败");
          break;
        case EVENT_ERROR_NETWORK_CONN_WITHOUT_WIFI:
          lastError = new ConnectResult(R.string.plugin_not_wifi, 4015);
          lastError.setMessage("当前设备连接的网络不是wifi");
          break;
        case EVENT_ERROR_PROTOCOL_PORT_SOCKET_PREPARE_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4017);
          lastError.setMessage("无法连接接收端盒子");
          break;
        case EVENT_ERROR_PROTOCOL_PORT_RESPONSE_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4018);
          lastError.setMessage("接收端版本有问题");
          break;
        case EVENT_ERROR_SCREEN_SHARE_PERMISSION_DENY:
          lastError = new ConnectResult(R.string.plugin_power, 4016);
          lastError.setMessage("初始化中,投屏共享失败,申请权限被拒绝");
          break;
        case EVENT_ERROR_UNSUPPORTED_DEVICE:
          lastError = new ConnectResult(R.string.plugin_device_not_support, 4013);
          lastError.setMessage("当前设备版本太低");
          break;
        // The 5G advice is only logged and does not count as an error.
        case EVENT_WARN_NETWORK_SHOULD_CONN_5G:
          lastError = null;
          LogUtil.d("WirelessScreenModule", "初始化中,为更好性能,请使用5G网络!!");
          break;
        default:
          lastError = null;
          break;

      }
      notifyError();
    }

    @Override
    public void onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode code) {
      super.onStage3MirrorEventCallBack(code);

      switch (code) {
        case EVENT_ERROR_CODEC_PREPARE_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4019);
          lastError.setMessage("MediaCodec初始化失败,不支持的设备,投屏退出。");
          break;
        case EVENT_ERROR_STREAM_SOCKET_PREPARE_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4020);
          lastError.setMessage("网络连接断开,传入端口号错误或接收端连接网络异常,投屏退出。");
          break;
        case EVENT_ERROR_STREAM_FILE_IO_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4023);
          lastError.setMessage("File IO 操作异常,投屏退出!!");
          break;
        case EVENT_ERROR_STREAM_PROTOCOL_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4021);
          lastError.setMessage("HappyCast协议交互失败,请确认接收端版本号。");
          break;
        case EVENT_STREAM_PREPARED_FINISHED_REQSTOP_ANIMATION:
          lastError = null;
          // Preparation finished means casting is under way, so each listener gets onConnecting.
          for (ConnectCallback listener : listeners) {
            listener.onConnecting();
          }
          LogUtil.d("WirelessScreenModule", "投屏准备过程结束,正在投屏,请关闭动画!!");
          break;
        case EVENT_STREAM_DISCONNECT_OCCUPIED_BY_OTHERS:
          //投屏被他人抢占断开
          lastError = null;
          // Preemption by another sender shows the disconnect tip but clears lastError, so nothing
          // is reported.
          showDisconnectTip();
          break;
        // Socket IO loss is handled here rather than reported: a toast, onConnectFailed for each
        // listener, and reset of every device in the shared list.
        case EVENT_ERROR_STREAM_SOCKET_IO_EXCEPTION:
          lastError = null;
          ToastUtil.show(R.string.plugin_network_disconnect);
          for (ConnectCallback callback : listeners) {
            callback.onConnectFailed();
          }
          for (HiDevice device : DeviceAdapter.getDevices()) {
            device.reset();
          }
          LogUtil.d("WirelessScreenModule", "投屏中,Socket IO异常,网络连接断开。");
          break;
        case EVENT_ERROR_STREAM_FORMAT_EXCEPTION:
          lastError = new ConnectResult(R.string.plugin_connect_failed, 4022);
          lastError.setMessage("捕获数据格式失败,投屏退出。");
          break;
        default:
          lastError = null;
      }
      notifyError();
    }

    @Override
    public void onDeviceStateUpdateCallBack(int deviceType, String deviceAddress,
        String ipv6DeviceAddress, String deviceName, String deviceCode,
        HappyCastEventUtils.HappyCastDeviceStateCode deviceStateCode,
        HappyCastEventUtils.HappyCastDeviceStateReasonCode reasonCode) {
      super.onDeviceStateUpdateCallBack(deviceType, deviceAddress, ipv6DeviceAddress, deviceName,
          deviceCode, deviceStateCode, reasonCode);
      // After a successful cast on device type 1, the current device is removed from the shared
      // list and each remaining device is added to the SDK again. List.remove matches by equals,
      // because getCurrentDevice returns a new HiDevice wrapper.
      if (deviceType == 1 &&
          reasonCode == HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonCastSucceed) {

        HiDevice current = getCurrentDevice();
        if (current != null) {
          DeviceAdapter.getDevices().remove(current);
        }

        for (HiDevice hiDevice : DeviceAdapter.getDevices()) {
          addDevice(hiDevice);
        }
      }

      //通知投屏状态
      int state = 0;
      switch (deviceStateCode) {
        case HPCastDeviceStateFree:
          state = 1;
          break;
        case HPCastDeviceStateInUse:
          state = 2;
          break;
        default:
      }
      Bundle bundle = new Bundle();
      bundle.putInt("type", deviceType);
      bundle.putString("code", deviceCode);
      bundle.putInt("state", state);
      // success is true only for the cast-succeeded reason, so a normal disconnect is sent with
      // success false.
      bundle.putBoolean("success",
          reasonCode == HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonCastSucceed);
      // The Bundle goes to whatever handlers are registered for this message code, on every
      // device-state callback.
      HandlerRegistry.getInstance().dispatchWhatWithData(15728642, bundle);

      // Successful casts and normal disconnects end here with no tip; any other reason shows the
      // main-device tip for type 1, or a toast naming the device for other types.
      if (reasonCode == HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonCastSucceed
          || reasonCode == HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonNormalDisconnect) {
        return;
      } else if (deviceType == 1) {
        showDisconnectTip();
      } else {
        int resourceId;
        // Connection failure gets its own text; every other abnormal reason uses the generic
        // single-device disconnect text.
        if (reasonCode == HappyCastEventUtils.HappyCastDeviceStateReasonCode.HPCastDeviceStateReasonConnectFailure) {
          resourceId = R.string.plugin_connect_failed_single;
        } else {
          resourceId = R.string.OfficeCast_single_disconnect;
        }

        WirelessScreenApplication application = WirelessScreenApplication.getInstance();
        // deviceName is inserted into the chosen string resource as its format argument.
        final String disconnectTip = application.getString(resourceId, deviceName);
        ToastUtil.showText(disconnectTip);
      }
    }
  };
}
