/*
 * Switches the watch between normal and DFU modes, then finds the address it can be reached at in
 * that mode. setTaskMode picks the target mode and the service UUID the scanner looks for, and
 * checkDevice loads the watch address and identifier and arms the first-reconnect flag. For the
 * DFU modes, doWork blocks connections and, if the watch is connected, sends the switch command
 * and waits for the disconnect before scanning; if the watch is not connected, it scans straight
 * away. For Normal mode it asks the service to reconnect instead. Success comes from scanListener
 * matching the watch or from createConnectListener's onConnected, and each of these sets
 * resultInfo; performTask stops the scan and removes every listener.
 */
package app.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.util.LogHelper;
import app.ble.status.ConnectError;
import app.ble.status.ResultCode;
import app.ble.listener.BooleanListener;
import app.ble.listener.ConnectionCallback;
import app.ble.listener.EntryListener;
import app.ble.listener.ScanResultListener;
import app.ble.scan.BaseBleScanner;
import device.command.ByteUtils;
import app.settings.WatchConfig;
import app.device.cmd.BaseObj;

import java.util.Map;
import java.util.UUID;

/**
 * SwitchController.java - 디프와 일반모드 전환 및 공인주소 포착(Resolve) 관련 클래스
 *
 */
public class SwitchController extends DfuController {
    /**
     * These are parsed when the class loads, from WatchConfig.INSTANCE; setTaskMode copies one of
     * them into targetUuid.
     */
    public static final UUID NORMAL_UUID = UUID.fromString(WatchConfig.INSTANCE.normalServiceUuid);
    public static final UUID DFU_BLE_UUID = UUID.fromString(WatchConfig.INSTANCE.dfuBleServiceUuid);
    public static final UUID DFU_MCU_UUID = UUID.fromString(WatchConfig.INSTANCE.dfuMcuServiceUuid);
    //------------------------------------------------------------------------------------------
    // 상태 플래그 변수
    //------------------------------------------------------------------------------------------
    public boolean scanPending;
    /**
     * Guards startBleScan against a second start, and lets scanListener drop results after a stop.
     */
    public boolean scanning = false;
    //------------------------------------------------------------------------------------------
    // 파라미터
    //------------------------------------------------------------------------------------------
    public String address3;    // 기기 MAC 주소
    public String identifier;  // 기기 식별자
    /**
     * Nothing pairs with a null targetUuid in setTaskMode.
     */
    public enum TaskMode {Nothing, Normal, DfuBle, DfuMcu}
    public TaskMode taskMode;
    /**
     * Becomes the scanner's uuid in startBleScan and is the key used to read manufacturer data in
     * scanListener.
     */
    public UUID targetUuid;
    //------------------------------------------------------------------------------------------
    // 생성자 (Constructor)

    /**
     * SwitchController 생성자
     */
    //------------------------------------------------------------------------------------------
    public SwitchController() {
        super();
    }

    //------------------------------------------------------------------------------------------
    // ■ 오버라이드된 메소드 (Overridden Method)
    //------------------------------------------------------------------------------------------

    @Override
    public boolean finishTask() {
        // Leaves scanPending and scanning unchanged; only the targets and the stored watch values
        // are reset.
        synchronized (lock) {
            taskMode = TaskMode.Nothing;
            targetUuid = null;
            address3 = "";
            identifier = "";
            return true;
        }
    }

    @Override
    public boolean performTask() {
        // With no service, neither the scan nor the listeners are touched.
        if (mainService == null) {
            // No Operation.
        } else {
            // The flag is cleared before the stop is queued, so pending results return early in
            // scanListener.
            if (scanning) {
                scanning = false;
                workHandler.post(this::stopBleScan);
            }

            // All three listeners are removed whichever doWork branch registered them.
            mainService.removeBleConnectionStatusListener(disconnectListener);
            mainService.removeBleCreateConnectionStatusListener(createConnectListener);
            // The key 112 matches the one used when switchListener is added in doWork and removed
            // in its own callback.
            mainService.removeDeviceListener((byte) 112, switchListener);
        }
        return true;
    }

