/*
 * Timer task that reopens a SignalR client's socket with a fresh request from its provider. Under
 * the client's lock it clears the pending timer and reconnects only while a socket is still
 * stored, so a client closed in the meantime stays closed. Holding the lock keeps a concurrent
 * close from interleaving with the swap.
 */
package co.solvonix.cobrowse;

import java.util.TimerTask;

import okhttp3.WebSocket;

public final class ReconnectTask extends TimerTask {

   public final SignalRClient socket;

   public ReconnectTask(SignalRClient socket) {
      this.socket = socket;
   }

   public final void run() {
      WebSocket reconnectSocket = null;
      synchronized (this.socket.lock) {
         this.socket.reconnectTimer = null;
         if (this.socket.socket != null) {
            reconnectSocket = this.socket.client.newWebSocket(this.socket.requestProvider.createRequest(), this.socket.socketListener);
            this.socket.socket = reconnectSocket;
         } else {
            Logger.warn("SignalRSocket", "Reconnection aborted: socket was closed");
         }
      }
   }
}
