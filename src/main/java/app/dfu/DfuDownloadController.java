/*
 * Copies the firmware assets listed in WatchConfig from the app package into a directory under the
 * app's files dir, reporting progress and a final result code through the DFU base class.
 * checkDevice clears earlier copies and loads the list, and doWork starts the first
 * DfuDownloadTask. Each task's onPostExecute then calls advanceDownload(true) until the index
 * passes the end and SuccessComplete is sent. Every created file is tracked in downloadedFiles, so
 * deleteDownloadedFiles can remove them on validateTransfer or on the next check.
 */
package app.dfu;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import app.ble.status.ResultCode;
import app.settings.WatchConfig;
import app.util.LogHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies each asset named in WatchConfig.INSTANCE.firmwareFiles into downloadDir under the
 * files dir, one DfuDownloadTask at a time.
 */
public class DfuDownloadController extends DfuController {

    public static final String downloadDir;

    static {
        // Fixed once, when the class is initialised, from the configured SKU; later changes to
        // WatchConfig do not move it.
        downloadDir = WatchConfig.INSTANCE.sku;
    }

    /**
     * Holds the bytes of the asset being copied; each task overwrites it.
     */
    public byte[] workBuffer;
    public List<String> dfuInfoList;
    /**
     * downloadedFiles collects every target until it is deleted, while pendingFiles is emptied at
     * each start.
     */
    public List<File> downloadedFiles;
    public List<File> pendingFiles;
    /**
     * Position in dfuInfoList of the file being copied, which is also the number of files already
     * finished.
     */
    public int index;

    public DfuDownloadController() {
        super();
        this.dfuInfoList = new ArrayList<String>();
        this.downloadedFiles = new ArrayList<File>();
        this.pendingFiles = new ArrayList<File>();
    }

    /**
     * Maps progress to a percentage: each file is 1/total of the bar, and its stage doing (1 to 3)
     * fills thirds of that share. Example: total 4, done 1, doing 2 gives (2/3 × 1/4 + 1/4) × 100
     * = 41.67, sent as 41. A zero total means there is nothing to copy and reports completion.
     */
    public static void updateProgress(DfuDownloadController aController, int total, int done, int doing) {
        if(total == 0) {
            aController.sendResult(ResultCode.SuccessComplete);
        }
        else {
            aController.sendProgress((int) ((((((double) doing) / 3.0d) * (1.0d / ((double) total))) + (((double) done) / ((double) total))) * 100.0d));
        }
    }

    @Override
    public String getLogTag() {
        return "DfuCtrl.Download";
    }

    @Override
    public boolean checkDevice() {
        // Earlier copies are removed before the list is taken, so files from a previous run do not
        // remain.
        deleteDownloadedFiles();

        // The configured list is used directly, not copied.
        dfuInfoList = WatchConfig.INSTANCE.firmwareFiles;
        if (dfuInfoList.size() != 0) {
            index = 0;
            if (this.pendingFiles == null) {
                this.pendingFiles = new ArrayList<File>();
            }
            this.pendingFiles.clear();
            return true;
        }
        Log.e("DfuCtrl.Download", "mySetupInit.mDfuInfoList.sizeZero");
        setResult(ResultCode.FileNotFound);
        return false;
    }

    @Override
    public boolean performTask() {
        // Resets the per-run state so that doWork starts at the first file.
        workBuffer = null;
        index = 0;
        if (this.pendingFiles == null) {
            this.pendingFiles = new ArrayList<File>();
        }
        this.pendingFiles.clear();
        return true;
    }

    @Override
    public boolean doWork() {
        // false leaves index unchanged, so this call copies the file at index 0; later files are
        // started by the tasks themselves.
        boolean bResult = advanceDownload(false);
        return bResult;
    }

    @Override
    public boolean validateTransfer() {
        boolean bResult = true;
        // Succeeds only if every tracked file is gone afterwards.
        bResult = deleteDownloadedFiles();
        return bResult;
    }

    @Override
    public boolean finishTask() {
        boolean bResult = true;
        if (this.dfuInfoList == null) {
            this.dfuInfoList = new ArrayList<String>();
        }
        return bResult;
    }

