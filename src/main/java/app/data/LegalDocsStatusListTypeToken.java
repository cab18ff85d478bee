package app.data;

import c.d.d.b0.a_2;

import com.hp.models.cloudservicemodel.LegalDocsStatus;

import java.util.ArrayList;

/**
 * The constructor ignores its argument; only the type parameter ArrayList<LegalDocsStatus> is
 * carried.
 */
public class LegalDocsStatusListTypeToken extends a_2<ArrayList<LegalDocsStatus>> {
    public LegalDocsStatusListTypeToken(DataService2 dataStorage) {
        // empty
    }
}
