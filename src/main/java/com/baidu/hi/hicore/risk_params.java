/*
 * Collects device and environment details as fourteen string fields: model, identifiers, hardware,
 * OS and app versions, and network. The record is reached through swigCPtr, and every accessor is
 * a direct sessionJNI call with that handle and this. The public constructor creates and owns a
 * record, and delete() or finalize() releases it exactly once.
 */
package com.baidu.hi.hicore;

public class risk_params {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected risk_params(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for null, so a caller passing a missing object forwards handle 0 instead of failing
   * here.
   */
  protected static long getCPtr(risk_params obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clearing swigCMemOwn first and zeroing swigCPtr after means repeated calls, including the one
   * from finalize(), release nothing further. The method is synchronized so concurrent calls
   * cannot both release.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        sessionJNI.delete_risk_params(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setModel(String value) {
    sessionJNI.risk_params_model_set(swigCPtr, this, value);
  }

  public String getModel() {
    return sessionJNI.risk_params_model_get(swigCPtr, this);
  }

  public void setImei(String value) {
    sessionJNI.risk_params_imei_set(swigCPtr, this, value);
  }

  public String getImei() {
    return sessionJNI.risk_params_imei_get(swigCPtr, this);
  }

  public void setMac(String value) {
    sessionJNI.risk_params_mac_set(swigCPtr, this, value);
  }

  public String getMac() {
    return sessionJNI.risk_params_mac_get(swigCPtr, this);
  }

  public void setDevice_sn(String value) {
    sessionJNI.risk_params_device_sn_set(swigCPtr, this, value);
  }

  public String getDevice_sn() {
    return sessionJNI.risk_params_device_sn_get(swigCPtr, this);
  }

  public void setCpu(String value) {
    sessionJNI.risk_params_cpu_set(swigCPtr, this, value);
  }

  public String getCpu() {
    return sessionJNI.risk_params_cpu_get(swigCPtr, this);
  }

  /**
   * Sizes are set and read as String, not as numbers, so any unit or format lives in the string
   * itself.
   */
  public void setMem_size(String value) {
    sessionJNI.risk_params_mem_size_set(swigCPtr, this, value);
  }

  public String getMem_size() {
    return sessionJNI.risk_params_mem_size_get(swigCPtr, this);
  }

  public void setDisk_size(String value) {
    sessionJNI.risk_params_disk_size_set(swigCPtr, this, value);
  }

  public String getDisk_size() {
    return sessionJNI.risk_params_disk_size_get(swigCPtr, this);
  }

  public void setStorage(String value) {
    sessionJNI.risk_params_storage_set(swigCPtr, this, value);
  }

  public String getStorage() {
    return sessionJNI.risk_params_storage_get(swigCPtr, this);
  }

  public void setOs_version(String value) {
    sessionJNI.risk_params_os_version_set(swigCPtr, this, value);
  }

  public String getOs_version() {
    return sessionJNI.risk_params_os_version_get(swigCPtr, this);
  }

  public void setFile_system(String value) {
    sessionJNI.risk_params_file_system_set(swigCPtr, this, value);
  }

  public String getFile_system() {
    return sessionJNI.risk_params_file_system_get(swigCPtr, this);
  }

  public void setApp_version(String value) {
    sessionJNI.risk_params_app_version_set(swigCPtr, this, value);
  }

  public String getApp_version() {
    return sessionJNI.risk_params_app_version_get(swigCPtr, this);
  }

  public void setSdk_version(String value) {
    sessionJNI.risk_params_sdk_version_set(swigCPtr, this, value);
  }

  public String getSdk_version() {
    return sessionJNI.risk_params_sdk_version_get(swigCPtr, this);
  }

  public void setWifi(String value) {
    sessionJNI.risk_params_wifi_set(swigCPtr, this, value);
  }

  public String getWifi() {
    return sessionJNI.risk_params_wifi_get(swigCPtr, this);
  }

  /**
   * Like the other fields, the address is kept as text, and no parsing or validation happens in
   * Java.
   */
  public void setIp(String value) {
    sessionJNI.risk_params_ip_set(swigCPtr, this, value);
  }

  public String getIp() {
    return sessionJNI.risk_params_ip_get(swigCPtr, this);
  }

  /**
   * Asks sessionJNI for a new record and passes true, so this wrapper owns it.
   */
  public risk_params() {
    this(sessionJNI.new_risk_params(), true);
  }

}
