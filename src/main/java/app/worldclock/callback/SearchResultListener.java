/*
 * Callback contract through which a world clock search returns matching places or an error
 * message.
 */
package app.worldclock.callback;

import com.hp.models.dtos.WorldClockDto;

import java.util.ArrayList;

public interface SearchResultListener {

    void onSearchResults(ArrayList<WorldClockDto> data);

    void onSearchError(String error);
}
