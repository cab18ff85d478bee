/*
 * Works out which mode the watch is in (normal, BLE DFU or MCU DFU), either from the live
 * connection or by scanning for its advertisements. checkDevice loads the watch address and
 * identifier that later scan results are compared against. doWork either settles on Normal at
 * once, does nothing, or starts a scan on workHandler. scanListener then matches results from the
 * same watch and picks a mode from whichever configured service UUID key is in the manufacturer
 * map. applyMode records that mode under lock, updates the service's DFU flags and reports the
 * result; performTask stops a running scan and finishTask clears the stored values.
 */
package app.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.util.LogHelper;
import app.ble.status.ResultCode;
import app.ble.listener.ScanResultListener;
import app.ble.scan.BaseBleScanner;
import device.command.ByteUtils;
import app.settings.WatchConfig;

import java.util.Map;
import java.util.UUID;

/**
 * RefreshController.java - DFU 모드 상태 갱신(Refresh) 관리 클래스
 *
 */
public class RefreshController extends DfuController {
    /**
     * These are parsed once, when the class loads, from WatchConfig.INSTANCE; UUID.fromString
     * throws IllegalArgumentException on a malformed string, which makes class initialisation
     * fail.
     */
    public static final UUID NORMAL_UUID = UUID.fromString(WatchConfig.INSTANCE.normalServiceUuid);
    public static final UUID DFU_BLE_UUID = UUID.fromString(WatchConfig.INSTANCE.dfuBleServiceUuid);
    public static final UUID DFU_MCU_UUID = UUID.fromString(WatchConfig.INSTANCE.dfuMcuServiceUuid);
    //----------------------------------------------------------------------------------------
    public enum TargetMode {
        Unknown, Normal, DfuBle, DfuMcu
    }
    /**
     * Set before the start work is posted and cleared before the stop work is posted, so scan
     * results that arrive after a stop are dropped at the top of onScanResult.
     */
    public boolean scanning = false;
    //----------------------------------------------------------------------------------------
    public String address2;    // 기기 MAC 주소
    public String identifier;  // 기기 식별자
    /**
     * Written only under lock, by storeMode and finishTask; toString reads it.
     */
    public TargetMode mode;
    //----------------------------------------------------------------------------------------
    //  생성자 (Constructor)
    //----------------------------------------------------------------------------------------
    public RefreshController() {
        super();
    }

    //----------------------------------------------------------------------------------------
    // ■ 오버라이드된 메소드 (Overridden Method)
    //----------------------------------------------------------------------------------------
    @Override
    public boolean finishTask() {
        // Shares the lock with storeMode, so a reset and a mode update cannot interleave.
        synchronized (lock) {
            address2 = "";
            identifier = "";
            mode = TargetMode.Unknown;
            return true;
        }
    }

    @Override
    public boolean performTask() {
        // Acts only while a scan is marked running; with no scan in progress it just returns true.
        if (scanning) {
            if ((workHandler == null)) {
                Log.e(getLogTag(), "stopScanProcess.mWorkHandler.null");
                setResult(ResultCode.NullAccess);
            } else {
                // The flag is cleared on the caller's thread before posting, so results already
                // queued return early even before the stop runs.
                scanning = false;
                // The stop and the listener removal run on workHandler, the same handler the start
                // was posted to, so they are queued behind any pending start.
                workHandler.post(() -> {
                    try {
                        if ((mainService == null)) {
                            Log.e(getLogTag(), "stopScanProcess.mMainService.null");
                            setResult(ResultCode.NullAccess);
                        } else {
                            mainService.stopBleScan();
                            mainService.removeScanResultListener(scanListener);
                        }
                    } catch (Exception e) {
                        LogHelper.logException(e, new StringBuilder("stopScanProcess.Exception = "), getLogTag());
                    }

                    String.format("stopScanProcess()@(%s, %s)",
                            address2, identifier);
                });
            }
        }
        // Returns true even when the handler was missing and NullAccess was recorded.
        return true;
    }

