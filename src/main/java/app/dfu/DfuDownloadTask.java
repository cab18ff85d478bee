/*
 * Copies one firmware asset in the background for DfuDownloadController. It reads the asset into
 * the controller's work buffer, writes that buffer to the target file and, on success, has the
 * controller start the next file. Any failure sets a result code on the controller and returns
 * null.
 */
package app.dfu;

import android.os.AsyncTask;
import android.util.Log;

import app.ble.status.ResultCode;

import java.io.File;

public class DfuDownloadTask extends AsyncTask<Void, Integer, byte[]> {

    public final DfuDownloadController controller;
    public final String fileName;
    public final File targetFile;

    public DfuDownloadTask(DfuDownloadController aController, String aName, File aTarget) {
        super();
        this.controller = aController;
        this.fileName = aName;
        this.targetFile = aTarget;
    }

    public final void publishProgressStep(Integer i) {
        // Calls onProgressUpdate directly, so progress is reported on the background thread
        // instead of being posted through publishProgress.
        onProgressUpdate(i);
    }

    @Override
    public byte[] doInBackground(Void[] params) {
        byte[] result = null;
        // Stage 1 is reading, stage 2 checks the buffer and stage 3 stores it; updateProgress
        // turns each stage into thirds of this file's share.
        publishProgressStep(1);

        this.controller.workBuffer = this.controller.downloadCheckData(this.fileName);
        result = this.controller.workBuffer;
        if(result == null) {
            Log.e("DfuCtrl.Download", "downloadCheckData.sStageDownloading.mWorkBuffer.fail");
            this.controller.setResult(ResultCode.OutOfPhoneMemory);
            result = null;
        }
        else {
            publishProgressStep(2);
            result = this.controller.workBuffer;
            if(result == null) {
                Log.e("DfuCtrl.Download", "downloadCheckData.sStageDownloading.sStageDecrypting.fail");
                this.controller.setResult(ResultCode.FileInconsistent);
                result = null;
            }
            else {
                publishProgressStep(3);
                DfuDownloadController.storeCheckData(this.targetFile, this.controller.workBuffer);
                // storeCheckData swallows write errors, so the file's existence is the only
                // failure signal: a failed write deletes the file.
                if(this.targetFile.exists() == false) {
                    Log.e("DfuCtrl.Download", "downloadCheckData.sStageDownloading.sStageStoring.fail");
                    this.controller.setResult(ResultCode.OutOfStorageSpace);
                    result = null;
                }
                else {
                    result = this.controller.workBuffer;
                }
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(byte[] aBuffer) {
        boolean bCondition;
        // An empty asset also counts as a failure: it is stored, but its zero-length buffer lands
        // here.
        bCondition = ((aBuffer == null) || (aBuffer.length == 0));
        if(bCondition != false) {
            Log.e("DfuCtrl.Download", "downloadCheckData.onPostExecute.fail");
            this.controller.setResult(ResultCode.OutOfStorageSpace);
        }
        else {
            // Success starts the next copy from here, which keeps the files strictly one at a
            // time.
            this.controller.advanceDownload(true);
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // controller.index serves as the number of files already done.
        DfuDownloadController.updateProgress(this.controller, this.controller.dfuInfoList.size(), this.controller.index, values[0].intValue());
    }
}
