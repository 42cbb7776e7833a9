/*
 * Callback for socket failures, given the error and the HTTP response, which may be null.
 */
package co.solvonix.cobrowse;

import okhttp3.Response;

public interface FailureCallback {
   void onError(Throwable throwable, Response response);
}
