package app.dfu;

/**
 * DfuUtil.java - DFU 모드 전환 중 같은 기기인지 판별하는 도우미
 *
 */
public class DfuUtil {

    /**
     * A scanned device is the known watch when its MAC is the known one (a watch in update mode
     * may advertise under another address) or when its advertised data, in hex, holds the watch's
     * update identifier (system attribute 6, in hex). Case is ignored; empty values never match.
     */
    public static boolean isSameWatch(String knownMac, String updateIdentifier, String scannedMac, String scannedData) {
        boolean sameMac = (knownMac != null) && !knownMac.isEmpty() && knownMac.equalsIgnoreCase(scannedMac);
        boolean sameIdentifier = (updateIdentifier != null) && !updateIdentifier.isEmpty() && (scannedData != null)
                && scannedData.toUpperCase().contains(updateIdentifier.toUpperCase());
        return sameMac || sameIdentifier;
    }
}
