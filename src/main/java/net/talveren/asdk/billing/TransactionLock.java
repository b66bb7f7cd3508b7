/*
 * Asks the server to delete the current user's transaction lock for this app on Android, sending
 * an OAuth-signed delete request through JsonClient. The response body is logged and then passed
 * unchanged to the caller's callback, if one was given.
 */
package net.talveren.asdk.billing;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;

public class TransactionLock {
    private static final String TAG = TransactionLock.class.getSimpleName();

    public TransactionLock() {
    }

    /**
     * Returns at once; the outcome arrives later through the listener.
     */
    public void delete(final OnResponseCallback<String> listener) {
        String endpoint = Url
                .getSecureApiEndpointWithAction("/transactionlock/@me/@self/@app/?platform=android");
        GLog.d(TAG, endpoint);
        JsonClient client = new JsonClient();
        client.oauth(endpoint, "delete", null, false,
                new OnResponseCallback<String>() {

                    @Override
                    public void onSuccess(int responseCode,
                            HeaderIterator responseHeaders, String response) {
                        GLog.d(TAG, response);

                        // A null listener is allowed; the request is still sent and the response
                        // only logged.
                        if (listener != null)
                            listener.onSuccess(responseCode, responseHeaders, response);
                    }

                    @Override
                    public void onFailure(int responseCode,
                            HeaderIterator responseHeaders, String response) {
                        GLog.d(TAG, response);

                        if (listener != null)
                            listener.onFailure(responseCode, responseHeaders, response);
                    }
                });
    }
}
