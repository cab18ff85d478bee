/*
 * Holds up to five world clock entries as two parallel lists, labels and offsets in seconds.
 * populate checks the input sizes, shortens each label to fit 16 bytes and clamps each offset to
 * one day either way before appending. equals and toString walk both lists by index.
 */
package app.device.cmd;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WorldClockList extends BaseObj {
    public ArrayList<String> labels;     // world clock labels
    public ArrayList<Integer> offsets;   // offsets in seconds, kept within one day either way

    public WorldClockList() {
        labels = new ArrayList<>();
        offsets = new ArrayList<>();
    }

    public WorldClockList(List<String> lbs, List<Integer> offs) {
        this();
        populate(lbs, offs);
    }

    /**
     * True when either list is null, either has more than five items, or their sizes differ; two
     * empty lists pass.
     */
    public static boolean isInvalidSize(List<String> l, List<Integer> o) {
        return (l == null) || (l.size() > 5) || (o == null) || (o.size() > 5) || (l.size() != o.size());
    }

    public void populate(List<String> lbs, List<Integer> offs) {
        int loop;
        // A bad size leaves both lists unchanged; a good call appends, so calling populate twice
        // adds to the earlier entries.
        if (isInvalidSize(lbs, offs)) {
            Log.e("CMD.Obj.WorldClock", "InvalidListSize");
            return;
        }

        loop = lbs.size();
        for (int i=0; i<loop; i++) {
            String label = lbs.get(i);
            // trim the label to at most 16 bytes
            if (label.getBytes().length > 16) {
                int length = label.getBytes().length;
                // Drops the last character until the byte length in the platform charset (UTF-8 on
                // Android) is at most 16; e.g. ten two-byte characters, 20 bytes, lose two
                // characters.
                while (label.getBytes().length > 16) {
                    label = label.substring(0, label.length()-1);
                }
            }
            labels.add(label);

            Integer offset = offs.get(i);
            // Each offset must be non-null, as the comparison unboxes it; e.g. 90000 becomes 86400
            // and -90000 becomes -86400.
            if (offset > 86400) {
                String msg = "PruneInvalidTimeRange: " +offset;
                offset = 86400;
            }
            if (offset < -86400) {
                String msg = "PruneInvalidTimeRange: " +offset;
                offset = -86400;
            }
            offsets.add(offset);
        }
    }

    @Override
    public boolean equals (Object o) {
        boolean match = false;
        if (o != null) {
            if ( (!match) && (WorldClockList.class == o.getClass()) ) {
                WorldClockList obj = (WorldClockList) o;
                List<String> lbs = obj.labels;
                List<Integer> offs = obj.offsets;
                if (lbs.size() != this.labels.size() || offs.size() != this.offsets.size()) {
                    return false;
                }
                int loop = Math.max(this.labels.size(), this.offsets.size());
                for (int i=0; i<loop; i++) {
                    if (i < lbs.size() && !this.labels.get(i).equals(lbs.get(i))) {
                        return false;
                    }
                    if (i < offs.size() && !this.offsets.get(i).equals(offs.get(i))) {
                        return false;
                    }
                }
                match = true;
            }
        }
        return match;
    }
    @Override
    public String toString() {
        String description;
        // Gives "{(Paris, 3600)(Tokyo, 32400)}" for two entries, and "{}" when the lists fail the
        // size check.
        if (success) {
            List<String> lbs = labels;
            List<Integer> offs = offsets;
            String result = "";
            if (!isInvalidSize(lbs, offs)) {
                int loop = lbs.size();
                for (int i=0; i<loop; i++) {
                    result += ("("+ lbs.get(i) +", "+ offs.get(i) +")");
                }
            }
            description = String.format("{%s}", result);
        } else {
            description = super.toString();
        }
        return description;
    }
}