    @Override
    public boolean doWork() {
        if (mainService == null) {
            Log.e(getLogTag(), "myRetryLogic.mMainService.null");
            setResult(ResultCode.NullAccess);
            return false;
        }

        // A live connection means the watch is in normal mode, so no scan is needed;
        // applyMode(Normal) clears both DFU flags and reports success.
        if (mainService.isBleConnected()) {
            applyMode(TargetMode.Normal);
        } else if (!mainService.syncTriggered && !mainService.isMcuDfuModeOn()
                && !mainService.isRadioDfuModeOn()) {
            // No Need to Scan.
        } else if (!scanning) {
            // Reached only when the watch is disconnected, at least one of syncTriggered, the MCU
            // DFU flag or the radio DFU flag is set, and no scan is running, so repeated doWork
            // calls never start a second scan.
            if ((workHandler == null)) {
                Log.e(getLogTag(), "startScanProcess.mWorkHandler.null");
                setResult(ResultCode.NullAccess);
            } else {
                // Set before posting, so a second doWork that runs before the posted work cannot
                // post a second start.
                scanning = true;
                workHandler.post(() -> {
                    try {
                        if ((mainService == null)) {
                            Log.e(getLogTag(), "startScanProcess.mMainService.null");
                            setResult(ResultCode.NullAccess);
                        } else {
                            // The listener is registered before the scanner is prepared, so the
                            // earliest results are not lost.
                            mainService.addScanResultListener(scanListener);
                            BaseBleScanner bleScanner = mainService.bleScanner;
                            if (bleScanner == null) {
                                Log.e("MainService", "startBleScan Failed");
                            } else {
                                // The scanner is given no target here; deciding which results
                                // belong to this watch is left to DfuUtil.isSameWatch in
                                // scanListener.
                                bleScanner.setFilter(null, (short) 0);
                                bleScanner.prepareAdapter(true, true);
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.logException(e, new StringBuilder("startScanProcess.Exception = "), getLogTag());
                    }

                    String.format("startScanProcess()@(%s, %s)", address2, identifier);
                });
            }
        }
        // Also true on the branch where no scan is needed, and that branch reports no result from
        // this method.
        return true;
    }

    @Override
    public boolean checkDevice() {
        // Unlike the other failures here, a missing service is reported as ControllerError.
        if ((mainService == null)) {
            Log.e(getLogTag(), "mySetupInit.mMainService.null");
            setResult(ResultCode.ControllerError);
            return false;
        }

        // checkBluetoothAddress accepts only upper-case colon-separated hex, for example
        // "00:1A:2B:3C:4D:5E"; the lower-case form fails and ends the setup with InvalidAddress.
        address2 = mainService.getBtAddress();
        if (!BluetoothAdapter.checkBluetoothAddress(address2)) {
            Log.e(getLogTag(), "mySetupInit.!isValidAddress = " + address2);
            setResult(ResultCode.InvalidAddress);
            return false;
        }

        // A null or empty identifier is reported with the same InvalidAddress code as a bad MAC.
        identifier = mainService.getSystemAttribute(6);
        if ((identifier == null) || identifier.isEmpty()) {
            Log.e(getLogTag(), "mySetupInit.mUpdateIdentifier.null");
            setResult(ResultCode.InvalidAddress);
            return false;
        }

        return true;
    }

    //----------------------------------------------------------------------------------------
    // ■ 오버라이드된 메소드 (Overridden Method)
    //----------------------------------------------------------------------------------------
    @Override
    public String getLogTag() {
        // Used as the tag for every Log call in this class and in its listener.
        return "DfuCtrl.Refresh";
    }

    @Override
    public boolean validateTransfer() {
        // Always accepts; this controller does not check any transfer.
        return true;
    }

    @Override
    public String toString() {
        // Appends, for example, ", Ref=(00:1A:2B:3C:4D:5E/ID), State=DfuBle" to the base class
        // text.
        return super.toString()
                .concat(String.format(", Ref=(%s/%s), State=%s", address2, identifier, mode));
    }

    //----------------------------------------------------------------------------------------
    // ■ 구상 메소드 (Concrete Method)
    //----------------------------------------------------------------------------------------
    public final void storeMode(TargetMode paramMode) {
        // The lock keeps this write ordered with the reset in finishTask.
        synchronized (lock) {
            mode = paramMode;
        }
    }

    /**
     * Stores the mode before acting on it. Normal clears both DFU flags, while DfuBle sets only
     * the radio flag and DfuMcu sets only the MCU flag, leaving the other flag unchanged. The
     * three found modes report success through sendResult, and Unknown records ScanNotFound
     * through setResult.
     */
    public final void applyMode(TargetMode paramMode) {
        storeMode(paramMode);
        switch (paramMode) {   // 변경 후 상태에 따른 동작 수행
            case Normal:    // Normal Mode로 전환
                mainService.setMcuDfuModeStatus(false);
                mainService.setRadioDfuModeStatus(false);
                sendResult(ResultCode.SuccessComplete);
                break;
            case DfuBle:    // BLE DFU Mode로 전환
                mainService.setRadioDfuModeStatus(true);
                sendResult(ResultCode.SuccessComplete);
                break;
            case DfuMcu:    // MCU DFU Mode로 전환
                mainService.setMcuDfuModeStatus(true);
                sendResult(ResultCode.SuccessComplete);
                break;
            case Unknown:   // 대상 기기 찾지 못함
            default:
                setResult(ResultCode.ScanNotFound);
                break;
        }
    }

    //----------------------------------------------------------------------------------------
    // ■ 리스너 멤버 변수 (Listener Member Variable)
    //----------------------------------------------------------------------------------------
    public ScanResultListener scanListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice device, byte[] scanRecord, int rssi, Map<UUID, byte[]> manufacturers) {
            // Once performTask has cleared the flag, late results cannot change the mode.
            if (!scanning) {
                return;
            }

            if ((mainService == null)) {
                Log.e(getLogTag(), "mScanResultListener.onScanResult.mMainService.null");
                setResult(ResultCode.NullAccess);
                return;
            }

            // A connection made during the scan settles on Normal without looking at the
            // advertisement.
            if (mainService.isBleConnected()) {
                applyMode(TargetMode.Normal);
                return;
            }

            String address = device.getAddress();
            // The raw scan record is compared as hex, together with the device address, against
            // the stored address2 and identifier.
            String advertise = ByteUtils.toHex(scanRecord);

            // Advertisements from other devices are ignored and the scan keeps running.
            if (DfuUtil.isSameWatch(address2, identifier, address, advertise)) {
                // The keys are checked in this order, so if several are present Normal wins over
                // DfuBle and DfuBle wins over DfuMcu. A matching watch with none of the three keys
                // ends as Unknown, which records ScanNotFound.
                if (manufacturers.containsKey(NORMAL_UUID)) {
                    applyMode(TargetMode.Normal);
                } else if (manufacturers.containsKey(DFU_BLE_UUID)) {
                    applyMode(TargetMode.DfuBle);
                } else if (manufacturers.containsKey(DFU_MCU_UUID)) {
                    applyMode(TargetMode.DfuMcu);
                } else {
                    applyMode(TargetMode.Unknown);
                }
            }
        }

        @Override
        public void onScanFinished() {
            // A scan that ends without a match settles on Unknown, which records ScanNotFound.
            Log.e(getLogTag(), "onReceiveTimeOut");

            applyMode(TargetMode.Unknown);
        }
    };

    //----------------------------------------------------------------------------------------
}
