/*
 * Runs a multi-stage firmware update for a watch. It downloads the files, refreshes the device
 * state, switches the watch into the right update mode for each file, and runs the BLE or MCU
 * transfer. After the last file it reads system attributes and restarts normal sync. The five
 * sub-controllers report through masterListener, whose callbacks branch on the current state's
 * ordinal to choose the next stage and to map progress onto one 0–100 bar. Stages hand off by
 * posting Runnables to workHandler, often after 1000 ms, and tasks, taskIndex and state are shared
 * across those callbacks, mostly under lock.
 */
package app.dfu;

import android.util.Log;

import app.ble.listener.StatusCallback;
import app.ble.status.ResultCode;
import app.settings.WatchConfig;
import app.sync.SyncController;
import app.sync.SystemAttributeReader;

import device.command.ByteUtils;

import dfu.ble.BleGattClient;
import dfu.ble.DfuBleController;
import dfu.ble.McuDfuController;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Relies on the inherited workHandler, lock, mainService, activity, sendProgress and sendResult to
 * sequence its sub-controllers and report upward.
 */
public class MasterDfuController extends DfuController {
  private static final String TAG = "DfuCtrl.Master";

  /**
   * Decides a match if the names are within two edits of each other or the new MAC contains the
   * old one, comparing only letters and digits.
   */
  public static boolean isSameWatch(String nowName, String nowMac, String newName, String newMac) {
    nowName = ByteUtils.stripNonAlnum(nowName);
    nowMac = nowMac.replaceAll("[^a-zA-Z0-9]", "");
    newName = newName.replaceAll("[^a-zA-Z0-9]", "");
    newMac = newMac.replaceAll("[^a-zA-Z0-9]", "");

    // 名称的编辑距离（Levenshtein）
    int levenDiff;
    // A null name acts as empty, so the distance is simply the other name's length.
    if (nowName == null && newName == null) {
      levenDiff = 0;
    } else if (nowName == null) {
      levenDiff = newName.length();
    } else if (newName == null) {
      levenDiff = nowName.length();
    } else {
      // Two-row Levenshtein: previous holds the distances for the prior character of newName and
      // current is filled for this one. The arrays swap after each column, so previous[rows - 1]
      // ends as the full distance; "Watch01" against "Watch02" gives 1.
      int rows = nowName.length() + 1;
      int cols = newName.length() + 1;
      int[] previous = new int[rows];
      int[] current = new int[rows];
      for (int k = 0; k < rows; k++) {
        previous[k] = k;
      }
      int col = 1;
      while (col < cols) {
        current[0] = col;
        for (int k = 1; k < rows; k++) {
          int cost = nowName.charAt(k - 1) == newName.charAt(col - 1) ? 0 : 1;
          int replace = previous[k - 1] + cost;
          current[k] = Math.min(Math.min(previous[k] + 1, current[k - 1] + 1), replace);
        }
        col++;
        int[] swap = current;
        current = previous;
        previous = swap;
      }
      levenDiff = previous[rows - 1];
    }
    // Example: a distance of 2 still passes, while "kitten" against "sitting" gives 3 and fails on
    // the name alone.
    boolean threshold = levenDiff <= 2;

    // Separators are already stripped, so "AA:BB:CC:DD:EE:FF" matches "AABBCCDDEEFF". An empty MAC
    // on either side never matches, because an empty string is contained in every string.
    boolean addrPrefix = !newMac.isEmpty() && !nowMac.isEmpty() && newMac.contains(nowMac);

    String format = "isSameWatch(%s, %s, %s, %s) = %d || %s";
    String.format(format, nowName, nowMac, newName, newMac, levenDiff, addrPrefix);

    // Either test alone is enough; the non-short-circuit | evaluates both, which costs nothing
    // here.
    boolean ret = threshold | addrPrefix;
    return ret;
  }

