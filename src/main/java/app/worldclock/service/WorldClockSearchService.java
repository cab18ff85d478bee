/*
 * Searches a cloud world clock endpoint on a dedicated background thread and reports the parsed
 * places to registered listeners. search and searchDelayed post work to that thread. There, cancel
 * drops any pending search and queues a cancellation step, the stored query is set, and
 * searchRunnable is queued or delayed. searchRunnable builds the URL, attaches a response listener
 * to a fresh GetNodeRequest kept on the shared CloudTimeHelper, and executes it. The response is
 * handed back to the same thread, turned into WorldClockDto objects and delivered through
 * onSearchResults, while failures go through notifyError.
 */
package app.worldclock.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.util.ActivityUtils;
import app.cloud.auth.CloudTimeHelper;
import app.cloud.request.GetNodeRequest;
import app.net.model.NodeIds;
import app.decommission.DecommissionController;
import app.settings.WatchConfig;
import app.worldclock.callback.SearchResultListener;
import app.worldclock.callback.SearchStateListener;

import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.dtos.WorldClockDto;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service that provide functionality to search world clock on cloud.
 */
public class WorldClockSearchService {

    /**
     * Owner service that supplies the access token and application context for each request.
     */
    public MainService mService;
    /**
     * Query used by the next run of searchRunnable; it is written only inside tasks posted to
     * handler, so searchRunnable reads the latest value on the same thread. An empty value makes
     * searchRunnable do nothing.
     */
    public String searchQuery = "";
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is
     * iterating; each loop works on a snapshot.
     */
    public List<SearchResultListener> resultListeners = new CopyOnWriteArrayList<>();
    public List<SearchStateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Looper of the searchWorldClock thread; search setup, response parsing and the listener
     * callbacks from this class run here.
     */
    public Handler handler;
    /**
     * Shared helper whose request field holds the latest GetNodeRequest, which cancel aborts; it
     * also converts DST dates to milliseconds.
     */
    public CloudTimeHelper cloudRequest;
    public Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            // An empty query returns without any listener callback, not even an error.
            if (searchQuery.isEmpty()) {
                return;
            }

            // Outside normal mode no request is made, and result listeners get an error string
            // instead.
            if (!DecommissionController.getInstance().isNormalMode()) {
                notifyError(WorldClockSearchService.this, "mSearchingWorldClockRunnable.!canUseCloudServices.ignore");
                return;
            }

