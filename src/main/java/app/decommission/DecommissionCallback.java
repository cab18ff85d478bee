package app.decommission;

/**
 * Called when checkDecommission ends, including early returns without any request.
 */
public interface DecommissionCallback {
    /**
     * On complete callback on operation completed
     */
    void onComplete();
}