  /**
   * In startUploadProcedure, a file name containing any of these past its first character becomes
   * a type 1 task.
   */
  public static final List<String> fileKeywords = WatchConfig.INSTANCE.supportedLanguages;
  /**
   * Checked only when no fileKeywords entry matched; a hit makes a type 2 task.
   */
  public static final String mcuKeyword = WatchConfig.INSTANCE.weatherUnit;

  /**
   * Shared by all five sub-controllers (wired in checkDevice), so every branch must first look at
   * state to know which controller is reporting.
   */
  public StatusCallback masterListener = new StatusCallback() {
    @Override
    public void onProgress(int percent) {
      String.format("mMasterListener.onProgress(%d)@%s", percent, state);

      // Ordinals 0 and 1 hold the bar at 0, ordinal 2 fills 0–5, and ordinals 5, 6 and 8 map into
      // 5–100 by task weight. The rest send nothing.
      switch (state.ordinal()) {
        case 0:
        case 1: {
          sendProgress(0);
          break;
        }
        case 2: {
          // Integer math: a 60% report gives 60 * 5 / 100 = 3.
          int total = percent * 5 / 100;
          sendProgress(total);
          break;
        }
        case 3:
        case 4:
        case 7:
        case 9:
        case 10:
          break;
        case 5:
        case 6:
        case 8: {
          int value = computeOverallProgress(MasterDfuController.this, percent);
          sendProgress(value);
          break;
        }
        default: {
          String msg = "myRetryLogic.UnknownState = " + state;
          Log.e(TAG, msg);
          break;
        }
      }
    }

    @Override
    public void onResult(ResultCode result) {
      String.format("mMasterListener.onResult(%s)@%s", result, state);

      // A non-success result is passed straight up, ending the chain; success picks the next stage
      // from the current ordinal.
      if (result == ResultCode.SuccessComplete) {
        switch (state.ordinal()) {
          case 0:
          case 1:
          case 9:
          case 10:
            break;
          case 2: {
            sendProgress(5);
            // Copied into a new list before posting, then handed to startRefresh, which copies it
            // again into pendingFiles.
            final List<File> files = new ArrayList<>();
            files.addAll(downloadController.pendingFiles);
            workHandler.post(new Runnable() {
              @Override
              public void run() {
                startRefresh(files);
              }
            });
            break;
          }
          case 3: {
            // Only refresh modes with ordinals 1 to 3 let the upload go ahead; any other mode ends
            // the run with ScanNotFound.
            int ordinal = refreshController.mode.ordinal();
            if (ordinal != 1 && ordinal != 2 && ordinal != 3) {
              sendResult(ResultCode.ScanNotFound);
              break;
            }
            startUploadProcedure();
            break;
          }
          case 4:
            // Success in ordinals 4, 6 and 7 goes to onSwitchComplete with the switch controller's
            // resultInfo as the device MAC; 5 and 8 advance to the next task.
            onSwitchComplete(MasterDfuController.this, switchController.resultInfo);
            break;
          case 5:
            startSwitchProcedure(true);
            break;
          case 6: {
            onSwitchComplete(MasterDfuController.this, switchController.resultInfo);
            break;
          }
          case 7: {
            onSwitchComplete(MasterDfuController.this, switchController.resultInfo);
            break;
          }
          case 8:
            startSwitchProcedure(true);
            break;
          default: {
            String msg = "myRetryLogic.UnknownState = " + state;
            Log.e(TAG, msg);
            break;
          }
        }

      } else {
        sendResult(result);
      }
    }
  };

  /**
   * Created here and wired in checkDevice; validateTransfer nulls them, after which every guarded
   * step reports NullAccess.
   */
  public RefreshController refreshController = new RefreshController();
  public DfuDownloadController downloadController = new DfuDownloadController();
  public SwitchController switchController = new SwitchController();
  public DfuBleController bleController = new DfuBleController();
  public McuDfuController mcuController = new McuDfuController();
  public SystemAttributeReader readSysAttHelper = new SystemAttributeReader();

  /**
   * Built in startUploadProcedure: each file gives a firmware task followed by a type 0 task.
   */
  public List<DfuTask> tasks;
  /**
   * Files from the download stage that still have to be uploaded; an empty list skips straight to
   * the attribute refresh.
   */
  public List<File> pendingFiles;

