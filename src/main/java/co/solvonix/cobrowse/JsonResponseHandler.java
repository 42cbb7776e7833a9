package co.solvonix.cobrowse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for JSON responses.
 *
 */
public interface JsonResponseHandler {
    /**
     * Callback method invoked with a JSON response.
     *
     * @param response JSON response object
     */
    void handleResponse(JSONObject response) throws JSONException;
}