            if (stateListeners.size() != 0) {
                for (SearchStateListener listener : stateListeners) {
                    listener.onSearchStarted();
                }
            }
            // Values are captured locally before the request is built, so a later change to
            // searchQuery does not affect this run.
            AccessToken accessToken = mService.getAccessToken();
            CloudTimeHelper helper = cloudRequest;
            String query = searchQuery;
            String token = accessToken.getAccessToken();
            String nodeId = NodeIds.makeNodeId(mService.getApplicationContext(), WatchConfig.INSTANCE);
            String secret = accessToken.getSecret();
            String baseUrl = WatchConfig.INSTANCE.worldClockUrl;
            try {
                // Both URL forms use the encoded query, e.g. New York becomes New+York.
                String encodedQuery = URLEncoder.encode(query, "UTF-8");
                // Each run replaces helper.request, so cancel targets the most recent request.
                helper.request = new GetNodeRequest(token, nodeId, secret);
                String url;
                // a query of digits only is looked up as a place id, anything else is searched by name
                if (!Pattern.compile("[0-9]*").matcher(query).matches()) {
                    url = baseUrl + "?q=" + encodedQuery + "&s=1";
                } else {
                    url = baseUrl + "?id=" + encodedQuery + "&s=1";
                }
                // The response callback re-posts onto handler, so parsing and the result or error
                // callbacks run on the search thread, in order with other posted tasks.
                helper.request.addListener((response, status) -> handler.post(() -> {

                    // Only status 200 is parsed; any other code goes to the error branch below.
                    if (status.code == 200) {
                        CloudTimeHelper timeHelper = cloudRequest;
                        ArrayList<WorldClockDto> worldClocks;
                        try {
                            worldClocks = new ArrayList<>();
                            // The body must be a JSON array whose elements each hold a place
                            // object; a missing place, time.zone.offsets.base or time.zone.dst
                            // throws and fails the whole batch.
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject place = array.getJSONObject(i).getJSONObject("place");
                                boolean hasId = place.has("id");
                                String country = "";
                                // Optional text fields (id, name, state and country.name) fall
                                // back to an empty string when they are absent or JSON null.
                                String id = hasId && !place.isNull("id") ? place.getString("id") : "";
                                String name = place.has("name") && !place.isNull("name")
                                        ? place.getString("name") : "";
                                String state = place.has("state") && !place.isNull("state")
                                        ? place.getString("state") : "";
                                // If country is present it must be an object, because
                                // getJSONObject throws on any other value.
                                if (place.has("country") && place.getJSONObject("country").has("name")
                                        && !place.getJSONObject("country").isNull("name")) {
                                    country = place.getJSONObject("country").getString("name");
                                }
                                int rawOffset = place.getJSONObject("time").getJSONObject("zone")
                                        .getJSONObject("offsets").getInt("base");
                                JSONObject dst = place.getJSONObject("time").getJSONObject("zone")
                                        .getJSONObject("dst");
                                // A missing or null current DST offset counts as 0.
                                int dstOffset = dst.has("curoffset") && !dst.isNull("curoffset")
                                        ? dst.getInt("curoffset") : 0;
                                long dstStart;
                                // A missing start or end date leaves that transition time at 0L; a
                                // present one must carry all six integer fields, which
                                // CloudTimeHelper.toMillis converts.
                                if (dst.has("start")) {
                                    dstStart = timeHelper.toMillis(dst.getJSONObject("start").getInt("year"),
                                            dst.getJSONObject("start").getInt("month"),
                                            dst.getJSONObject("start").getInt("day"),
                                            dst.getJSONObject("start").getInt("hour"),
                                            dst.getJSONObject("start").getInt("minute"),
                                            dst.getJSONObject("start").getInt("second"));
                                } else {
                                    dstStart = 0L;
                                }
                                long dstEnd = dst.has("end")
                                        ? timeHelper.toMillis(dst.getJSONObject("end").getInt("year"),
                                        dst.getJSONObject("end").getInt("month"),
                                        dst.getJSONObject("end").getInt("day"),
                                        dst.getJSONObject("end").getInt("hour"),
                                        dst.getJSONObject("end").getInt("minute"),
                                        dst.getJSONObject("end").getInt("second")) : 0L;
                                WorldClockDto dto = new WorldClockDto(id, name, state, country, rawOffset,
                                        dstOffset, dstStart, dstEnd);
                                String foundMessage = "Found world clock: " + dto;
                                worldClocks.add(dto);
                            }
                        } catch (Exception e) {
                            notifyError(WorldClockSearchService.this, "ERROR: " + e.getMessage());
                            Log.e("TimeService", e.getMessage());
                            // After a parse failure listeners get an error and no results.
                            worldClocks = null;
                        }
                        if (worldClocks != null) {
                            // re-position of world clock lists
                            if (WatchConfig.INSTANCE.supportsFindPhone && worldClocks.size() >= 2) {
                                ArrayList<WorldClockDto> dataLocal = new ArrayList<>();
                                dataLocal.addAll(worldClocks);
                                Collections.sort(dataLocal, ActivityUtils::compareByCity);
                                worldClocks = dataLocal;
                            }
                            // Every result listener receives the same list instance, including an
                            // empty list when the array had no elements.
                            if (resultListeners.size() != 0) {
                                for (SearchResultListener listener : resultListeners) {
                                    listener.onSearchResults(worldClocks);
                                }
                            }
                        }
                    } else {
                        // A non-200 response reports the status detail and code; for example, code
                        // 404 ends the message with (404).
                        notifyError(WorldClockSearchService.this,
                                "ERROR: " + status.detail + " (" + Integer.toString(status.code) + ")");
                    }
                }));
                // Sends the request to the chosen URL; its outcome arrives through the listener
                // attached above.
                helper.request.execute(url);
            } catch (Exception e) {
                // A failure before the request is sent comes after onSearchStarted has already
                // fired, so it is reported as an error too.
                notifyError(WorldClockSearchService.this, "ERROR: " + e.getMessage());
                Log.e("TimeService", e.getMessage());
            }
        }
    };

    /**
     * Constructor.
     *
     * @param service MainService
     */
    public WorldClockSearchService(MainService service) {
        mService = service;
        cloudRequest = new CloudTimeHelper();
        // The thread is started before its looper is read, because getLooper returns null for a
        // thread that is not running.
        HandlerThread thread = new HandlerThread("searchWorldClock");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Add listener.
     *
     * @param listener SearchStateListener
     */
    public synchronized void addStateListener(SearchStateListener listener) {
        // Registering the same listener a second time is ignored.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    /**
     * Remove listener.
     *
     * @param listener SearchStateListener
     */
    public synchronized void removeStateListener(SearchStateListener listener) {
        // Removing a listener that is not registered does nothing.
        if (stateListeners.contains(listener)) {
            stateListeners.remove(listener);
        }
    }

    /**
     * Add listener.
     *
     * @param listener SearchResultListener
     */
    public synchronized void addResultListener(SearchResultListener listener) {
        // Registering the same listener a second time is ignored.
        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    /**
     * Remove listener.
     *
     * @param listener SearchResultListener
     */
    public synchronized void removeResultListener(SearchResultListener listener) {
        // Removing a listener that is not registered does nothing.
        if (resultListeners.contains(listener)) {
            resultListeners.remove(listener);
        }
    }

    /**
     * Search world clock with query keyword.
     *
     * @param query search keyword
     */
    public synchronized void search(String query) {
        // Posting runs cancel, the query update and the new search in order on the search thread.
        // cancel queues its cancellation task before searchRunnable is posted, so the old request
        // is cancelled and onSearchCancelled fires before the new search starts.
        handler.post(() -> {
            cancel();
            searchQuery = query;
            handler.post(searchRunnable);
        });
    }

    /**
     * Search world clock with query keyword after a specify delay time.
     *
     * @param query search keyword
     * @param delay delay time
     */
    public synchronized void searchDelayed(String query, long delay) {
        // Works like search, but searchRunnable waits delay milliseconds. Another search or
        // searchDelayed call within that window removes it before it runs, so only the last of
        // several quick calls sends a request.
        handler.post(() -> {
            cancel();
            searchQuery = query;
            handler.postDelayed(searchRunnable, delay);
        });
    }

    /**
     * Cancel search.
     */
    public synchronized void cancel() {
        if (handler != null) {
            // removeCallbacks drops a queued or delayed searchRunnable that has not started; a run
            // already in progress is not stopped here, only its request is cancelled in the posted
            // task.
            handler.removeCallbacks(searchRunnable);
            // Listeners hear onSearchCancelled on every call, whether or not a search was pending.
            handler.post(() -> {
                if (stateListeners.size() != 0) {
                    for (SearchStateListener listener : stateListeners) {
                        listener.onSearchCancelled();
                    }
                }
                if (cloudRequest != null) {
                    if (cloudRequest.request != null) {
                        cloudRequest.request.cancel();
                    }
                }
            });
        }
    }

    //region --- NOTIFICATION ---

    public static void notifyError(WorldClockSearchService service, String error) {
        // Delivers the error string to each result listener; state listeners are not told about
        // errors.
        if (service.resultListeners.size() != 0) {
            for (SearchResultListener listener : service.resultListeners) {
                listener.onSearchError(error);
            }
        }
    }

    //endregion
}