    /**
     * Reads the whole asset into an array sized by the asset's reported length and returns null on
     * any Exception. openFd works only for assets stored uncompressed, so a compressed asset
     * throws here and gives null.
     */
    public byte[] downloadCheckData(String aName) {
        byte[] byteArr = null;
        InputStream inputStream = null;
        BufferedInputStream aInput = null;

        try {
            AssetFileDescriptor assetFd = this.mainService.getApplicationContext().getAssets().openFd(aName);
            // If the stream yields more bytes than this length, arraycopy throws and the method
            // returns null; fewer bytes leave zeros at the end.
            byteArr = new byte[Integer.valueOf((int) assetFd.getLength()).intValue()];
            assetFd.close();
            inputStream = this.mainService.getApplicationContext().getAssets().open(aName);
            aInput = new BufferedInputStream(inputStream);

            byte[] dataBuffer = new byte[16384];
            int i = 0;
            while (true) {
                int readSize = aInput.read(dataBuffer);
                if (readSize == -1) {
                    break;
                }
                // i is the write offset: after reads of 16384 and then 100 bytes, the next chunk
                // lands at 16484.
                System.arraycopy(dataBuffer, 0, byteArr, i, readSize);
                i += readSize;
            }
            if (aInput != null) {
                try {
                    aInput.close();
                    aInput = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            Log.e("ERR ", e3.getMessage());
            byteArr = null;
            if (aInput != null) {
                try {
                    aInput.close();
                    aInput = null;
                } catch (IOException e22) {
                    e22.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e222) {
                    e222.printStackTrace();
                }
            }
        } catch (Throwable th) {
            // Throwables that are not Exceptions still close both streams before propagating.
            if (aInput != null) {
                try {
                    aInput.close();
                    aInput = null;
                } catch (IOException e2222) {
                    e2222.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e22222) {
                    e22222.printStackTrace();
                }
            }
            throw th;
        }
        return byteArr;
    }

    /**
     * Writes the whole array to target, creating or truncating it. Write errors are not thrown:
     * the partial file is deleted, which is how DfuDownloadTask detects the failure.
     */
    public static void storeCheckData(File target, byte[] data) {
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(target);
            fileOutputStream.write(data, 0, data.length);

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    fileOutputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    fileOutputStream = null;
                } catch (IOException e22) {
                    e22.printStackTrace();
                }
            }
            target.delete();
        } catch (Throwable th) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    fileOutputStream = null;
                } catch (IOException e222) {
                    e222.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Starts copying the file at index, or at index + 1 when isNext is set. Returns false only for
     * a null or empty list. Reaching the end sends SuccessComplete, and a directory that cannot be
     * made sets OutOfStorageSpace; both cases still return true.
     */
    public final boolean advanceDownload(boolean isNext) {
        boolean bCondition;
        String aName;
        File dir;
        File file;
        boolean bResult = false;
        bCondition = ((this.dfuInfoList == null) || (this.dfuInfoList.size() == 0));
        if(bCondition != false) {
            Log.e("DfuCtrl.Download", "runDownload.mDfuInfoList.sizeZero");
            setResult(ResultCode.FileNotFound);
        }
        else {
            if(isNext != false) {
                index++;
            }
            bCondition = (index >= dfuInfoList.size());
            if(bCondition != false) {
                sendResult(ResultCode.SuccessComplete);
            }
            else {
                aName = dfuInfoList.get(index);
                dir = new File(mainService.getFilesDir(), downloadDir);
                // exists() is checked first because mkdirs() returns false for a directory that is
                // already there.
                bCondition = (dir.exists() || dir.mkdirs());
                if(bCondition == false) {
                    Log.e("DfuCtrl.Download", LogHelper.newBuilder("downloadCheckData.FailMakeDirs: ").append(dir.toString()).toString());
                    setResult(ResultCode.OutOfStorageSpace);
                }
                else {
                    // Every "firmware/" is removed from the asset path, so "firmware/app.bin"
                    // becomes app.bin in the target directory.
                    file = new File(dir, aName.replace("firmware/", ""));
                    this.pendingFiles.add(file);
                    // The file is recorded before the task runs, so a failed copy is still removed
                    // by deleteDownloadedFiles.
                    this.downloadedFiles.add(file);
                    new DfuDownloadTask(this, aName, file).execute(new Void[0]);
                }
            }

            bResult = true;
        }

        return bResult;
    }

    /**
     * Files already missing count as deleted. The result turns false if any existing file fails to
     * delete, and the list is emptied either way.
     */
    public final boolean deleteDownloadedFiles() {
        boolean bCondition;
        boolean bResult = true;
        String aMessage;
        boolean isExists;
        boolean isDeleted;
        bCondition = (downloadedFiles == null);
        if(bCondition != false) {
            downloadedFiles = new ArrayList<File>();
        }
        else {
            for(File objNow : this.downloadedFiles) {
                isExists = objNow.exists();
                isDeleted = !isExists ? true : objNow.delete();
                bResult &= isDeleted;
                aMessage = String.format("deleteAllFile(%s)", objNow.toString());
                aMessage += String.format("(Exist=%s, Delete=%s)", isExists, isDeleted);
            }
            this.downloadedFiles.clear();
        }
        return bResult;
    }

    @Override
    public String toString() {
        String aInfo = super.toString();
        // Shows the current position against the list size, such as (1/3).
        aInfo = LogHelper.appendFormat(", Index=(%d/%d)", new Object[]{index, this.dfuInfoList.size()}, new StringBuilder().append(aInfo));
        return aInfo;
    }
}