    @Override
    public boolean doWork() {
        if (mainService == null) {
            Log.e(getLogTag(), "myRetryLogic.mMainService.null");
            setResult(ResultCode.NullAccess);
            return false;
        }

        switch (taskMode) {
            case DfuBle:
                // Connections are blocked while switching. If resultInfo is already known,
                // the step completes at once. If the watch is connected, the switch command is
                // sent and the scan waits for the disconnect. If it is not connected, connections
                // are allowed again and the scan starts directly.
                mainService.setConnectionAllowed(false);
                // resultInfo is set by scanListener or createConnectListener on success, so a run
                // that already has it only reports 100 and success, and connections stay blocked.
                if ((resultInfo == null) || resultInfo.isEmpty()) {
                    if (mainService.isBleConnected()) {
                        mainService.addDeviceListener((byte) 112, switchListener);
                        mainService.addBleConnectionStatusListener(disconnectListener);
                        // The argument 1 here and 2 in the MCU branch are the only difference
                        // between the two DFU paths.
                        mainService.switchDfuMode((byte) 1);
                    } else {
                        // Without a connection no command can be sent, so connections are allowed
                        // again and the scan looks for the watch under targetUuid directly.
                        mainService.setConnectionAllowed(true);
                        startBleScan();
                    }
                } else {
                    sendProgress(100);
                    sendResult(ResultCode.SuccessComplete);
                }
                break;
            // Same steps as DfuBle; only the switch argument differs.
            case DfuMcu:
                mainService.setConnectionAllowed(false);
                if ((resultInfo == null) || resultInfo.isEmpty()) {
                    if (mainService.isBleConnected()) {
                        mainService.addDeviceListener((byte) 112, switchListener);
                        mainService.addBleConnectionStatusListener(disconnectListener);
                        mainService.switchDfuMode((byte) 2);
                    } else {
                        mainService.setConnectionAllowed(true);
                        startBleScan();
                    }
                } else {
                    sendProgress(100);
                    sendResult(ResultCode.SuccessComplete);
                }
                break;
            case Normal:
                // A reconnect is requested unless a result exists and the watch is still
                // connected.
                if (   (resultInfo == null) || resultInfo.isEmpty()
                        || !mainService.isBleConnected()) {
                    // The connect listener is added before connections are allowed, so an
                    // immediate onConnected is not missed.
                    mainService.addBleCreateConnectionStatusListener(createConnectListener);
                    mainService.setConnectionAllowed(true);
                    if (scanPending) {  // 첫 시도에만 true로 재연결 요청
                        mainService.reconnectDevice(true);
                        scanPending = false;
                    } else {
                        mainService.reconnectDevice(false);
                    }
                } else {
                    // The stored MAC replaces whatever resultInfo held before, for example an
                    // address found by an earlier DFU scan.
                    resultInfo = address3;
                    sendProgress(100);
                    sendResult(ResultCode.SuccessComplete);
                }
                break;
            // With no target mode, the scan runs with a null targetUuid.
            case Nothing:
            default:
                Log.e(getLogTag(), "mRetryRunnable.mNowTaskMode = " + taskMode);
                startBleScan();
                break;
        }
        return true;
    }

    @Override
    public boolean checkDevice() {
        // Here a missing service is reported as NullAccess.
        if (mainService == null) {
            Log.e(getLogTag(), "mySetupInit.mMainService.null");
            setResult(ResultCode.NullAccess);
            return false;
        }

        address3 = mainService.getBtAddress();
        if (!BluetoothAdapter.checkBluetoothAddress(address3)) {
            Log.e(getLogTag(), "mySetupInit.!isValidAddress = " + address3);
            setResult(ResultCode.InvalidAddress);
            return false;
        }

        identifier = mainService.getSystemAttribute(6);
        if ((identifier == null) || identifier.isEmpty()) {
            Log.e(getLogTag(), "mySetupInit.mUpdateIdentifier.null");
            setResult(ResultCode.InvalidAddress);
            return false;
        }

        // Armed only after both the address and the identifier pass their checks, so the first
        // Normal attempt calls reconnectDevice(true) and later attempts call it with false.
        scanPending = true;
        return true;
    }

    //----------------------------------------------------------------------------------------
    // ■ 오버라이드된 메소드 (Overridden Method)
    //----------------------------------------------------------------------------------------
    @Override
    public String getLogTag() {
        return "DfuCtrl.Switch";
    }

    @Override
    public boolean validateTransfer() {
        return true;
    }

    @Override
    public String toString() {
        return super.toString()
                .concat(String.format(", Ref=(%s/%s), Mode=(%s, %s)", address3, identifier, taskMode, targetUuid));
    }

    //------------------------------------------------------------------------------------------
    // ■ 구상 메소드
    //------------------------------------------------------------------------------------------
    public final void startBleScan() {
        if (!scanning) {
            scanning = true;
            workHandler.post(() -> {
                try {
                    if ((mainService == null)) {
                        // No Operation.
                    } else {
                        mainService.addScanResultListener(scanListener);
                        BaseBleScanner bleScanner = mainService.bleScanner;
                        if (bleScanner == null) {
                            Log.e("MainService", "startBleScan Failed");
                        } else {
                            // The scanner's uuid, vendorId and device are all reset before
                            // prepareAdapter(true, true), so no target left from an earlier scan
                            // carries over.
                            bleScanner.uuid = targetUuid;
                            bleScanner.vendorId = 0;
                            bleScanner.device = null;
                            bleScanner.prepareAdapter(true, true);
                        }
                    }
                } catch (Exception e) {
                    LogHelper.logException(e, new StringBuilder("startScanProcess.Exception = "), getLogTag());
                }
            });
        }
    }

