/*
 * Single-method callback that receives an event payload as a Map.
 */
package co.solvonix.cobrowse;

import java.util.Map;

public interface EventHandler {
   void onEvent(Map data);
}
