package co.solvonix.cobrowse;

import java.util.Map;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/**
 * One POST for JsonHttpRequest: the address, its JSON body and the headers to send.
 */
public final class ApiRequest {
    public final HttpUrl url;
    public final JSONObject body;
    public final Map<String, String> headers;

    public ApiRequest(HttpUrl url, JSONObject body, Map<String, String> headers) {
        this.url = url;
        this.body = body;
        this.headers = headers;
    }
}