  public TaskState state;
  /**
   * Sum of STEP_VALUES over tasks; it is only added to in computeTaskWeights, so performTask must
   * zero it first.
   */
  public int totalWeight;
  /**
   * taskOffsets[i] is the weight of all tasks before i, used to place task i's progress on the
   * bar.
   */
  public int[] taskOffsets;
  /**
   * Position in tasks of the task being run; startSwitchProcedure moves it forward.
   */
  public int taskIndex;

  /**
   * Each sub-controller gets its own retry settings before any stage runs.
   */
  public MasterDfuController() {
    super();
    configRetry(60000, 2);

    refreshController.configRetry(30000, 4);
    downloadController.configRetry(20000, 3);
    switchController.configRetry(15000, 8);
    bleController.configRetry(15000, 4);
    mcuController.configRetry(10000, 6);

    // pauseEnabled is assigned twice, and the later true is what takes effect.
    mcuController.pauseEnabled = false;
    mcuController.skipEmptyPages = false;
    mcuController.pauseEnabled = true;
    mcuController.pauseMs = 1000;
    mcuController.responseDelayEnabled = false;
    mcuController.responseDelayMs = 50;
    // The inner GATT client may be absent, so its write delay is set only when it exists.
    BleGattClient client = mcuController.bleController;
    if (client != null) {
      client.writeDelayEnabled = false;
      client.writeDelayMillis = 50;
    }
  }

  /**
   * state is written under lock, the same monitor that guards tasks and taskIndex.
   */
  public final void setState(TaskState state)  {
    synchronized (lock) {
      this.state = state;
    }
  }

