/*
 * Sends the given parameters as a JSON body to a fixed sessions URL, through an ApiRequest that
 * JsonHttpRequest enqueues on the shared OkHttpClient. The reply returns asynchronously to
 * handleResponse. On success, handleResponse maps the JSON body with ResourceMapper and passes the
 * map to the subclass through applyResponse. It then posts either this resource or an Error to the
 * caller's ErrorListener through MainThreads. getValue reads single entries back out of the data
 * map.
 */
package co.solvonix.cobrowse;

import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Base for REST-backed resources. A subclass takes the parsed response through applyResponse and is
 * then handed to the caller's callback as the result.
 */
public abstract class RestResource {
    public final OkHttpClient client;
    /**
     * Per-resource extra headers. sendRequest copies them over the license headers, so a key set
     * here replaces the license entry with the same key.
     */
    public final HashMap headers = new HashMap();

    /**
     * Stays null until something assigns it; while it is null, getValue returns null for every
     * key.
     */
    public HashMap data;

    public RestResource(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Called only when the request had no error and a non-null body, with the map that
     * ResourceMapper builds from that body.
     */
    public abstract void applyResponse(HashMap data);

    public final void sendRequest(HashMap parameters, ErrorListener callback) {
        HttpUrl url = HttpUrl.get("https://api-ga.vendor.example/api/cobrowse/sessions");
        JSONObject params = new JSONObject(parameters);
        // LicenseParams is passed to the HashMap copy constructor, so it is itself a Map. Its
        // entries go in first, so the putAll on the next line wins on duplicate keys.
        HashMap headers = new HashMap(new LicenseParams());
        headers.putAll(this.headers);
        ApiRequest request = new ApiRequest(url, params, headers);
        // The lambda casts the untyped result to JSONObject before handleResponse sees it; nothing
        // reaches the callback until the request completes.
        JsonHttpRequest executor = new JsonHttpRequest(client, (err, result) ->
                handleResponse(callback, err, (JSONObject) result));
        executor.enqueue(request);
    }

    /**
     * On error, applyResponse is skipped and the callback gets a null result. With no error and a null
     * body, the resource is still passed back, just unchanged.
     */
    public final void handleResponse(ErrorListener callback, Error err, JSONObject result) {
        // An error skips mapping entirely, and the caller gets that error with a null result.
        if (err != null) {
            MainThreads.dispatchCallback(callback, err, null);
        }
        else {
            // A null body with no error still reports success and hands back the resource
            // unchanged.
            if (result != null) {
                HashMap map = ResourceMapper.map(result);
                applyResponse(map);
            }

            // If dispatching this resource throws ClassCastException, the exception is logged and
            // the caller gets a new Error with a null result instead.
            try {
                MainThreads.dispatchCallback(callback, null, this);
            }
            catch (ClassCastException ex) {
                Logger.warn(RestResource.class.getSimpleName(), "Type casting error: " + ex.getMessage());
                MainThreads.dispatchCallback(callback, new Error("Failed to cast response to resource type"), null);
            }
        }
    }

    /**
     * Returns null when there is no data or no entry for the key. Only String entries are
     * returned; an entry of any other type also yields null.
     */
    public final Object getValue(String key) {
        if (data == null)
            return null;

        Object value = null;
        Object resp = data.get(key);
        if (resp != null) {
            Class clazz = String.class;
            if (clazz.isInstance(resp)) {
                value = resp;
            } else {
                Number number = null;
                if (clazz == double.class) {
                    if (resp instanceof Double) {
                        number = (Double) resp;
                    } else if (resp instanceof Float) {
                        number =((Float)resp).doubleValue();
                    } else if (resp instanceof Integer) {
                        number = ((Integer)resp).doubleValue();
                    } else if (resp instanceof Long) {
                        number = (double) ((Long)resp).intValue();
                    }
                } else if (clazz == float.class) {
                    if (resp instanceof Float) {
                        number = (Float) resp;
                    } else if (resp instanceof Double) {
                        number =((Double)resp).floatValue();
                    } else if (resp instanceof Integer) {
                        number = ((Integer)resp).floatValue();
                    } else if (resp instanceof Long) {
                        number = (float) ((Long)resp).intValue();
                    }
                } else if (clazz == long.class) {
                    if (resp instanceof Long) {
                        number = (Long) resp;
                    } else if (resp instanceof Integer) {
                        number = ((Integer)resp).longValue();
                    }
                } else if (clazz == int.class) {
                    if (resp instanceof Integer) {
                        number = (Integer) resp;
                    } else if (resp instanceof Long) {
                        number = ((Long)resp).intValue();
                    }
                }

                // isInstance is false for null, so a number that was never set leaves value null.
                if (clazz.isInstance(number))
                    value = number;
            }
        }

        return value;
    }
}
