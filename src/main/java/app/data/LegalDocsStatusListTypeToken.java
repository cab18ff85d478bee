/*
 * Captures the generic type ArrayList<LegalDocsStatus> as a Gson TypeToken subclass, so Gson can
 * deserialize a JSON array into that list type.
 */
package app.data;

import com.google.gson.reflect.TypeToken;
import com.hp.models.cloudservicemodel.LegalDocsStatus;

import java.util.ArrayList;

public class LegalDocsStatusListTypeToken extends TypeToken<ArrayList<LegalDocsStatus>> {
    public LegalDocsStatusListTypeToken(DataService2 dataStorage) {
        // empty
    }
}
