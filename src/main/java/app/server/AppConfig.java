/*
 * Sends the app's server requests: each public method builds a path with its query, and request
 * joins it to SectionsApi and hands it to networkClient, as a GET when the body is null and a POST
 * otherwise. The answer text is parsed into a JSON object, a JSON array or a flag by a small
 * Parser and passed to the caller's callback; parse failures and network errors both reach the
 * callback's onError. SectionsApi and networkClient are shared static state and must be set before
 * any request, or every call fails at once with an error.
 */
package app.server;

import android.net.Uri;

import app.util.NetworkClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server settings (API base, image base, network client) and one request method per endpoint.
 * The bundled catalogue's httpBaseUrl and imageBaseUrl set them at start.
 */
public class AppConfig {

    /**
     * Joined to each endpoint path with no separator added, so it must end with one such as "/";
     * empty means no server.
     */
    public static String SectionsApi = "";
    public static String imageBaseUrl = "";
    /**
     * Null until set; while it is null every request fails with "No server is set".
     */
    public static NetworkClient networkClient;

    public interface JsonCallback {
        void onSuccess(JSONObject response);
        void onError(Exception e);
    }

    public interface PuzzleListCallback {
        void onSuccess(JSONArray items);
        void onError(Exception e);
    }

    public interface PurchaseCallback {
        void onSuccess(boolean isPurchased);
        void onError(Exception e);
    }

    /**
     * Bridges the raw response text and the typed callbacks; parse may throw, and request turns
     * that into onError.
     */
    private interface Parser {
        void parse(String body) throws Exception;
        void onError(Exception e);
    }

    private static void request(String path, String body, final Parser parser) {
        // This error is delivered at once on the calling thread, while network answers arrive
        // later on the main thread through NetworkClient.
        if (networkClient == null || SectionsApi == null || SectionsApi.length() == 0) {
            parser.onError(new Exception("No server is set"));
            return;
        }
        networkClient.request(SectionsApi + path, body, new NetworkClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    // An exception thrown by the caller's own onSuccess lands in the same catch,
                    // so that callback can see onError after onSuccess.
                    parser.parse(response);
                } catch (Exception e) {
                    parser.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                parser.onError(e);
            }
        });
    }

    private static void requestObject(String path, String body, final JsonCallback callback) {
        request(path, body, new Parser() {
            @Override
            public void parse(String response) throws Exception {
                // Text that is not a JSON object throws here and is reported through onError, not
                // onSuccess.
                callback.onSuccess(new JSONObject(response));
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    private static void requestArray(String path, String body, final PuzzleListCallback callback) {
        request(path, body, new Parser() {
            @Override
            public void parse(String response) throws Exception {
                callback.onSuccess(new JSONArray(response));
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /** Catalogue items changed after lastUpdateTime, with the server's date and base URLs. */
    public static void fetchSections(long lastUpdateTime, JsonCallback callback) {
        // For example lastUpdateTime 0 sends a GET to SectionsApi + "sections?since=0".
        requestObject("sections?since=" + lastUpdateTime, null, callback);
    }

    /** Daily puzzles dated after maxTime. */
    public static void fetchDailyPuzzles(long maxTime, PuzzleListCallback callback) {
        requestArray("daily?after=" + maxTime, null, callback);
    }

    public static void checkPurchase(String userId, String uuid, final PurchaseCallback callback) {
        // Uri.encode escapes the ids, so a user id "a b&c" goes out as "a%20b%26c" and can't split
        // the query.
        request("purchases/check?user=" + Uri.encode(userId) + "&uuid=" + Uri.encode(uuid), null, new Parser() {
            @Override
            public void parse(String response) throws Exception {
                // An answer without a boolean "purchased" field throws here and reaches onError.
                callback.onSuccess(new JSONObject(response).getBoolean("purchased"));
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /** Stores the unsynced purchases; the answer carries the serverTimestamp given to them. */
    public static void uploadPurchases(String userId, String jsonArrayString, JsonCallback callback) {
        // The JSON array text is sent as the POST body.
        requestObject("purchases/upload?user=" + Uri.encode(userId), jsonArrayString, callback);
    }

    /** The user's purchases stamped after latestServerTimestamp. */
    public static void fetchPurchases(String userId, String jsonArrayString, long latestServerTimestamp, PuzzleListCallback callback) {
        // A non-null jsonArrayString makes this a POST with that body; null makes it a GET.
        requestArray("purchases/fetch?user=" + Uri.encode(userId) + "&since=" + latestServerTimestamp, jsonArrayString, callback);
    }

    /** Sends the play history and gets back the history the server holds for the user. */
    public static void syncHistory(String userId, JSONObject data, JsonCallback callback) {
        // The history object is serialised and sent as the POST body.
        requestObject("history/sync?user=" + Uri.encode(userId), data.toString(), callback);
    }
}
