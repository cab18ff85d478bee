/*
 * Sends one HTTP request to a server chosen from WatchConfig on a background AsyncTask, and
 * reports progress and completion to the registered listeners on the main thread. execute picks a
 * base URL by matching the given path against configured values. It runs the HttpClient task on
 * SDK 21 and below and the HttpURLConnection task above that. Each task adds fixed headers, then
 * buildDefaultHeaders, then the subclass's getExtraHeaders, writes getPayload for POST and DELETE,
 * reads the body and stores the status in the shared result field before onPostExecute hands both
 * to manageListeners. A 60-second timer, restarted as lines arrive, can end the request early with
 * code -1, and cancel drops the listeners and tears down whichever connection exists.
 * buildAuthHeader signs a parameter string with HMAC-SHA256, keyed by the SHA-256 hex of the
 * secret.
 */
package app.cloud.request;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.settings.WatchConfig;
import app.node.callbacks.CodeListener;
import app.node.callbacks.NodeRegisterListener;
import app.net.model.ErrorResult;
import app.net.model.HttpMethod;
import app.timeout.LocaleHelper;
import app.util.ActivityUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

// Base class for HTTP requests to the cloud.  Provides basic functionality for creating a request and
// receiving the results.  Both an HttpUrlConnection implementation and an HttpClient implementation are provided.
// Subclasses provide the payload and the extra headers.
public abstract class BaseRequest {

    // Handler for obtaining progress notifications
    public CodeListener progressListener;
    // Handler for obtaining Complete notifications
    public NodeRegisterListener completeListener;
    // Result of the last request
    public ErrorResult result;
    /**
     * When false, no per-line progress is sent and the global timer is not restarted while
     * reading. Only the fixed starting value (10 on the HttpURLConnection path) and the final 100
     * reach the progress listener.
     */
    public boolean reportProgress = true;

    /**
     * Left null, execute turns it into GET. A value other than GET, POST or DELETE makes
     * doInBackground return null before any request is sent.
     */
    public HttpMethod httpMethod;  // Type of request - e.g. GET, POST, etc.

    /**
     * Replaced by a new DefaultHttpClient for each URL in doInBackground. It is shut down in that
     * loop's finally block, and also by cancel or the HttpClient task's timeout.
     */
    public HttpClient httpClient;  // HTTP client used for requests on API 21 and below
    /**
     * Created by execute only on SDK 21 and below. cancel stops it if it is set.
     */
    public HttpClientTask httpTask; // Thread for running the HTTP client calls

    /**
     * Reassigned for each URL in doInBackground so that cancel and the timeout task, which run on
     * other threads, can disconnect the live connection.
     */
    public HttpURLConnection connection; // HTTP Connection used for requests above API 21
    /**
     * Created by execute only above SDK 21. An AsyncTask runs only once, so every execute call
     * builds a fresh task.
     */
    public HttpUrlConnectionTask urlTask; // Thread for running the HttpURLConnection calls

    // Gets the payload that contains the attributes to be sent to the server
    public abstract String getPayload();

    // Get the extra headers that need to be set for the request
    public abstract Map<String, String> getExtraHeaders();

    //add one listener when enqueuing a request that means we are interested in get event
    public void addListener(NodeRegisterListener listener) {
        // Goes through the synchronized manageListeners so the change cannot interleave with a
        // send. Only one complete listener is kept, and a second call replaces the first.
        manageListeners(ListenerEvent.AddNew, listener);
    }

