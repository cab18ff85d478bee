package com.hp.models.cloudservicemodel;

/**
 * One node (the watch or the phone) as it is registered with the cloud service. Fields left null
 * are left out of the request where DeviceRegistrationRequest allows it (sfw and comm revision).
 */
public class DeviceInfo {

    public String mDeviceType;
    public String mNodeId;
    public String mHwPlatform;
    public String mHwRevision;
    public String mSerial;
    public String mSfwPlatform;
    public String mSfwRevision;
    public String mCommRevision;

    public DeviceInfo() {
    }
}