  /**
   * Pass false to start at the current index and true to move past a finished task; work starts
   * after a 1000 ms delay.
   */
  public final void startSwitchProcedure(final boolean increment)  {
    if (workHandler == null) {
      Log.e(TAG, "startSwitchProcedure.mWorkHandler.null");
      sendResult(ResultCode.NullAccess);
      return;
    }
    final long delay = 1000L;
    workHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        boolean keepGoing;
        synchronized (lock) {
          // The index moves and the bounds check runs under one hold of lock, so the check sees
          // the index it just wrote.
          int adder = increment ? 1 : 0;
          int sum = taskIndex + adder;
          taskIndex = sum;
          boolean exist = tasks != null && tasks.size() > 0;
          boolean check = exist && taskIndex < tasks.size();
          keepGoing = check;
        }
        // Running past the last task, or having no tasks, ends the per-file loop with the
        // attribute refresh.
        if (!keepGoing) {
          // startup sync all
          startAttributeRefresh();
        } else {
          int index;
          int type;
          synchronized (lock) {
            index = taskIndex;
            type = tasks.get(taskIndex).taskId;
          }
          String.format("(Index=%d, Type=%d)", index, type);
          if (switchController == null) {
            Log.e(TAG, "startSwitchProcedure.mDfuSwitchController.null");
            sendResult(ResultCode.NullAccess);
          } else {
            // The task type picks both the state and the switch mode; an unknown type sets Nothing
            // and leaves state unchanged.
            switch (type) {
              case 0:
                setState(TaskState.ReconnectingNormal);
                switchController.setTaskMode(SwitchController.TaskMode.Normal);
                break;
              case 1:
                setState(TaskState.SwitchingBLEDFU);
                switchController.setTaskMode(SwitchController.TaskMode.DfuBle);
                break;
              case 2:
                setState(TaskState.SwitchingMCUDFU);
                switchController.setTaskMode(SwitchController.TaskMode.DfuMcu);
                break;
              default:
                switchController.setTaskMode(SwitchController.TaskMode.Nothing);
                break;
            }
            // setupInit must come after setTaskMode so the run uses the mode just chosen.
            switchController.setupInit();
            switchController.launchRun();
          }
        }
      }
    }, delay);
  }

  @Override
  public boolean performTask() {
    totalWeight = 0;
    taskOffsets = null;
    taskIndex = 0;
    if (tasks != null) {
      tasks.clear();
    }
    tasks = new ArrayList<>();
    if (refreshController != null) {
      refreshController.resetState();
    }
    if (downloadController != null) {
      downloadController.resetState();
    }
    if (switchController != null) {
      switchController.resetState();
    }
    if (bleController != null) {
      bleController.resetState();
    }
    if (mcuController != null) {
      mcuController.resetState();
    }
    return true;
  }

  @Override
  public boolean validateTransfer() {
    if (refreshController != null) {
      refreshController.disposeThreadHandler();
      refreshController = null;
    }
    if (downloadController != null) {
      downloadController.disposeThreadHandler();
      downloadController = null;
    }
    if (switchController != null) {
      switchController.disposeThreadHandler();
      switchController = null;
    }
    if (bleController != null) {
      bleController.disposeThreadHandler();
      bleController = null;
    }
    if (mcuController != null) {
      mcuController.disposeThreadHandler();
      mcuController = null;
    }
    if (readSysAttHelper != null) {
      readSysAttHelper.stop();
      readSysAttHelper = null;
    }
    return true;
  }

  @Override
  public boolean finishTask() {
    if (refreshController != null) {
      refreshController.cleanup();
    }
    if (downloadController != null) {
      downloadController.cleanup();
    }
    if (switchController != null) {
      switchController.cleanup();
    }
    if (bleController != null) {
      bleController.cleanup();
    }
    if (mcuController != null) {
      mcuController.cleanup();
    }
    setState(TaskState.NothingIdling);
    return true;
  }

  @Override
  public boolean doWork() {
    String format;
    switch (state.ordinal()) {
      case 0:
      case 1: {
        if (workHandler == null) {
          Log.e(TAG, "startDownloadProcedure.mWorkHandler.null");
          sendResult(ResultCode.NullAccess);
        } else {
          workHandler.post(new Runnable() {
            @Override
            public void run() {
              setState(TaskState.FileDownloading);
              if (downloadController == null) {
                Log.e(TAG, "startDownloadProcedure.mDfuDownloadController.null");
                sendResult(ResultCode.NullAccess);
              } else {
                downloadController.setupInit();
                downloadController.launchRun();
              }
            }
          });
        }
        break;
      }
      default: {
        format = "myRetryLogic.(OtherState=%s).RetryHandledByItsOwnController";
        String.format(format, state);
        break;
      }
    }

    return true;
  }

  @Override
  public boolean checkDevice() {
    boolean result = true;

    if (refreshController == null) {
      Log.e(TAG, "mySetupInit.mDfuRefreshController.null");
      result = false;
    } else {
      refreshController.setActivity(activity);
      refreshController.setListener(masterListener);
      refreshController.setMainService(mainService);
    }
    if (downloadController == null) {
      Log.e(TAG, "mySetupInit.mDfuDownloadController.null");
      result = false;
    } else {
      downloadController.setActivity(activity);
      downloadController.setListener(masterListener);
      downloadController.setMainService(mainService);
    }
    if (switchController == null) {
      Log.e(TAG, "mySetupInit.mDfuSwitchController.null");
      result = false;
    } else {
      switchController.setActivity(activity);
      switchController.setListener(masterListener);
      switchController.setMainService(mainService);
    }
    if (bleController == null) {
      Log.e(TAG, "mySetupInit.mDfuBleController.null");
      result = false;
    } else {
      bleController.setActivity(activity);
      bleController.setListener(masterListener);
    }
    if (mcuController == null) {
      Log.e(TAG, "mySetupInit.mDfuMcuController.null");
      result = false;
    } else {
      mcuController.setActivity(activity);
      mcuController.setListener(masterListener);
    }

    setState(TaskState.Initializing);
    return result;
  }

  /**
   * Example with weights 3, 1, 3, 1: offsets become 0, 3, 4 and 7, and totalWeight becomes 8.
   */
  public final void computeTaskWeights() {
    int size;
    synchronized (lock) {
      size = tasks.size();
    }
    taskOffsets = new int[size];
    for (int i = 0; i < size; ++i) {
      DfuTask item;
      synchronized (lock) {
        item = tasks.get(i);
      }
      String format = "mDfuTaskList[%d]=%s, Weight=%d/%d";
      String name = item.toString();
      int currentStep = DfuTask.STEP_VALUES[item.taskId];
      totalWeight += currentStep;

      // The offset is taken after adding, so it is the running total before this task.
      int offset = totalWeight - currentStep;
      taskOffsets[i] = offset;
      String.format(format, i, name, currentStep, totalWeight);
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder().append(super.toString());

    String format = ", State=%s, Task=%d/%d";
    int index = taskIndex;
    int size = tasks.size();
    Object[] args = new Object[]{state, index, size};
    builder.append(String.format(format, args));
    return builder.toString();
  }

  /**
   * After 1000 ms, sets AttributeRefreshing and starts the attribute reader with
   * returnNormalCallback as its result handler.
   */
  public final void startAttributeRefresh() {
    if (workHandler == null) {
      Log.e(TAG, "startRefreshSystemAttribute.mWorkHandler.null");
      sendResult(ResultCode.NullAccess);
      return;
    }
    final long delay = 1000L;
    workHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        setState(TaskState.AttributeRefreshing);
        if (readSysAttHelper == null) {
          Log.e(TAG, "startRefreshSystemAttribute.mReadSysAttHelper.null");
          sendResult(ResultCode.NullAccess);
        } else {
          SystemAttributeReader.ResultCallback cb = returnNormalCallback;
          int timeout = 10000;
          readSysAttHelper.start(mainService, cb, timeout, 6);
        }
      }
    }, delay);
  }

  /**
   * Builds tasks from pendingFiles, weighs them, resets the index, and starts switching at the
   * first task without advancing.
   */
  public final void startUploadProcedure() {
    if (pendingFiles == null || pendingFiles.size() == 0) {
      startAttributeRefresh();
      return;
    }

    if (workHandler == null) {
      Log.e(TAG, "startupUploadProcedure.mWorkHandler.null");
      sendResult(ResultCode.NullAccess);
    } else {
      workHandler.post(new Runnable() {
        @Override
        public void run() {
          boolean mcuMode = mainService.isMcuDfuModeOn();
          boolean flashMode = mainService.isRadioDfuModeOn();

          List<DfuTask> childTasks = new LinkedList<>();

          tasks = new ArrayList<>();
          for (File file : pendingFiles) {
            String name = file.getName().toLowerCase();
            int stage = Integer.MIN_VALUE;
            for (String keyword : fileKeywords) {
              // The test is > 0, so a keyword at the very start of the name does not count.
              if (name.indexOf(keyword) > 0) {
                stage = 1;
              }
            }
            if (stage == Integer.MIN_VALUE && name.indexOf(mcuKeyword) > 0) {
              stage = 2;
            }
            // A file that matches no keyword is logged and still gets a type 0 task with its path.
            if (stage == Integer.MIN_VALUE) {
              String msg = "startupUploadProcedure.UnknownFile: " + file.getAbsolutePath();
              Log.e(TAG, msg);
              stage = 0;
            }

            // 与当前DFU模式不符的任务排到最后
            if ((mcuMode && stage != 2) || (flashMode && stage != 1)) {
              childTasks.add(new DfuTask(stage, file.getAbsolutePath()));
              // The type 0 task after each file makes the watch switch back to normal before the
              // next file.
              childTasks.add(new DfuTask(0, ""));
            } else {
              synchronized (lock) {
                tasks.add(new DfuTask(stage, file.getAbsolutePath()));
                tasks.add(new DfuTask(0, ""));
              }
            }
          }
          synchronized (lock) {
            tasks.addAll(childTasks);
          }

          // Offsets must be computed before the index resets, because progress reads taskOffsets
          // at taskIndex.
          computeTaskWeights();
          synchronized (lock) {
            taskIndex = 0;
          }
          startSwitchProcedure(false);
        }
      });
    }
  }

  /**
   * Example: totalWeight 8, task weight 3, offset 4 and 50% give 0.5 * 3/8 + 4/8 = 0.6875, then
   * 0.6875 * 95 + 5 = 70.3125, which truncates to 70.
   */
  public static int computeOverallProgress(MasterDfuController master, int percentage) {
    int value = 100;
    // With no tasks, or the index past the end, the bar reads 100.
    if (master.tasks != null && master.tasks.size() != 0) {
      int index = master.taskIndex;
      if (index < master.tasks.size()) {
        int stage = master.tasks.get(master.taskIndex).taskId;
        int w = DfuTask.STEP_VALUES[stage];
        int offset = master.taskOffsets[master.taskIndex];
        double newWeight = (double) w / (double) master.totalWeight;
        double newOffset = (double) offset / (double) master.totalWeight;
        double currentProgress = percentage / 100.0D;
        double overallProgress = currentProgress * newWeight + newOffset;

        double progressRatio = 95.0;
        double minProgress = 5.0;
        double adjustedProgress = overallProgress * progressRatio + minProgress;
        value = (int) adjustedProgress;
      }
    }
    return value;
  }

  /**
   * pendingFiles is replaced by a fresh copy of files before any posting.
   */
  public void startRefresh(List<File> files) {
    if (pendingFiles != null) {
      pendingFiles.clear();
    }
    pendingFiles = new ArrayList<>();
    pendingFiles.addAll(files);

    if (workHandler == null) {
      Log.e(TAG, "startRefreshProcedure.mWorkHandler.null");
      sendResult(ResultCode.NullAccess);
      return;
    }
    workHandler.post(new Runnable() {
      @Override
      public void run() {
        setState(TaskState.StateRefreshing);

        if (mainService == null) {
          Log.e(TAG, "startRefreshProcedure.mMainService.null");
          sendResult(ResultCode.NullAccess);
        } else {
          boolean bleOnline = mainService.isBleConnected();
          // A live BLE link skips the refresh controller and goes straight to the upload.
          if (bleOnline) {
            startUploadProcedure();
          } else {
            if (refreshController == null) {
              Log.e(TAG, "startRefreshProcedure.mDfuRefreshController.null");
              sendResult(ResultCode.NullAccess);
            } else {
              refreshController.setupInit();
              refreshController.launchRun();
            }
          }
        }
      }
    });
  }

  /**
   * Posts to the master's handler: resets the switch mode, then starts the step the current task's
   * type calls for on the device MAC deviceMac.
   */
  public static void onSwitchComplete(final MasterDfuController master, final String deviceMac) {
    if (master.workHandler == null) {
      Log.e(TAG, "onSwitchComplete.mWorkHandler.null");
      master.sendResult(ResultCode.NullAccess);
    } else {
      master.workHandler.post(new Runnable() {
        @Override
        public void run() {
          if (master.switchController == null) {
            Log.e(TAG, "onSwitchComplete.mDfuSwitchController.null");
            master.sendResult(ResultCode.NullAccess);
          } else {
            master.switchController.setTaskMode(SwitchController.TaskMode.Nothing);
          }

          // Index past the end means every task is done, so the run moves to the attribute
          // refresh.
          if (master.tasks == null || master.taskIndex >= master.tasks.size()) {
            // startup sync all
            master.startAttributeRefresh();
          } else {
            int index;
            int size;
            int type;
            final String path;
            synchronized (master.lock) {
              index = master.taskIndex;
              size = master.tasks.size();
              type = master.tasks.get(master.taskIndex).taskId;
              path = master.tasks.get(master.taskIndex).taskName;
            }
            String format = "onSwitchComplete.Accept %s for (Index=%d/%d, Type=%d)";
            String.format(format, deviceMac, index, size, type);

            String msg;
            if (master.mainService == null) {
              Log.e(TAG, "onSwitchComplete.mMainService.null");
              master.sendResult(ResultCode.NullAccess);
            } else {
              // Type 1 turns on radio DFU mode and starts bleController on the task's file, and
              // type 2 does the same with MCU mode and mcuController, both after 1000 ms. Their
              // success returns through masterListener.
              switch (type) {
                case 1: {
                  master.mainService.setRadioDfuModeStatus(true);
                  if (master.workHandler == null) {
                    Log.e(TAG, "startBleFirmwareUpdate.mWorkHandler.null");
                    master.sendResult(ResultCode.NullAccess);
                  } else {
                    long delay = 1000L;
                    master.workHandler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        master.setState(TaskState.UpdatingBLEDFU);
                        if (master.bleController == null) {
                          Log.e(TAG, "startBleFirmwareUpdate.mDfuBleController.null");
                          master.sendResult(ResultCode.NullAccess);
                        } else {
                          master.bleController.setAddress(deviceMac);
                          master.bleController.setFile(path);
                          master.bleController.setupInit();
                          master.bleController.launchRun();
                        }
                      }
                    }, delay);
                  }
                  break;
                }
                case 2: {
                  master.mainService.setMcuDfuModeStatus(true);
                  if (master.workHandler == null) {
                    Log.e(TAG, "startMcuFirmwareUpdate.mWorkHandler.null");
                    master.sendResult(ResultCode.NullAccess);
                  } else {
                    final long delay = 1000L;
                    master.workHandler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        master.setState(TaskState.UpdatingMCUDFU);
                        if (master.mcuController == null) {
                          Log.e(TAG, "startMcuFirmwareUpdate.mDfuMcuController.null");
                          master.sendResult(ResultCode.NullAccess);
                        } else {
                          master.mcuController.setAddress(deviceMac);
                          master.mcuController.setFile(path);
                          master.mcuController.setupInit();
                          master.mcuController.launchRun();
                        }
                      }
                    }, delay);
                  }
                  break;
                }
                // A type 0 task finishes as soon as the watch is back in normal mode; both DFU
                // flags are cleared and the index advances.
                case 0: {
                  master.mainService.setMcuDfuModeStatus(false);
                  master.mainService.setRadioDfuModeStatus(false);
                  master.startSwitchProcedure(true);
                  break;
                }
                default:
                  msg = "onSwitchComplete.UnknownType = " + type;
                  Log.e(TAG, msg);
                  break;
              }
            }
          }
        }
      });
    }
  }

  /**
   * Final stage: a failed attribute read ends the run with CommandError; on success it
   * re-registers the watch for normal sync.
   */
  public SystemAttributeReader.ResultCallback returnNormalCallback =
          new SystemAttributeReader.ResultCallback() {
    @Override
    public void onResult(boolean result) {
      if (!result) {
        sendResult(ResultCode.CommandError);
      } else {
        if (workHandler == null) {
          Log.e(TAG, "startReturnNormalProcedure.mWorkHandler.null");
          sendResult(ResultCode.NullAccess);
        } else {
          workHandler.post(new Runnable() {
            @Override
            public void run() {
              setState(TaskState.NodeRegistering);

              if (mainService == null) {
                Log.e(TAG, "startReturnNormalProcedure.mMainService.NullInstance");
                sendResult(ResultCode.NullAccess);
              } else {
                // Starts a full sync, turns off continuous sync and allows connections again.
                // startWatchSync then runs on the sync controller's own handler.
                mainService.startSyncAll(true, false);
                mainService.continuousSync = false;
                mainService.setConnectionAllowed(true);
                final SyncController ctrl = mainService.getSyncManager();
                ctrl.handler.post(new Runnable() {
                  @Override
                  public void run() {
                    ctrl.startWatchSync();
                  }
                });

                // Success is reported straight after posting startWatchSync, without waiting for
                // the sync to run.
                sendResult(ResultCode.SuccessComplete);
              }
            }
          });
        }
      }
    }
  };

  @Override
  public String getLogTag() {
    return "DfuCtrl.Master";
  }
}