    // Checks the SDK version of the device and uses either HttpClient (API 21 and below) or HttpUrlConnection
    public void execute(String url) {

        // Set default http method to GET
        if (httpMethod == null) {
            // Set before the task starts, because doInBackground switches on this value.
            httpMethod = HttpMethod.GET;
        }

        // Use HttpClient on API 21 and below, HttpUrlConnection otherwise
        if (Build.VERSION.SDK_INT <= 21) { // 21 is LOLLIPOP
            // Only the task field for the running platform is replaced. The other field keeps
            // whatever it held before.
            httpTask = new HttpClientTask();
        } else {
            urlTask = new HttpUrlConnectionTask();
        }

        // Pick the base URL to prepend based on the URL provided
        if (url.equals(WatchConfig.INSTANCE.apiUrl) || url.contains(WatchConfig.INSTANCE.apiUrl2)) {
            // The first matching branch wins, so this order matters. apiUrl has to match exactly,
            // while apiUrl2, apiUrl3, apiUrl4 and apiUrl5 may appear anywhere in url. For example,
            // a url equal to apiUrl is sent to authUrl + url.
            if (Build.VERSION.SDK_INT <= 21) { // 21 is LOLLIPOP
                httpTask.execute(WatchConfig.INSTANCE.authUrl + url);
            } else {
                urlTask.execute(WatchConfig.INSTANCE.authUrl + url);
            }
        } else if (url.contains(WatchConfig.INSTANCE.apiUrl3)) {
            if (Build.VERSION.SDK_INT <= 21) { // 21 is LOLLIPOP
                httpTask.execute(WatchConfig.INSTANCE.deviceUrl + url);
            } else {
                urlTask.execute(WatchConfig.INSTANCE.deviceUrl + url);
            }
        } else if (url.contains(WatchConfig.INSTANCE.apiUrl4)) {
            if (Build.VERSION.SDK_INT <= 21) { // 21 is LOLLIPOP
                httpTask.execute(WatchConfig.INSTANCE.printerUrl + url);
            } else {
                urlTask.execute(WatchConfig.INSTANCE.printerUrl + url);
            }
        } else if (url.contains(WatchConfig.INSTANCE.apiUrl5)) {
            if (Build.VERSION.SDK_INT <= 21) { // 21 is LOLLIPOP
                httpTask.execute(WatchConfig.INSTANCE.vasUrl + url);
            } else {
                urlTask.execute(WatchConfig.INSTANCE.vasUrl + url);
            }
        } else if (url.equals(WatchConfig.INSTANCE.licensesUrl)) {
            // licensesUrl, gpsUrl and accountSettingsUrl are complete addresses, so they are
            // passed on without any base prefix.
            if (Build.VERSION.SDK_INT <= 21) { // 21 is LOLLIPOP
                httpTask.execute(WatchConfig.INSTANCE.licensesUrl);
            } else {
                urlTask.execute(WatchConfig.INSTANCE.licensesUrl);
            }
        } else if (url.equals(WatchConfig.INSTANCE.gpsUrl)) {
            if (Build.VERSION.SDK_INT <= 21) { // 21 is LOLLIPOP
                httpTask.execute(WatchConfig.INSTANCE.gpsUrl);
            } else {
                urlTask.execute(WatchConfig.INSTANCE.gpsUrl);
            }
        } else if (url.equals(WatchConfig.INSTANCE.accountSettingsUrl)) {
            if (Build.VERSION.SDK_INT <= 21) { // 21 is LOLLIPOP
                httpTask.execute(WatchConfig.INSTANCE.accountSettingsUrl);
            } else {
                urlTask.execute(WatchConfig.INSTANCE.accountSettingsUrl);
            }
        } else {
            // Any path that matches none of the configured values is appended to baseUrl.
            if (Build.VERSION.SDK_INT <= 21) { // 21 is LOLLIPOP
                httpTask.execute(WatchConfig.INSTANCE.baseUrl + url);
            } else {
                urlTask.execute(WatchConfig.INSTANCE.baseUrl + url);
            }

        }
    }

    // Method for cancelling the async connection
    public synchronized void cancel() {

        // Listeners are cleared first, so a completion that arrives later from onPostExecute or
        // the timeout finds no listener and does nothing. This nests safely inside cancel because
        // the lock on this object is reentrant.
        manageListeners(ListenerEvent.RemoveAll);

        if (null != urlTask) {
            // Passing true also interrupts the worker thread if it is blocked in a read.
            urlTask.cancel(true); // Cancel the async thread as well
        }

        if (null != connection) {
            // Disconnecting from this thread makes a blocked read in doInBackground throw, and the
            // generic catch records that as code -1.
            connection.disconnect();
        }

        if (null != httpTask) {
            httpTask.cancel(true); // Cancel the async thread as well
        }

        if (null != httpClient) {
            // Shutting the connection manager down aborts an execute call or body read that is in
            // progress on the worker thread.
            httpClient.getConnectionManager().shutdown();
        }
    }

    // Events handled by manageListeners
    public enum ListenerEvent {
        /**
         * AddNew and Remove take one listener, RemoveAll takes no parameters, SendProgress takes
         * an Integer, and SendComplete takes a String body followed by an ErrorResult.
         */
        AddNew,
        Remove,
        RemoveAll,
        SendProgress,
        SendComplete
    }

    // Async thread for making the actual HttpUrlConnection call
    public class HttpUrlConnectionTask extends AsyncTask<String, Integer, String> {

        /**
         * Holds the task most recently scheduled. The timer body compares itself to this field so
         * that a task left over from an earlier restart does nothing.
         */
        public TimerTask timeoutTask;

