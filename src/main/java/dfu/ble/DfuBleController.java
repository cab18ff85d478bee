/*
 * Hands a file path and a device address to a background service and follows the transfer through
 * that service's local broadcasts. checkDevice checks the path and address and registers receiver
 * for four broadcast actions. doWork starts the service unless it is already running, and
 * finishTask stops it, cancels a notification and unregisters receiver. receiver turns progress
 * broadcasts into sendProgress calls and the completed state into a success result two seconds
 * later. It turns error broadcasts into a result code through parseErrorCode.
 */
package dfu.ble;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.status.ResultCode;
import app.util.ActivityUtils;

import com.hp.bluetoothservices.DfuRadioNordicService;

public class DfuBleController extends DfuController {
  /**
   * Compared with the class name of each running service in isServiceRunning.
   */
  public static final String serviceClassName = DfuRadioNordicService.class.getName();

  @Override
  public boolean performTask() {
    // Reports success without doing any work; the transfer itself is started in doWork.
    return true;
  }

  @Override
  public boolean finishTask() {
    // The service is stopped only when it shows up as running. A stop failure is recorded as
    // SystemError, but finishTask still returns true.
    if (activity != null) {
      if (isServiceRunning()) {
        try {
          final Intent service = new Intent(activity, DfuRadioNordicService.class);
          activity.stopService(service);
          String.format("stopService()@(%s)", activity);
        }
        catch (final Exception cause) {
          Log.e(getLogTag(), "stopService.Exception = " + cause.getMessage());
          setResult(ResultCode.SystemError);
        }
      }
    }
    // This cleanup runs whether or not a service was stopped. The cancel and the unregister share
    // one try, so if the cancel throws, the unregister is skipped and SystemError is recorded.
    if (activity != null) {
      try {
        ((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(283);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        String.format("cancelReceiver()@(%s, %s)", activity, receiver);
      }
      catch (final Exception cause) {
        Log.e(getLogTag(), "cancelReceiver.Exception = " + cause.getMessage());
        setResult(ResultCode.SystemError);
      }
    }
    return true;
  }

  @Override
  public boolean validateTransfer() {
    // Reports success without checking anything; the outcome arrives later through receiver.
    return true;
  }

  @Override
  public boolean doWork() {
    if (activity != null) {
      // Only one instance is started: while the service runs, doWork returns false without sending
      // a new intent.
      if (isServiceRunning()) { return false; }
      final Intent intent = new Intent(activity, DfuRadioNordicService.class);
      // The extras carry the device address, file type 0 and the file path, and ask the service to
      // restore and keep the bond.
      intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address);
      intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0);
      intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath);
      intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_RESTORE_BOND", true);
      intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND", true);
      // startService returns at once. Progress and the outcome come back only through receiver, so
      // checkDevice must have registered it first.
      activity.startService(intent);
      return true;
    }
    else { Log.e(getLogTag(), "myRetryLogic.mActivity.null"); return false; }
  }

  @Override
  public boolean checkDevice() {
    // The checks run in order, so a bad path reports FileNotFound even when the address is also
    // bad.
    if (!isValidFilePath(filePath)) {
      Log.e(getLogTag(), "mySetupInit.!isValidFilePath = " + filePath);
      setResult(ResultCode.FileNotFound);
      return false;
    }
    if (!BluetoothAdapter.checkBluetoothAddress(address)) {
      Log.e(getLogTag(), "mySetupInit.!isValidAddress = " + address);
      setResult(ResultCode.InvalidAddress);
      return false;
    }
    // The activity is stored in a static field of ActivityUtils for other code, before the
    // receiver is registered.
    ActivityUtils.dfuContext = activity;
    final IntentFilter filter = new IntentFilter();
    filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
    filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
    filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
    filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
    try {
      // Registration goes through the local broadcast manager, so only broadcasts sent within this
      // app's process reach receiver.
      LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }
    catch (final Exception cause) {
      Log.e(getLogTag(), "mySetupInit.Exception = " + cause.getMessage());
      setResult(ResultCode.SystemError);
      return false;
    }
    return true;
  }

  /**
   * Scans every running service the system reports and matches by class name. Without an activity
   * it logs and returns false.
   */
  public final boolean isServiceRunning() {
    if (activity != null) {
      final ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
      for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (service.service.getClassName().equals(serviceClassName)) {
          return true;
        }
      }
      return false;
    }
    else { Log.e(getLogTag(), "isAlreadyRunning.mActivity.null"); return false; }
  }

  /**
   * Posted by receiver two seconds after the completed state, by which time 100% progress has
   * already been sent.
   */
  public void onCompleted() {
    super.sendResult(ResultCode.SuccessComplete);
  }

  /**
   * Handles the four actions registered in checkDevice. Only progress and error broadcasts change
   * the controller's state; log and action broadcasts are just read.
   */
  public final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // progress state or percentage for progress broadcasts, error code for error broadcasts
      final int data = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
      switch (action) {
        case "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS": {
          final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PROGRESS", 0);
          final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 0);
          final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 0);
          final String infoText;
          // The values -1 to -7 are named states. Of these, only -6 (completed) reports anything:
          // it sends 100% at once and posts the success result two seconds later through
          // workHandler.
          switch (data) {
            case -1: {
              infoText = "Connecting";
              break;
            }
            case -2: {
              infoText = "Starting";
              break;
            }
            case -3: {
              infoText = "Enabling";
              break;
            }
            case -4: {
              infoText = "Validating";
              break;
            }
            case -5: {
              infoText = "Disconnecting";
              break;
            }
            case -6: {
              infoText = "Completed";
              DfuBleController.super.sendProgress(100);
              workHandler.postDelayed(() -> onCompleted(), 2000);
              break;
            }
            case -7: {
              infoText = "Aborted";
              break;
            }
            default: {
              // Values 1 to 99 are a percentage passed on to sendProgress. Zero, 100 and above,
              // and negatives outside -1 to -7 land here as Unknown and report nothing. For
              // example, data 42 sends 42, while data -8 sends nothing.
              if ((data <= 0) || (data >= 100)) {
                infoText = "Unknown";
                break;
              }
              infoText = "Progress";
              DfuBleController.super.sendProgress(data);
              break;
            }
          }
          String.format(".%s(%d)(%d @ %d/%d)", infoText, progress, data, currentPart, totalParts);
          break;
        }
        case "no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG": {
          final int level = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_LEVEL", 0);
          final String info = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");
          String.format(".Log(%d @ %s)", level, info);
          break;
        }
        case "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR": {
          final int type = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE", 0);
          // The error type and the code from EXTRA_DATA are decoded together, and parseErrorCode
          // also records the result code.
          Log.e(getLogTag(), "mBleDfuReceiver.onReceive" + String.format(".Error(%d = %s)", type, parseErrorCode(type, data)));
          break;
        }
        case "no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION": {
          final int action_code = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", 0);
          String.format(".Action(%d)", action_code);
          break;
        }
        default: {
          String.format(".Unknown(%s)", action);
          break;
        }
      }
    }

    // Maps an error code to a readable name and records the matching result.
    private String parseErrorCode(final int type, final int code) {
      // The flag bits are tested in the order 0x1000, 0x2000, 0x4000, 0x8000, and the first one
      // set wins. Each branch clears its flag to get the inner code and sets aTypeExpect to the
      // type that goes with that flag.
      String infoText = "Unknown";
      int aTypeExpect = 0; int aCodeExpect = 0;
      if (hasFlag(code, 0x1000)) {
        // Only this branch switches on the full code, with the flag still set, so its names cover
        // 4096 to 4110. An unlisted code such as 4103 gives Unspecified, and every code here
        // records LibraryError.
        aTypeExpect = 0; aCodeExpect = (code & 0xFFFFEFFF);
        DfuBleController.this.setResult(ResultCode.LibraryError);
        switch (code) {
          case 4096: { infoText = "DeviceDisconnected"; break; }
          case 4097: { infoText = "FileNotFound"; break; }
          case 4098: { infoText = "FileError"; break; }
          case 4099: { infoText = "FileInvalid"; break; }
          case 4100: { infoText = "FileIOException"; break; }
          case 4101: { infoText = "ServiceDiscoveryNotStarted"; break; }
          case 4102: { infoText = "ServiceNotFound"; break; }
          case 4110: { infoText = "DeviceNotBonded"; break; }
          case 4106: { infoText = "BluetoothDisabled"; break; }
          case 4109: { infoText = "CrcError"; break; }
          case 4105: { infoText = "FileTypeUnsupported"; break; }
          case 4108: { infoText = "FileSizeInvalid"; break; }
          case 4107: { infoText = "InitPackageRequired"; break; }
          case 4104: { infoText = "InvalidResponse"; break; }
          default: { infoText = "Unspecified"; break; }
        }
      }
      else if (hasFlag(code, 0x2000)) {
        // For example, 0x2002 clears bit 0x2000 to leave inner code 2, which gives
        // TypeCommunication and records LibraryError.
        aTypeExpect = 3; aCodeExpect = (code & 0xFFFFDFFF);
        DfuBleController.this.setResult(ResultCode.LibraryError);
        switch (aCodeExpect) {
          case 1: { infoText = "TypeCommunicationState"; break; }
          case 2: { infoText = "TypeCommunication"; break; }
          case 3: { infoText = "TypeDfuRemote"; break; }
          default: { infoText = "TypeOther"; break; }
        }
      }
      else if (hasFlag(code, 0x4000)) {
        // Worked example: 0x4085 has 0x1000 and 0x2000 clear and 0x4000 set, so the inner code is
        // 0x85, the name is GattError and the result is BleGattError.
        aTypeExpect = 2; aCodeExpect = (code & 0xFFFFBFFF);
        DfuBleController.this.setResult(ResultCode.BleGattError);
        switch (aCodeExpect) {
          case 0x01: { infoText = "GattInvalidHandle"; break; }
          case 0x02: { infoText = "GattReadNotPermitted"; break; }
          case 0x03: { infoText = "GattWriteNotPermitted"; break; }
          case 0x04: { infoText = "GattInvalidPDU"; break; }
          case 0x05: { infoText = "GattInsufficientAuthentication"; break; }
          case 0x06: { infoText = "GattRequestNotSupported"; break; }
          case 0x07: { infoText = "GattInvalidOffset"; break; }
          case 0x08: { infoText = "GattInsufficientAuthorization"; break; }
          case 0x09: { infoText = "GattPrepareQueueFull"; break; }
          case 0x0A: { infoText = "GattNotFound"; break; }
          case 0x0B: { infoText = "GattNotLong"; break; }
          case 0x0C: { infoText = "GattInsufficientKeySize"; break; }
          case 0x0D: { infoText = "GattInvalidAttributeLength"; break; }
          case 0x0E: { infoText = "GattErrorUnlikely"; break; }
          case 0x0F: { infoText = "GattInsufficientEncryption"; break; }
          case 0x10: { infoText = "GattUnsupportedGRPType"; break; }
          case 0x11: { infoText = "GattInsufficientResource"; break; }
          case 0x80: { infoText = "GattNoResources"; break; }
          case 0x81: { infoText = "GattInternalError"; break; }
          case 0x82: { infoText = "GattWrongState"; break; }
          case 0x83: { infoText = "GattDBFull"; break; }
          case 0x84: { infoText = "GattBusy"; break; }
          case 0x85: { infoText = "GattError"; break; }
          case 0x86: { infoText = "GattCMDStarted"; break; }
          case 0x87: { infoText = "GattIllegalParameter"; break; }
          case 0x88: { infoText = "GattPending"; break; }
          case 0x89: { infoText = "GattAuthorizationFail"; break; }
          case 0x8A: { infoText = "GattMore"; break; }
          case 0x8B: { infoText = "GattInvalidConfig"; break; }
          case 0x8C: { infoText = "GattServiceStarted"; break; }
          case 0x8D: { infoText = "GattEncryptedNoMITM"; break; }
          case 0x8E: { infoText = "GattNotEncrypted"; break; }
          case 0x8F: { infoText = "GattCongested"; break; }
          case 0xFD: { infoText = "GattCCCDConfigError"; break; }
          case 0xFE: { infoText = "GattProcedureInProgress"; break; }
          case 0xFF: { infoText = "GattValueOutOfRange"; break; }
          case 0x101: { infoText = "GattTooManyOpenConnections"; break; }
          default: { infoText = "GattUnknownError"; break; }
        }
      }
      else if (hasFlag(code, 0x8000)) {
        // For example, 0x8008 leaves inner code 8, which gives ConnTimeout; connection codes also
        // record BleGattError.
        aTypeExpect = 1; aCodeExpect = (code & 0xFFFF7FFF);
        DfuBleController.this.setResult(ResultCode.BleGattError);
        switch (aCodeExpect) {
          case 0: { infoText = "ConnSuccess"; break; }
          case 1: { infoText = "ConnL2CFailure"; break; }
          case 8: { infoText = "ConnTimeout"; break; }
          case 19: { infoText = "ConnTerminatePeerUser"; break; }
          case 22: { infoText = "ConnTerminateLocalHost"; break; }
          case 34: { infoText = "ConnLMPTimeout"; break; }
          case 62: { infoText = "ConnFailEstablish"; break; }
          case 133: { infoText = "ConnUnreachable"; break; }
          case 256: { infoText = "ConnCancel"; break; }
          default: { infoText = "ConnUnknownError"; break; }
        }
      }
      else {
        // With no flag set, no result is recorded and the name stays Unknown.
        String.format("parseErrorCode(%d, %d).Unknown", type, code);
      }
      // A type that disagrees with the flag's expected type changes neither the returned name nor
      // the recorded result.
      if (type != aTypeExpect) {
        String.format("parseErrorCode.Mismatch(%d != %d)", type, aTypeExpect);
      }
      String.format("parseErrorCode(%d, %d) = (%d, %d) = %s", type, code, aTypeExpect, aCodeExpect, infoText);
      return infoText;
    }
  };

  @Override
  public String toString() {
    // Appends receiver's text to the base class's description.
    final StringBuilder formatter = new StringBuilder(super.toString());
    formatter.append(String.format(", Receiver=(%s)", receiver));
    return formatter.toString();
  }

  @Override
  public String getLogTag() {
    return "DfuCtrl.BLE";
  }

  /**
   * True only when every bit of flag is set in src. For example, hasFlag(0x4085, 0x4000) is true
   * and hasFlag(0x4085, 0x1000) is false; a flag of 0 always gives true.
   */
  public static boolean hasFlag(final int src, final int flag) { return ((src & flag) == flag); }

}
