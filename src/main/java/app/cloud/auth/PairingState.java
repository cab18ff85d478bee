/*
 * Holds the outcome of a pairing step: a validity flag, an index and a list of items.
 */
package app.cloud.auth;

import java.util.ArrayList;
import java.util.List;

public class PairingState {
    public boolean valid;
    public int index;
    public List<String> items = new ArrayList<String>();

    public PairingState() {
        valid = false;
        index = -1;
    }

    public PairingState(boolean v) {
        valid = v;
        index = -1;
    }

    public PairingState(boolean valid, int index, List<String> items) {
        this.valid = valid;
        this.index = index;
        // An invalid state ignores the given list and keeps its own empty one; a valid state
        // stores the caller's list object itself.
        if (valid) {
            this.items = items;
        }
    }
}
