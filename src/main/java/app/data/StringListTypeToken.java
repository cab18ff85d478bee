package app.data;

import c.d.d.b0.a_2;

import java.util.ArrayList;

/**
 * The constructor ignores its argument; only the type parameter ArrayList<String> is carried.
 */
public class StringListTypeToken extends a_2<ArrayList<String>> {
    public StringListTypeToken(DataService2 dataStorage) {
        // empty
    }
}
