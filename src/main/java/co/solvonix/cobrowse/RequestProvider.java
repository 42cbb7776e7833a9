/*
 * Supplies the request for each socket connect, so each attempt can carry current values.
 */
package co.solvonix.cobrowse;

import okhttp3.Request;

public interface RequestProvider {
   Request createRequest();
}
