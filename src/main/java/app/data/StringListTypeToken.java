/*
 * Gson TypeToken subclass capturing ArrayList<String>, so JSON arrays deserialize into a typed
 * list of strings.
 */
package app.data;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class StringListTypeToken extends TypeToken<ArrayList<String>> {
    public StringListTypeToken(DataService2 dataStorage) {
        // empty
    }
}
