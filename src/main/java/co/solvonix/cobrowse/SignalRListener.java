/*
 * Handles the OkHttp WebSocket events for a SignalR client. On open it sends the JSON protocol
 * handshake and posts every open handler to the main handler. Messages are split into records, and
 * SendMessage invocations are unwrapped and dispatched only when their session ID matches the
 * loaded session. Close and failure mark the client disconnected and schedule a reconnect;
 * failures also run every failure handler on the main handler.
 */
package co.solvonix.cobrowse;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SignalRListener extends WebSocketListener {

   public final SignalRClient socket;

   public SignalRListener(SignalRClient socket) {
      this.socket = socket;
   }

   public final void onOpen(WebSocket webSocket, Response response) {
      this.socket.connected = true;
      this.socket.reconnectAttempts = 0;

      try {
         JSONObject handshake = new JSONObject();
         handshake.put("protocol", "json");
         handshake.put("version", 1);
         // The opened socket itself: the client may not have stored it yet when onOpen runs.
         if (webSocket != null && this.socket.connected) {
            webSocket.send(handshake + this.socket.recordSeparator);
            Logger.debug("SignalRSocket", "Handshake sent");
         } else {
            Logger.warn("SignalRSocket", "Cannot send handshake, not connected");
         }
      } catch (Exception ex) {
         Logger.error("SignalRSocket", "Failed to send handshake: " + ex.getMessage());
      }

      // Handlers are copied and then posted rather than run, so they execute on mainHandler's
      // thread instead of OkHttp's socket thread.
      Iterator<Runnable> iterator = new HashSet<>(this.socket.openHandlers).iterator();

      while(iterator.hasNext()) {
         Runnable runnable = iterator.next();
         this.socket.mainHandler.post(runnable);
      }

   }

   public final void onMessage(WebSocket webSocket, String text) {
      // One frame can carry several records; each is parsed on its own, so a bad record is logged
      // and skipped without losing the others.
      String[] records = text.split(this.socket.recordSeparator);
      int count = records.length;

      for(int index = 0; index < count; ++index) {
         String raw = records[index];

         try {
            JSONObject message = new JSONObject(raw);
            // Type 1 is a SignalR invocation; other messages, such as the handshake reply and
            // pings, are ignored.
            if (message.optInt("type") == 1) {
               String target = message.optString("target");
               JSONArray args = message.optJSONArray("arguments");

               // The second argument holds the payload as a JSON string, so at least two arguments
               // are needed; the first is not read.
               if (target.equalsIgnoreCase("SendMessage") && args != null && args.length() > 1) {
                  JSONObject dataPayload = new JSONObject(args.getString(1));
                  String eventType = dataPayload.optString("eventType");
                  String event = dataPayload.optString("event");
                   JSONObject data = dataPayload.optJSONObject("data");

                  if (!TextUtils.isEmpty(event)) {
                     // Structured event with a nested data object
                     if (data != null && SolvonixCobrowse.getInstance().session != null) {
                         // Nested events are matched against the session's code, not its
                         // sessionId: data.sessionID "AB12" is dispatched only when
                         // getValue("code") is "AB12".
                         String sessionID = data.optString("sessionID", "");
                         String activeID = (String) SolvonixCobrowse.getInstance().session.getValue("code");

                         if (activeID != null && activeID.equals(sessionID)) {
                             Logger.error("SignalRSocket", "event: " +event+", "+ "data: " +data);
                             this.socket.dispatchMessage(event, data);
                         }
                     }
                  } else if (!TextUtils.isEmpty(eventType)) {
                      // Flat payload: event fields sit at the top level
                      Logger.error("SignalRSocket", "eventType: " + eventType);

                      Logger.error("SignalRSocket", "dataPayload: " + dataPayload);


                      // Flat events carry a sessionId key and are matched against the session's
                      // sessionId; with no session or an empty ID nothing is dispatched.
                      String sessionID = dataPayload.optString("sessionId", "");
                      String activeID = SolvonixCobrowse.getInstance().session != null
                              ? (String) SolvonixCobrowse.getInstance().session.getValue("sessionId")
                              : "";

                      if (!TextUtils.isEmpty(activeID) && activeID.equals(sessionID)) {
                          Logger.error("SignalRSocket",  "Flat event matched session: " + sessionID );

                          this.socket.dispatchMessage(eventType, dataPayload);
                      }
                  }
               }

            }
         } catch (Exception ex) {
            Logger.warn("SignalRSocket", "Invalid SignalR message: " + ex.getMessage());
         }
      }

   }

   /**
    * Answers the server's close, so that onClosed follows.
    */
   public final void onClosing(WebSocket webSocket, int code, String reason) {
      webSocket.close(code, reason);
   }

   public final void onClosed(WebSocket webSocket, int code, String reason) {
      this.socket.connected = false;
      // A clean close schedules a reconnect as well; ReconnectTask reconnects only while the
      // client still holds a socket.
      SignalRClient.scheduleReconnect(this.socket);
   }

   public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
      this.socket.connected = false;
      SignalRClient.scheduleReconnect(this.socket);
      // Failure handlers are copied and posted to the main handler after the reconnect has been
      // scheduled.
      this.socket.mainHandler.post(() -> {
         Iterator<FailureCallback> iterator = new HashSet<>(this.socket.failureHandlers).iterator();

         while(iterator.hasNext()) {
            FailureCallback failureCallback = iterator.next();
            failureCallback.onError(t, response);
         }

      });
   }
}