    /**
     * Called directly or through workHandler.post; exceptions are logged and not rethrown.
     */
    public void stopBleScan() {
        try {
            if ((mainService == null)) {
                // No operation.
            } else {
                // The listener is removed before the scan is stopped, so no result is delivered
                // while the stop is in progress.
                mainService.removeScanResultListener(scanListener);
                mainService.stopBleScan();
            }
        } catch (Exception e) {
            LogHelper.logException(e, new StringBuilder("stopScanProcess.Exception = "), getLogTag());
        }
    }

    /**
     * Keeps the mode and its UUID consistent under lock: for example DfuMcu sets DFU_MCU_UUID, and
     * Nothing or any other value sets a null UUID.
     */
    public void setTaskMode(TaskMode paramTaskMode) {
        synchronized (lock) {
            switch (paramTaskMode) {
                case Normal:
                    taskMode = TaskMode.Normal;
                    targetUuid = NORMAL_UUID;
                    break;
                case DfuBle:
                    taskMode = TaskMode.DfuBle;
                    targetUuid = DFU_BLE_UUID;
                    break;
                case DfuMcu:
                    taskMode = TaskMode.DfuMcu;
                    targetUuid = DFU_MCU_UUID;
                    break;
                case Nothing:
                default:
                    taskMode = TaskMode.Nothing;
                    targetUuid = null;
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // ■ 리스너 멤버 변수 (Listener Member Variable)
    //----------------------------------------------------------------------------------------
    public ConnectionCallback createConnectListener = new ConnectionCallback() {
        @Override
        public void onConnected(boolean isDFUMode) {
            // Reports the stored MAC whatever isDFUMode says.
            resultInfo = address3;
            sendProgress(100);
            sendResult(ResultCode.SuccessComplete);
        }

        @Override
        public void onBondChanged(boolean isUnBond) {
            // No Operation.
        }

        @Override
        public void onDisconnected() {
            // No Operation.
        }

        @Override
        public void onError(ConnectError connectFailError, int nGattError) {
            String msg = "mCreateConnectListener.onCreateConnectionFailed = " + connectFailError;

            setResult(ResultCode.ConnectionLost);
        }
    };

    /**
     * A failed reply records CommandError and leaves the listener registered until performTask. A
     * successful reply only removes it, since the next step comes from disconnectListener.
     */
    public EntryListener switchListener = new EntryListener() {
        @Override
        public void onReceive(BaseObj item) {
            String.format("mSwitchToDfuListener.onReceive(%s)", item.toString());
            if (!item.success) {
                setResult(ResultCode.CommandError);
                return;
            }

            mainService.removeDeviceListener((byte) 112, switchListener);
        }
    };

    /**
     * Added alongside the switch command; the first disconnect removes it and starts the scan, and
     * connected events are ignored.
     */
    public BooleanListener disconnectListener = new BooleanListener() {
        @Override
        public void onChanged(boolean connected) {
            if (!connected) {
                mainService.removeBleConnectionStatusListener(disconnectListener);
                startBleScan();
            } else {
                // No Operation.
            }
        }
    };
    //------------------------------------------------------------------------------------------
    public ScanResultListener scanListener = new ScanResultListener() {
        // Added in startBleScan's posted work and removed in stopBleScan.
        @Override
        public void onScanResult(BluetoothDevice device, byte[] scanRecord, int rssi, Map<UUID, byte[]> manufacturers) {
            if (!scanning) {
                return;
            }

            String address = device.getAddress();
            String advertise = ByteUtils.toHex(scanRecord);
            // The manufacturer bytes stored under targetUuid are appended to the record hex, so
            // the match in isSameWatch sees both.
            String manufacturer = ByteUtils.toHex(manufacturers.get(targetUuid));

            String.format("(%s=%s, Type=%d, Bond=%d, Data=%s/%s, SigStr=%d)",
                    address, device.getName(), device.getType(), device.getBondState(),
                    advertise, manufacturer, rssi);

            // Devices that do not match are ignored, and the scan keeps running until a match or a
            // timeout.
            if (DfuUtil.isSameWatch(address3, identifier, address, advertise + manufacturer)) {
                // 위의 조건이 만족하여 아래 로직 수행 가능하게 되었다...
                if (scanning) {
                    scanning = false;
                    workHandler.post(SwitchController.this::stopBleScan);
                }

                // resultInfo takes the address seen in the advertisement, which can differ from
                // the stored address3.
                resultInfo = address;
                sendProgress(100);
                sendResult(ResultCode.SuccessComplete);
            }
        }

        @Override
        public void onScanFinished() {
            // If the scan is still marked running, it is stopped through the handler before
            // ScanNotFound is recorded.
            Log.e(getLogTag(), "onReceiveTimeOut");
            if (scanning) {
                scanning = false;
                workHandler.post(SwitchController.this::stopBleScan);
            }

            setResult(ResultCode.ScanNotFound);
        }
    };
    //------------------------------------------------------------------------------------------
}
