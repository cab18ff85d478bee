/*
 * Lazily created shared resolver that turns a name list and a parallel list of model codes into
 * drawable and raw resource ids. context and names must be set before lookups, and a resource that
 * is not found yields 0.
 */
package app.timeout;

import android.content.Context;

public class ResourceResolver {
    public static ResourceResolver instance;
    public Context context;
    public int index;
    public String[] names;
    public short[] codes;

    public static ResourceResolver getInstance() {
        if (instance == null)
            instance = new ResourceResolver();
        return instance;
    }

    public void setIndex(int number) {
        if ( (names == null) || (number >= names.length) )
            index = 0;
        else
            index = number;
    }

    /**
     * Uses the index argument, not the field set by setIndex; e.g. names {"m1","m2"}, file "_bg"
     * and index 1 look up "m2_bg", falling back to "m1_bg".
     */
    public int getDrawableId(final String file, int index, final String pacakge) {
        int id = 0;
        if (names == null)
            return id;
        if (index >= names.length)
            index = 0;
        id = context.getResources().getIdentifier(names[index] + file, "drawable", pacakge);

        if (id == 0) // if resource not found for index, one drawable file set only.
            id = context.getResources().getIdentifier(names[0] + file, "drawable", pacakge);
        return id;
    }

    public int getRawId(final String file, short model, final String pacakge) {
        int id = 0;
        int index = indexOf(model);
        if (names == null)
            return id;
        if (index >= names.length)
            index = 0;
        // Removes every "m" from the name: "m2" becomes "_2", so file "chime" tries "chime_2"
        // before plain "chime".
        String name = "_" + names[index].replace("m", "");
        id = context.getResources().getIdentifier(file+name, "raw", pacakge);

        if (id == 0) // if resource not found for model, use no-model raw file.
            id = context.getResources().getIdentifier(file, "raw", pacakge);
        return id;
    }

    /**
     * Returns 0 both for the first code and for an unknown code or a null list.
     */
    public int indexOf(short id) {
        int index = 0; // Unknown
        if (codes == null)
            return index;
        for (index = 0; index < codes.length ; index++) {
            if (id == codes[index])
                return index;
        }
        return 0;
    }
}
