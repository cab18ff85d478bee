/*
 * Callback interface that receives a single int value.
 */
package app.node.callbacks;

public interface CodeListener {
    public void onCode(int aRC);
}