        // Sets up a timer to force cancellation of the request in case it never completes
        public final synchronized void startGlobalTimeout() {
            // The countdown is not started again once the timeout has fired.
            if (timer == null && timeoutTask != null) {
                // The first call sees both fields null and goes on. Later calls cancel the old
                // Timer thread and schedule a new one, so the 60 seconds are counted from the last
                // line that was read.
                return;
            }
            if (timer != null) {
                timer.cancel();
            }

            timer = new Timer();
            // Runs on the Timer thread, not the main thread, which is why the completion is posted
            // to the main looper below.
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    Log.e("CloudService", "Global timeout reached");
                    synchronized (HttpUrlConnectionTask.this) {
                        // A restart may cancel a Timer whose task has already begun to run, and
                        // this identity check turns that task into a no-op.
                        if (timeoutTask != this) {
                            return;
                        }
                        if (timer != null) {
                            timer.cancel();
                        }
                        // A null timer, together with a non-null timeoutTask, is what both
                        // startGlobalTimeout and onPostExecute read as the timeout having fired.
                        timer = null;
                    }

                    if (connection != null) {
                        // Makes the blocked worker thread fail. Its own result is then ignored,
                        // because onPostExecute sees the null timer.
                        connection.disconnect();
                    }

                    // Cancels this TimerTask, not the AsyncTask.
                    this.cancel();

                    // Post completion callback with no data
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Posting puts the timeout completion on the main thread, where onPostExecute
                    // also delivers completions.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            result = new ErrorResult();
                            // Code -1 with a null body is what listeners receive when the request
                            // was ended by the timeout.
                            result.code = -1;

                            manageListeners(ListenerEvent.SendComplete, null,
                                    result);
                            timer = null;
                        }
                    });
                }
            };

            // 60000 ms is 60 seconds.
            timer.schedule(timeoutTask, 60000);
        }

        /**
         * Null before the first start, after the timeout fires and after onPostExecute has stopped
         * it.
         */
        public Timer timer; // Used to force-time out the connection

        /**
         * Runs on a worker thread. Progress goes out through publishProgress and the final body
         * becomes onPostExecute's argument.
         */
        @Override
        public String doInBackground(String... values) {
            // Bodies from every URL in values are concatenated, while result keeps only the last
            // request's outcome. execute passes exactly one URL.
            String jsonString = "";

            // Start the global timeout
            startGlobalTimeout();

            for (String url : values) {

                StringBuilder logText = new StringBuilder();
                logText.append(String.format("Request Url:(%s), HttpMethod:(%s), Headers:(", url, httpMethod));

                try {
                    // Actually make the specific connection and send the data
                    URL website = new URL(url);
                    // Stored in the shared field before connecting so that cancel or the timer can
                    // disconnect it while this thread is blocked.
                    connection = (HttpURLConnection) website.openConnection();

                    // Each connect or read may wait at most 6 seconds. A stall beyond that raises
                    // SocketTimeoutException, which is recorded as 408 below.
                    connection.setReadTimeout(6000);
                    connection.setConnectTimeout(6000);
                    connection.setDoInput(true);

                    // All request properties are set in the branches below before connect(),
                    // because HttpURLConnection refuses new properties once it is connected.
                    switch (httpMethod) {
                        case GET: {
                            connection.setRequestMethod("GET");
                            connection.addRequestProperty(WatchConfig.getInstance().headerContentLengthKey, "GET");
                            connection.addRequestProperty(WatchConfig.getInstance().headerRequestPropertyKey, WatchConfig.getInstance().headerRequestPropertyValue);

                            Map<String, String> headerSpecs = buildDefaultHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();

                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                connection.addRequestProperty(key, value);
                            }

                            // Extra headers use addRequestProperty too, so a key that is also in
                            // the defaults is sent with both values rather than replaced.
                            headerSpecs = getExtraHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();

                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                connection.addRequestProperty(key, value);
                            }

                            logText.append(")");

                            // Set a manual initial10% progress as we don't do anything else
                            publishProgress(10);
                            // Connecting opens the request. The response is read after the switch.
                            connection.connect();

                            break;
                        }

                        case POST: {
                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);
                            // setDoOutput(true) is what allows getOutputStream, and so the body,
                            // below.
                            connection.setUseCaches(true);

                            connection.addRequestProperty(WatchConfig.getInstance().headerContentLengthKey, "POST");
                            connection.addRequestProperty(WatchConfig.getInstance().headerRequestPropertyKey, WatchConfig.getInstance().headerRequestPropertyValue);

                            // setRequestProperty replaces any earlier Content-Type, unlike the
                            // addRequestProperty calls around it.
                            connection.setRequestProperty("Content-Type", "application/json");

                            Map<String, String> headerSpecs = buildDefaultHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();

                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                connection.addRequestProperty(key, value);
                            }

                            headerSpecs = getExtraHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();

                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                connection.addRequestProperty(key, value);
                            }

                            logText.append(")");

                            // Set a manual initial10% progress as we don't do anything else
                            publishProgress(10);
                            // The body is written after connect() through getOutputStream. A null
                            // payload sends the POST without a body.
                            connection.connect();

                            // Use the data to be sent along with the POST request
                            String payload = getPayload();
                            logText.append(String.format(" Payload:(%s)", payload));

                            if (payload != null) {
                                // The payload is encoded as UTF-8 and the stream is closed so that
                                // the request is complete before the status is read.
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                                writer.write(payload);
                                writer.flush();
                                writer.close();
                            }

                            break;
                        }
                        case DELETE: {
                            connection.setRequestMethod("DELETE");
                            connection.setDoOutput(true);
                            connection.setUseCaches(true);

                            connection.addRequestProperty(WatchConfig.getInstance().headerContentLengthKey, "DELETE");

                            connection.setRequestProperty("Content-Type", "application/json");

                            connection.addRequestProperty(WatchConfig.getInstance().headerRequestPropertyKey, WatchConfig.getInstance().headerRequestPropertyValue);

                            Map<String, String> headerSpecs = buildDefaultHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();
                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                connection.addRequestProperty(key, value);
                            }

                            headerSpecs = getExtraHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();
                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                connection.addRequestProperty(key, value);
                            }

                            logText.append(")");

                            // Set a manual initial10% progress as we don't do anything else
                            publishProgress(10);
                            // Follows the same connect-then-write order as POST, so a DELETE can
                            // carry a JSON body.
                            connection.connect();

                            String payload = getPayload();
                            logText.append(String.format(" Payload:(%s)", payload));

                            if (payload != null) {
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                                writer.write(payload);
                                writer.flush();
                                writer.close();
                            }

                            break;
                        }
                        default:
                            // The return runs inside the try, so the finally block still
                            // disconnects the connection.
                            return null;
                    }

                    int totalBytesRead = -1;
                    String line = "";
                    InputStream is = null;
                    BufferedReader rd = null;

                    // Read the error stream if there is one, otherwise the input stream. The status
                    // is read first: only then does a 4xx/5xx reply have an error stream.
                    connection.getResponseCode();
                    is = connection.getErrorStream();
                    // A success reply has no error stream, so the normal input stream is used
                    // instead.
                    if (null == is) {
                        is = connection.getInputStream();
                    }

                    // Comes from the Content-Length header. It is -1 when the server sends none,
                    // and then no per-line progress is reported.
                    int totalTransfer = connection.getContentLength();
                    rd = new BufferedReader(new InputStreamReader(is));
                    StringBuilder response = new StringBuilder();
                    // Starts at 10 to match the progress value already published before connect.
                    int reportedProgress = 10;
                    while ((line = rd.readLine()) != null) {
                        // Build the returned JSON object incrementally to
                        // return when complete
                        response.append(line);

                        if (reportProgress) {
                            // Counts the UTF-8 bytes of all text so far. readLine drops line
                            // terminators, so the count can stay below the content length.
                            totalBytesRead = response.toString().getBytes("UTF-8").length;
                            // Restart the global timeout and report progress back
                            startGlobalTimeout();
                            if (totalTransfer > 0) {
                                // Maps bytes read onto 10 to 100. For example, 1000 of 2000 bytes
                                // gives 90 * 1000 / 2000 + 10 = 55. The long arithmetic keeps 90 *
                                // bytes from overflowing int.
                                reportedProgress = (int) ((90L * (long) totalBytesRead) / (long) totalTransfer) + 10;
                                publishProgress(reportedProgress);
                            }
                        }

                    }

                    // If we didn't have any reportedProgress or had not updated the callback, make sure we do so now
                    if (reportedProgress < 100 || totalTransfer <= 0) {
                        // Makes sure listeners always see 100: when the length is unknown, or when
                        // the last computed value stayed below 100 because line terminators were
                        // not counted.
                        publishProgress(100);
                    }

                    // Appended only after a full read, so a request that throws adds nothing to
                    // the returned string.
                    jsonString += response.toString();

                    // The status was already fetched above, so this returns the stored code.
                    int httpCode = connection.getResponseCode();
                    // The server's own status header goes into the description. When the header is
                    // absent, the description is an empty string.
                    String statusCode = connection.getHeaderField("X-HP-StatusCode");
                    if (null == statusCode) {
                        statusCode = "";
                    }

                    // Closing the stream and disconnecting happen here on success. The finally
                    // block disconnects again on every path.
                    is.close();
                    connection.disconnect();

                    result = new ErrorResult();
                    result.setCode(httpCode);
                    result.setDescription(statusCode);

                    // Only 200 and 201 count as success. For any other code, such as 404, the
                    // response body is kept in detail.
                    if (httpCode != HttpURLConnection.HTTP_OK && httpCode != HttpURLConnection.HTTP_CREATED) {
                        result.setDetail(jsonString);
                    }

                } catch (SocketTimeoutException e) {
                    // Socket timeouts map to 408. Every other failure, including a disconnect by
                    // cancel or the global timer, maps to -1.
                    result = new ErrorResult();
                    result.setDetail(e.getMessage());
                    // 408 is HTTP_CLIENT_TIMEOUT. It stands for a connect or read that ran past
                    // the 6-second limits.
                    result.setCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                    e.printStackTrace();
                } catch (Exception e) {
                    // Covers bad URLs, I/O errors and disconnects caused by cancel or the timer.
                    // The exception message goes into detail.
                    result = new ErrorResult();
                    result.setDetail(e.getMessage());
                    result.setCode(-1);
                    e.printStackTrace();
                } finally {
                    // Runs for each URL, including the early return for an unsupported method.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            // On failure this is empty or holds only earlier URLs' bodies. The outcome itself is
            // in the result field, not in the returned string.
            return jsonString;
        }

        @Override
        public void onPostExecute(String result) {

            // Stopping the timer here keeps the global timeout from firing a second completion
            // after a normal finish. This runs on the main thread. A null timer means the global
            // timeout has fired and reported the request already.
            if (null == timer) {
                return;
            }
            // Cancelling the Timer drops the pending timeout task so it cannot send a second
            // completion.
            timer.cancel();
            timer = null;

            // Passes the returned body and the outer result field to the complete listener.
            try {
                // Return the final response to the callback
                manageListeners(ListenerEvent.SendComplete, result,
                        BaseRequest.this.result);
            } catch (Exception e) {
                Log.e("BaseRequest", "AsyncHttpURLConnection.onPostExecute.Exception = "
                        + e.getMessage());
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // values[0] is always present, because every publishProgress call in this class passes
            // exactly one value.
            super.onProgressUpdate(values);

            try {
                // Send the progress back via the callback
                manageListeners(ListenerEvent.SendProgress,
                        values[0]);
            } catch (Exception e) {
                Log.e("BaseRequest", "AsyncDefaultHttpClient.onProgressUpdate.Exception = "
                        + e.getMessage());

            }
        }
    }

    // Async thread for making the actual HttpClient call
    public class HttpClientTask extends AsyncTask<String, Integer, String> {

        /**
         * Null before the first start and after the timeout fires. onPostExecute reads null as
         * meaning the timeout already reported the request.
         */
        public Timer timer;
        public TimerTask timeoutTask;

        // Sets up a timer to force cancellation of the request in case it never completes
        public final void startGlobalTimeout() {
            // Every call, including one made after the timeout fired, cancels any previous Timer
            // and schedules a new 60-second task.
            if (timer != null) {
                timer.cancel();
            }

            timer = new Timer();
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    Log.e("CloudService", "Global timeout reached");
                    // Runs on the Timer thread. It clears the timer so that onPostExecute skips
                    // its own completion.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = null;

                    // Both kinds of connection are torn down, so whichever one is live makes the
                    // worker thread fail.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }

                    // Cancels this TimerTask, not the AsyncTask.
                    this.cancel();

                    // Post completion callback with no data
                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener receives code -1 and a null body, the same as on the
                            // HttpURLConnection path.
                            result = new ErrorResult();
                            result.code = -1;

                            manageListeners(ListenerEvent.SendComplete, null,
                                    result);
                            timer = null;
                        }
                    });
                }
            };

            // 60000 ms is 60 seconds, restarted whenever a line is read while reportProgress is
            // set.
            timer.schedule(timeoutTask, 60000);
        }


        @Override
        public String doInBackground(String... url) {
            // Bodies from every URL are added to this one string, and the byte count used for
            // progress is taken from it.
            String jsonString = "";

            // Start the global timeout
            startGlobalTimeout();

            for (String urlToCall : url) {

                StringBuilder logText = new StringBuilder();
                logText.append(String.format("Request Url:(%s), HttpMethod:(%s), Headers:(", urlToCall, httpMethod));

                try {
                    // The connect wait is 4 seconds and each socket read may wait 6 seconds.
                    // Passing either limit raises SocketTimeoutException, recorded as 408.
                    BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, 4000);
                    HttpConnectionParams.setSoTimeout(params, 6000);

                    // The client is kept in the field so cancel can shut it down from another
                    // thread.
                    httpClient = new DefaultHttpClient(params);
                    HttpRequestBase httpRequest = null;
                    // setHeader replaces any earlier value for the same name. Extra headers set
                    // after the defaults therefore override them, unlike the HttpURLConnection
                    // path.
                    switch (httpMethod) {
                        case GET: {
                            httpRequest = new HttpGet(urlToCall);
                            httpRequest.setHeader(WatchConfig.getInstance().headerContentLengthKey, "GET");
                            httpRequest.setHeader(WatchConfig.getInstance().headerRequestPropertyKey, WatchConfig.getInstance().headerRequestPropertyValue);

                            Map<String, String> headerSpecs = buildDefaultHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();

                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                httpRequest.setHeader(key, value);
                            }

                            headerSpecs = getExtraHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();

                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                httpRequest.setHeader(key, value);
                            }

                            logText.append(")");

                            break;
                        }
                        case POST: {
                            // Holding the HttpPost type here lets setEntity attach the payload
                            // below.
                            HttpPost httpPost = new HttpPost(urlToCall);
                            httpPost.setHeader(WatchConfig.getInstance().headerRequestPropertyKey, WatchConfig.getInstance().headerRequestPropertyValue);
                            httpPost.setHeader(WatchConfig.getInstance().headerContentLengthKey, "POST");

                            httpRequest = httpPost;

                            Map<String, String> headerSpecs = buildDefaultHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();
                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                httpRequest.setHeader(key, value);
                            }

                            headerSpecs = getExtraHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();
                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                httpRequest.setHeader(key, value);
                            }

                            logText.append(")");

                            // Use the data to be sent along with the POST request
                            String payload = getPayload();
                            logText.append(String.format(" Payload:(%s)", payload));
                            // A null payload sends the POST without a body.
                            if (payload != null) {
                                try {
                                    // The UTF-8 charset matches the encoding used on the
                                    // HttpURLConnection path. Content-Type is carried by the
                                    // entity rather than set as a header.
                                    StringEntity entity = new StringEntity(payload, "UTF-8");
                                    entity.setContentType("application/json");
                                    httpPost.setEntity(entity);
                                } catch (Exception e) { // the charset's exception differs between httpclient versions
                                    e.printStackTrace();
                                }
                            }

                            break;
                        }
                        case DELETE: {
                            // DELETE request that can carry a body
                            DeleteRequest httpDelete = new DeleteRequest(urlToCall);
                            httpDelete.setHeader(WatchConfig.getInstance().headerRequestPropertyKey, WatchConfig.getInstance().headerRequestPropertyValue);
                            httpDelete.setHeader(WatchConfig.getInstance().headerContentLengthKey, "DELETE");

                            httpRequest = httpDelete;

                            Map<String, String> headerSpecs = buildDefaultHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();
                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                ((DeleteRequest) httpRequest).setHeader(key, value);
                            }

                            headerSpecs = getExtraHeaders();
                            for (Map.Entry<String, String> pair : headerSpecs.entrySet()) {
                                String key = pair.getKey();
                                String value = pair.getValue();
                                logText.append(String.format("%s: %s ", pair.getKey(), pair.getValue()));
                                ((DeleteRequest) httpRequest).setHeader(key, value);
                            }

                            logText.append(")");

                            // Use the data to be sent along with the DELETE request
                            String payload = getPayload();
                            logText.append(String.format(" Payload:(%s)", payload));
                            if (payload != null) {
                                try {
                                    // The one-argument constructor applies the library's default
                                    // charset. Its checked UnsupportedEncodingException is caught
                                    // here.
                                    StringEntity entity = new StringEntity(payload);
                                    entity.setContentType("application/json");
                                    ((DeleteRequest) httpRequest).setEntity(entity);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }

                            break;
                        }
                        default:
                            // Returns before execute, and the finally block still shuts down the
                            // client created above.
                            return null;
                    }

                    HttpResponse response = null;
                    // Blocks until the status line and headers arrive. Failures, including a
                    // shutdown from cancel or the timer, go to the catch blocks.
                    response = httpClient.execute(
                            httpRequest);

                    String statusCode = "";
                    int totalBytesRead = -1;
                    long totalTransfer;

                    int httpCode = response.getStatusLine()
                            .getStatusCode();

                    // Comes from Content-Length, and is negative when the length is unknown. In
                    // that case no per-line progress is published.
                    totalTransfer = response.getEntity()
                            .getContentLength();
                    InputStream is = response.getEntity().getContent();
                    String line = "";
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is));
                    // Starts at 0 because this path publishes no starting value before the
                    // request.
                    int reportedProgress = 0;
                    while ((line = reader.readLine()) != null) {
                        jsonString += line;

                        if (reportProgress) {
                            totalBytesRead = jsonString.getBytes("UTF-8").length;
                            // Restart the global timeout and report progress back
                            startGlobalTimeout();
                            if (totalTransfer > 0) {
                                // Maps bytes read onto 0 to 100. For example, 1000 of 2000 bytes
                                // gives 100 * 1000 / 2000 = 50. Bodies of earlier URLs are counted
                                // too, because jsonString spans all of them.
                                reportedProgress = (int) ((100L * (long) totalBytesRead) / totalTransfer);
                                publishProgress(reportedProgress);
                            }
                        }
                    }

                    // If we didn't have any reportedProgress or had not updated the callback, make sure we do so now
                    if (reportedProgress < 100 || totalTransfer <= 0) {
                        // Makes sure listeners always see a final 100, whether the length is
                        // unknown or the computed value stayed below it.
                        publishProgress(100);
                    }

                    // Only the first occurrence of the status header is used. Without it the
                    // description is an empty string.
                    Header statusCodeFingerPrint = response.getFirstHeader("X-HP-StatusCode");

                    if (statusCodeFingerPrint != null) {
                        statusCode = statusCodeFingerPrint.getValue();
                    }

                    result = new ErrorResult();
                    result.setCode(httpCode);
                    result.setDescription(statusCode);
                    // Only 200 and 201 count as success. For any other code, the whole accumulated
                    // string goes into detail.
                    if (httpCode != HttpURLConnection.HTTP_OK && httpCode != HttpURLConnection.HTTP_CREATED) {
                        result.setDetail(jsonString);
                    }

                } catch (SocketTimeoutException e) {
                    result = new ErrorResult();
                    result.setDetail(e.getMessage());
                    result.setCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                    e.printStackTrace();
                } catch (Exception e) {
                    result = new ErrorResult();
                    result.setDetail(e.getMessage());
                    result.setCode(-1);
                    e.printStackTrace();
                } finally {
                    // Each URL gets its own client, which is shut down here whether the request
                    // succeeded or failed.
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }

            return jsonString;
        }

        @Override
        public void onPostExecute(String result) {
            // A null timer means the global timeout has fired and reported the request already.
            if (null == timer) {
                // Cancelling the Timer prevents the pending timeout from sending a second
                // completion.
                return;
            }
            timer.cancel();
            timer = null;

            try {
                manageListeners(ListenerEvent.SendComplete, result,
                        BaseRequest.this.result);
            } catch (Exception e) {
                Log.e("BaseRequest", "AsyncDefaultHttpClient.onPostExecute.Exception = "
                        + e.getMessage());
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            try {
                // Send the progress back via the callback
                manageListeners(ListenerEvent.SendProgress,
                        values[0]);
            } catch (Exception e) {
                Log.e("BaseRequest", "AsyncDefaultHttpClient.onProgressUpdate.Exception = "
                        + e.getMessage());
            }
        }
    }

    /**
     * Synchronized so that listener changes from cancel and sends from the main thread cannot
     * interleave. Listener callbacks run while the lock is held. Any exception, including a wrong
     * cast or a missing parameter, is logged and yields false.
     */
    public final synchronized boolean manageListeners(ListenerEvent cmd, Object... parameters) {

        // Stays false for unmatched parameter types, for a send with no listener and for any
        // exception thrown during the switch.
        boolean ret = false;
        try {
            switch (cmd) {
                case AddNew:
                    // NodeRegisterListener is checked first, so an object that is also a
                    // CodeListener is stored only as the complete listener. A null parameter
                    // matches neither type and is logged.
                    if (parameters[0] instanceof NodeRegisterListener) {
                        this.completeListener = (NodeRegisterListener) parameters[0];
                        ret = true;
                    } else if (parameters[0] instanceof CodeListener) {
                        this.progressListener = (CodeListener) parameters[0];
                        ret = true;
                    } else {
                        Log.e("CloudService",
                                String.format("BaseRequest.manageListeners().%s parameter type not matched", cmd.name()));
                    }
                    break;
                case Remove:
                    // Clears the slot by type alone. The listener passed in does not have to be
                    // the one that is stored.
                    if (parameters[0] instanceof NodeRegisterListener) {
                        this.completeListener = null;
                        ret = true;
                    } else if (parameters[0] instanceof CodeListener) {
                        this.progressListener = null;
                        ret = true;
                    } else {
                        Log.e("CloudService",
                                String.format("BaseRequest.manageListeners().%s parameter type not matched", cmd.name()));
                    }
                    break;
                // Used by cancel so that no callback reaches a caller after it has cancelled.
                case RemoveAll:
                    this.completeListener = null;
                    this.progressListener = null;
                    ret = true;
                    break;
                case SendProgress:
                    if (this.progressListener == null) {
                        break;
                    }
                    // A parameter that is not an Integer throws ClassCastException, which is
                    // caught below and returns false.
                    this.progressListener.onCode((Integer) parameters[0]);
                    ret = true;
                    break;
                case SendComplete:
                    if (this.completeListener == null) {
                        break;
                    }
                    // parameters[0] is the body and may be null, as the timeout sends it.
                    // parameters[1] is the ErrorResult.
                    this.completeListener.onComplete(
                            (String) parameters[0],
                            (ErrorResult) parameters[1]);
                    ret = true;
                    break;
                default:
                    ret = true;
                    break;
            }
        } catch (Exception e) {
            // Exceptions thrown by a listener callback also end up here, so they never reach
            // onPostExecute or the timer.
            Log.e("CloudService",
                    String.format("BaseRequest.manageListeners().%s failed. Message: %s",
                            cmd.name(), e.getMessage()));
        }
        return ret;
    }

    /**
     * Static, and builds a new map on each call from global config and device state. The map
     * always has User-Agent and Accept-Language, and has the geo header only when a last known
     * location exists.
     */
    public static Map<String, String> buildDefaultHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();

        // Add user agent header
        String userAgentProductName = WatchConfig.INSTANCE.productName;
        // Use format eg. "ABCD1234/01.00.00/0000 (Android 6.0.1; MCU 1.2.3; RAD 4.5.6)"
        StringBuilder userAgent = new StringBuilder();
        // Add product name
        String productName = userAgentProductName == null ? null : userAgentProductName.replace(" ", "");
        // Spaces are removed, so "My Watch" becomes "MyWatch". A null or empty name leaves the
        // product part out.
        if (productName != null && !productName.equals("")) {
            userAgent.append(productName);
        }
        // Add product version
        String productVersion = ActivityUtils.productVersion;
        // The version is added only when set, and always with a leading slash.
        if (productVersion != null && !productVersion.equals("")) {
            userAgent.append("/");
            userAgent.append(productVersion);
        }
        // Add hardware revision
        // The setting is hex text ("1A" gives "001A"); unset counts as 0.
        String hardwareRevision = String.format("%04X", WatchConfig.INSTANCE.hardwareRevision == null ? 0
                : Integer.parseInt(WatchConfig.INSTANCE.hardwareRevision.trim(), 16));
        // The revision part is always present. Revision text that is not hex makes parseInt throw
        // NumberFormatException out of this method, and inside doInBackground that ends the
        // request with code -1.
        userAgent.append("/");
        userAgent.append(hardwareRevision);
        // Add client name
        String clientName = WatchConfig.INSTANCE.clientName;
        // The client name is added only when set.
        if (clientName != null && !clientName.equals("")) {
            userAgent.append("/");
            userAgent.append(clientName);
        }
        // Add version(s)
        userAgent.append(" (");
        // Add OS
        userAgent.append("Android");
        // Add OS version
        String osVersion = Build.VERSION.RELEASE;
        // The OS version is added only when set, after the word "Android".
        if (osVersion != null && !osVersion.equals("")) {
            userAgent.append(" ");
            userAgent.append(osVersion);
        }
        // Add MCU version
        String mcuVersion = ActivityUtils.mcuVersion;
        // The MCU version is added only when set, after a semicolon separator.
        if (mcuVersion != null && !mcuVersion.equals("")) {
            userAgent.append("; MCU ");
            userAgent.append(mcuVersion);
        }
        // Add Radio version
        String radVersion = ActivityUtils.radioVersion;
        // The radio version is added only when set, so with none of these three set the part in
        // brackets reads "(Android)".
        if (radVersion != null && !radVersion.equals("")) {
            userAgent.append("; RAD ");
            userAgent.append(radVersion);
        }
        // Add end bracket
        userAgent.append(")");
        // Set the User-Agent header with a combination of all values
        headers.put(WatchConfig.INSTANCE.headerUserAgentKey,
                userAgent.toString());

        // The locale tag comes from LocaleHelper.
        headers.put("Accept-Language",
                LocaleHelper.getInstance().getLocaleTag());

        // Add location geolocation from the last known GPS or network location
        LocaleHelper localeHelper = LocaleHelper.getInstance();
        // Stays null when the helper has no context or location manager, when fine location
        // permission is missing, or when neither provider has a last fix.
        Location location;
        // A result of 0 is PERMISSION_GRANTED. Without fine location permission neither provider
        // is queried and no geo header is sent.
        // Without a context or location manager set on the helper there is no location to send.
        if (localeHelper.context == null || localeHelper.locationManager == null
                || ContextCompat.checkSelfPermission(localeHelper.context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            // No location means no geo header is sent.
            location = null;
        } else {
            // A cached fix from the "gps" provider is preferred, and the "network" provider is
            // asked only when GPS has none. No new fix is requested.
            location = localeHelper.locationManager.getLastKnownLocation("gps");
            if (location == null) {
                location = localeHelper.locationManager.getLastKnownLocation("network");
            }
        }
        if (location != null) {
            // Timezone offset in quarter hours
            int timezoneOffset = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 15;
            // Sent as offset/latitude/longitude/accuracy. getRawOffset leaves daylight saving out,
            // and integer division truncates. For example, +5:45 is 20700000 ms, giving 345
            // minutes and 23 quarters.
            headers.put("X-HP-GEO", String.format("%s/%s/%s/%s", timezoneOffset,
                    location.getLatitude(), location.getLongitude(), location.getAccuracy()));
        }

        // The caller copies these entries onto the request before adding the subclass's extra
        // headers.
        return headers;
    }

    public String timestamp() {
        // Current epoch milliseconds, returned as a decimal string.
        Long tsLong = System.currentTimeMillis() ;
        return tsLong.toString();
    }

    // Builds the authorization parameters and returns their HMAC-SHA256 signature, keyed with the SHA-256 of the secret
    public String buildAuthHeader(String token, String secret, String nodeId, String clientNonce) {
        // This string is the exact signing base. Changing the field order, the quoting or the
        // commas changes the signature. It reads auth_accesstoken="t",auth_clientid="..." and so
        // on, with no comma after the last pair.
        StringBuilder parameters = new StringBuilder();
        parameters.append("auth_accesstoken" + "=\"" + token + "\",");
        parameters.append("auth_clientid" + "=\"" + WatchConfig.INSTANCE.iconName + "\",");
        parameters.append("auth_nodeid" + "=\"" + nodeId + "\",");
        parameters.append("auth_cnonce" + "=\"" + clientNonce + "\",");
        parameters.append("auth_signature_method" + "=\"hmac-sha256\",");
        parameters.append("auth_timestamp" + "=\"" + clientNonce + "\"");

        // Stays empty when hashing or signing throws. A null secret, for example, makes sha256Hex
        // throw SignatureException, which is caught here.
        String authHeader = "";
        try {
            String base = parameters.toString();
            // The secret is first reduced to a 64-character lowercase hex SHA-256, which
            // hmacSha256Hex turns back into a 32-byte key.
            String key = sha256Hex(secret);
            // Returns a 64-character lowercase hex HMAC, or an empty string if signing fails.
            authHeader = hmacSha256Hex(base, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authHeader;
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters. Any failure, including a
     * null message, is wrapped in SignatureException.
     */
    public String sha256Hex(String message) throws SignatureException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(message.getBytes("UTF-8"));
            byte[] sigBytes = md.digest();
            return new String(toHex(sigBytes)).toLowerCase();
        } catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    public final String toHex(byte[] bytes) {
        // Signum 1 makes the bytes read as a non-negative number, even when the first byte is 0x80
        // or higher.
        BigInteger bi = new BigInteger(1, bytes);
        // The width is twice the byte count and padded with zeros, so leading zero bytes survive.
        // For example, bytes 0x00 0x1A give 26 printed with %04X as "001A".
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }


    /**
     * Expects key as hex text with an even number of characters. Odd-length or non-hex input
     * throws inside the try and yields an empty string.
     */
    public String hmacSha256Hex(String message, String key) {
        try {
            byte[] keyBytes = new byte[key.length() / 2];
            // Two hex characters become one byte, so "0a1b" becomes bytes 0x0a and 0x1b. The cast
            // to byte keeps values above 127 as their two's-complement form.
            for (int i = 0; i < key.length(); i += 2) {
                int intVal = Integer.parseInt(key.substring(i, i + 2), 16);
                keyBytes[i / 2] = (byte) intVal;
            }

            SecretKeySpec signingKey = new SecretKeySpec(keyBytes,
                    "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            // The message is signed as UTF-8 bytes, matching how sha256Hex encodes its input.
            byte[] rawHmac = mac.doFinal(message.getBytes("UTF-8"));
            StringBuffer result = null;
            result = new StringBuffer();
            for (byte b : rawHmac) {
                // Java bytes are signed, so they are moved to 0..255 first. For example, -6
                // becomes 250, written as "fa".
                int unsigned = b < 0 ? b + 256 : b;
                // Small values get a leading zero, so 5 is written "05" and every byte gives two
                // characters, 64 in total.
                if (unsigned < 16) {
                    result.append("0");
                }
                result.append(Integer.toString(unsigned, 16));
            }
            return result.toString();
        } catch (Exception e) {
            // Any failure gives an empty string, which buildAuthHeader passes on unchanged.
            return "";
        }
    }
}
