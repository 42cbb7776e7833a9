/*
 * Sends a POST with an optional JSON body through OkHttp and blocks until the response arrives. It
 * turns the status and body into an (error, JSON) pair and hands that pair to the listener through
 * MainThreads.dispatchCallback. The enqueue method runs execute on the shared single-thread
 * executor.
 */
package co.solvonix.cobrowse;

import android.util.Pair;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.json.JSONObject;

public final class JsonHttpRequest {
  public final OkHttpClient client;
  public final ErrorListener listener;

  public JsonHttpRequest(OkHttpClient client, ErrorListener listener) {
    this.client = client;
    this.listener = listener;
  }

  public final void enqueue(ApiRequest apiRequest) {
    RequestExecutor.executor.execute(() -> execute(apiRequest));
  }

  public final void execute(ApiRequest apiRequest) {
    Pair<Error, JSONObject> result = null;

    try {
      Request.Builder requestBuilder = new Request.Builder().url(apiRequest.url);

      for (Map.Entry<String, String> entry : apiRequest.headers.entrySet()) {
        requestBuilder.header(entry.getKey(), entry.getValue());
      }

      final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
      RequestBody body = null;
      // POST permits a body. A null apiRequest body becomes an empty byte array, because OkHttp
      // rejects a null body for POST.
      if (HttpMethod.permitsRequestBody("POST")) {
        body = apiRequest.body != null
            ? RequestBody.create(JSON, apiRequest.body.toString())
            : RequestBody.create(null, new byte[0]);
      }
      requestBuilder.method("POST", body);
      try (Response response = this.client.newCall(requestBuilder.build()).execute()) {
        int code = response.code();
        // The body is read into a string once, here, before the status is examined.
        String json = response.body() != null ? response.body().string() : "";
        // no content
        if (code == 204 || response.body() == null) {
          result = new Pair<Error, JSONObject>(null, null);
        } else {
          // A body that is not JSON throws here, and the catch below turns that into an Error.
          JSONObject jsonObj = new JSONObject(json);

          if (code < 400) {
            // success
            result = new Pair<Error, JSONObject>(null, jsonObj);
          } else {
            JSONObject errorObj = jsonObj.optJSONObject("error");
            // When there is no error object, the code is -1, which falls through to the generic
            // branch.
            int codeInt = errorObj != null ? errorObj.optInt("code", -1) : -1;
            if (codeInt == 1138) {
              // special handling for invalid session
              result = new Pair<Error, JSONObject>(
                  new CodedError(codeInt, "Cobrowse session is invalid or expired."), jsonObj);
            } else {
              String message =
                  errorObj != null
                      ? errorObj.optString("message", "Unknown error")
                      : jsonObj.optString("message", "Unknown error");
              // The HTTP status is used here, not the code inside the error object.
              result = new Pair<Error, JSONObject>(new CodedError(code, message), jsonObj);
            }
          }
        }
      }
    } catch (Exception ex) {
      // Network, parsing and other failures all yield an Error carrying the exception message,
      // with no JSON.
      result = new Pair<Error, JSONObject>(new Error(ex.getMessage()), null);
    }
    // Every path has already assigned result. It is delivered only when a listener is set.
    if (listener != null) {
      Logger.log("JsonHttpRequest", "result: " + result.first + " " + result.second);
      MainThreads.dispatchCallback(listener, result.first, result.second);
    }
  }
}
