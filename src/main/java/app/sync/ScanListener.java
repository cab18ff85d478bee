/*
 * Callback receiving each published snapshot of scanned devices, sorted strongest first.
 */
package app.sync;

import java.util.List;

public interface ScanListener {
    void onScanResults(List<ScanResult2> list);
}
