/*
 * Holds one cobrowse session: it fetches session data over REST, opens a SignalR socket once a
 * token comes back, and reacts to socket events by moving its state among PENDING, AUTHORIZING,
 * ACTIVE and ENDED. fetchSession sends device and config parameters and hands the reply to
 * onSessionLoaded, which saves the session, starts or stops the socket, arms the expiry timer and
 * notifies listeners. Each socket open runs resumeSession, which either re-announces a saved
 * active session or starts a one-second replay-session loop on a single-thread executor. State
 * changes in the event handlers are followed by applyResponse, which tells sessionListeners of the
 * update and, once, of the end. A 2 s fallback, a 90 s timer armed when the agent drops, and the
 * expiry timer are held in fields and cancelled along the end and clear paths.
 */
package co.solvonix.cobrowse;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public final class CobrowseSession extends RestResource {

   /**
    * Process-wide cache filled by getDeviceId; once set, it is returned without reading storage
    * again.
    */
   public static String deviceId;
   public final Application application;
   public final SessionManager sessionManager;
   public final JSONObject deviceInfo;
   public final JSONObject sessionInfo;
   public SignalRClient socket;
   public final HashSet<SessionListener> sessionListeners = new HashSet<>();
   public Constants.SessionState state = Constants.SessionState.PENDING;
   /**
    * The state that listeners were last told of by applyResponse; comparing it with state lets
    * sessionDidEnd fire only on the first change into ENDED.
    */
   public Constants.SessionState notifiedState = Constants.SessionState.PENDING;
   /**
    * Runs the replay-session loop; null while no loop runs, which startExecutor checks so that a
    * second loop is never started.
    */
   public ScheduledExecutorService executor;
   public ConnectivityManager connectivityManager = null;
   /**
    * Set from participant-joined events; onDisconnected compares an incoming connectionId with
    * these two to tell a client drop from an agent drop.
    */
   public String agentConnectionId = "";
   public String clientConnectionId = "";
   /**
    * Armed for 90 s when the agent disconnects during an ACTIVE session; cancelled when an agent
    * joins again or the session ends.
    */
   public Timer participantTimer;
   /**
    * Created up front so that cancel can be called before any session has loaded.
    */
   public Timer expiryTimer = new Timer();
   public NetworkChangeCallback networkCallback = null;
   /**
    * Milliseconds since the epoch of the first acknowledge; 0 means not yet stamped, and
    * endSession puts it back to 0.
    */
   public long connectTime = 0;
   /**
    * Built with no Looper argument, so it posts to the thread that constructs the session.
    */
   public final Handler handler = new Handler();
   /**
    * The 2 s fallback posted by scheduleReconnectCheck, kept so that it can be removed before it
    * fires.
    */
   public Runnable pendingReconnect;
   /**
    * Cleared by SolvonixCobrowse.destroy with the rest of the session's state.
    */
   public String sessionId;
   public String token;
   public long startedAt;

   /**
    * Builds the device and session descriptions once and registers for network changes; neither
    * JSON build can make construction fail.
    */
   public CobrowseSession(Application application, OkHttpClient client) {
      super(client);
      this.application = application;
      this.connectivityManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
      this.sessionManager = new SessionManager(this.application);
      JSONObject deviceInfo = new JSONObject();

      // A failure here leaves deviceInfo with whatever keys were put before it, and the session
      // still constructs.
      try {
         PackageInfo packageInfo = this.application.getPackageManager().getPackageInfo(this.application.getPackageName(), 0);
         String appVersion = packageInfo.versionName;
         String appName = this.application.getApplicationContext().getApplicationInfo().loadLabel(this.application.getPackageManager()).toString();
         JSONObject os = new JSONObject();
         os.put("name", "Android").put("deviceType", 4).put("deviceName", Build.BRAND + " " + Build.MODEL).put("osVersion", Build.VERSION.RELEASE).put("appName", appName).put("appVersion", appVersion);
         deviceInfo.put("os", os).put("language", Locale.getDefault().toLanguageTag()).put("timezone", TimeZoneInfo.describeTimeZone());
      } catch (Exception ex) {
         Logger.error("Session", "Failed to build device info: " + ex.getMessage());
      }

      this.deviceInfo = deviceInfo;
      JSONObject sessionInfo;
      try {
         // If reading the SDK config throws, sessionInfo falls back to an empty object.
         CobrowseConfig config = SolvonixCobrowse.getInstance().config;
         sessionInfo = (new JSONObject()).put("license", config.getLicense()).put("reference", config.getReference()).put("autoInitiate", config.isAutoInitiate()).put("debugLogs", config.isEnableLogs());
      } catch (Exception ex) {
         Logger.error("Session", "Failed to build session info: " + ex.getMessage());
         sessionInfo = new JSONObject();
      }

      this.sessionInfo = sessionInfo;
      this.networkCallback = new NetworkChangeCallback(this);
      // onSessionLoaded checks for the same capability when it tests connectivity.
      NetworkRequest request = (new NetworkRequest.Builder()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
      // Registration is skipped when the connectivity service is unavailable, so no network
      // callbacks arrive in that case.
      if (this.connectivityManager != null) {
         this.connectivityManager.registerNetworkCallback(request, this.networkCallback);
      }

   }

   /**
    * Returns the cached ID, else the one DeviceIdCipher decrypts from storage, else a new UUID
    * that it tries to store. It is synchronized so that concurrent first calls cannot generate two
    * different IDs. A failed store is only logged: the new ID serves this process, but a later
    * process that finds nothing stored generates another one.
    */
   public static synchronized String getDeviceId(Application application) {
      if (deviceId != null) {
            return deviceId;
         } else {
            if (DeviceIdCipher.instance == null) {
               DeviceIdCipher.instance = new DeviceIdCipher();
            }

            deviceId = DeviceIdCipher.instance.decryptDeviceId(application);
            if (deviceId == null) {
               deviceId = SessionManager.generateUuid();
               if (DeviceIdCipher.instance == null) {
                  DeviceIdCipher.instance = new DeviceIdCipher();
               }

               boolean isStored = DeviceIdCipher.instance.storeDeviceId(application, deviceId);
               if (!isStored) {
                  Logger.error("Session", "Failed to persist Cobrowse device ID");
               }
            }

            return deviceId;
         }
   }

   public final synchronized void startSocket() {
      // Creates the socket at most once; a call while one exists does nothing. Each connect
      // request comes from buildSocketRequest, so reconnects made through the request provider
      // carry the current token and headers.
      if (this.socket == null) {
         this.socket = new SignalRClient(this.client, this::buildSocketRequest);
         this.socket.maxReconnectDelayMs = 60000L;
         // SignalRListener.onOpen posts every openHandlers entry to the main handler.
         // resumeSession therefore runs after every connect and reconnect.
         this.socket.openHandlers.add(this::resumeSession);
         this.registerSocketHandlers(this.socket);
         FailureCallback failureHandler = (throwable, response) -> {
            Logger.error("Session", "Notification socket error: " + throwable);
            if (response != null) {
               Logger.error("Session", "Response code: " + response.code());
            }

            // A 4xx response stops and drops the socket; other failures leave it to the reconnect
            // that SignalRListener.onFailure schedules.
            if (response != null && response.code() >= 400 && response.code() < 500) {
               this.stopSocket();
            }

         };
         this.socket.failureHandlers.add(failureHandler);
      }

   }

   /**
    * Called when the session context is destroyed: drops the pending 2 s fallback and the agent
    * timer. The socket and the replay loop are left to endSession.
    */
   public final void disconnect() {
      if (this.pendingReconnect != null) {
         this.handler.removeCallbacks(this.pendingReconnect);
         this.pendingReconnect = null;
      }

      if (this.participantTimer != null) {
         this.participantTimer.cancel();
         this.participantTimer = null;
      }
   }

   public final synchronized void stopSocket() {
      if (this.socket != null) {
         this.socket.disconnect();
         this.socket = null;
      }

   }

   /**
    * One tick of the replay loop, sending replay-session with user, session and device details to
    * the "domain" group. With no socket, or on any build or send error, it shuts the loop down
    * rather than trying again a second later.
    */
   public final void sendReplaySession() {
      if (this.socket == null) {
         this.stopExecutor();
      } else {
         try {
            JSONObject data = (new JSONObject()).put("user", this.sessionManager.getUserId()).put("sessionID", this.sessionManager.getSessionId()).put("deviceInfo", this.deviceInfo).put("device_id", this.sessionManager.getDeviceId()).put("session_identifier", this.sessionManager.getSessionIdentifier()).put("reference", SolvonixCobrowse.getInstance().config.getReference());
            JSONObject message = (new JSONObject()).put("event", "replay-session").put("data", data);
            this.socket.sendGroupMessage(message.toString(), "domain");
         } catch (Exception ex) {
            this.stopExecutor();
            Logger.error("Session", "Failed to join group: " + ex.getMessage());
         }

      }
   }

   public final void stopExecutor() {
      if (this.executor != null) {
         // shutdownNow also cancels the pending tick; clearing the field lets startExecutor make a
         // fresh executor, since a shut-down one cannot be reused.
         this.executor.shutdownNow();
         this.executor = null;
      }

   }

   public final void startExecutor() {
      // Starts a loop only when none runs and auto-initiate is on; the first send is immediate,
      // and each later one follows 1 s after the previous send finishes.
      if (this.executor == null && SolvonixCobrowse.getInstance().config.isAutoInitiate()) {
         this.executor = Executors.newSingleThreadScheduledExecutor();
         this.executor.scheduleWithFixedDelay(this::sendReplaySession, 0L, 1L, TimeUnit.SECONDS);
      }

   }

   public final void resetStateToPending() {
      // Only a real change notifies listeners, so repeated cancels or rejections fire no duplicate
      // updates.
      if (this.state != Constants.SessionState.PENDING) {
         state = Constants.SessionState.PENDING;
         applyResponse(data);
      }

   }

   public final void sendSessionAcknowledge() {
      // Sent to the "domain" group; addConnectTime adds connectTime, stamping it only on the first
      // acknowledge after a reset.
      this.sendEvent("session-acknowledge", "domain", this::addConnectTime, null);
   }

   public final void sendDeviceInfo() {
      // Sent to the group named by the session ID, carrying both JSON descriptions built in the
      // constructor.
      this.sendEvent("device-info", this.sessionManager.getSessionId(), (data) -> {
         data.put("deviceInfo", this.deviceInfo);
         data.put("sessionInfo", this.sessionInfo);
      }, null);
   }

   public final void sendCheckAvailability() {
      // Announces the saved active session, restarts the replay loop and arms the 2 s fallback:
      // unless session-reconnect arrives first and removes it, the session is then ended without a
      // stop message.
      this.sendEvent("check-availability", this.sessionManager.getSessionId(), (data) -> data.put("deviceInfo", this.deviceInfo).put("active_session", this.sessionManager.getActiveSessionJson()), null);
      this.startExecutor();
      this.scheduleReconnectCheck();
   }

   public final void clearSession() {
      // Drops loaded data and the socket and returns to PENDING without notifying listeners, then
      // fetches a fresh session.
      this.data = null;
      this.stopSocket();
      this.state = Constants.SessionState.PENDING;
      this.stopExecutor();
      String code = (String)this.getValue("code");
      // The configured reference is blanked only when it equals "Visitor " followed by the session
      // code, so any other reference is kept.
      if (("Visitor " + code).equals(SolvonixCobrowse.getInstance().config.getReference())) {
         CobrowseConfig config = SolvonixCobrowse.getInstance().config;
         config.reference = CobrowseConfig.sanitize("");
      }

      this.sessionManager.clearSessionWithSessionIdentifier();
      this.fetchSession(null);
      // Stops expiry checks; a later onSessionLoaded that receives expireAt creates a new timer.
      this.expiryTimer.cancel();
   }

   public final void registerSocketHandlers(SignalRClient socket) {
      // Maps server event names to handlers; SignalRListener.onMessage dispatches only events
      // whose session ID matches the loaded session.
      socket.addListener("reference-updated", this::onReferenceUpdated);
      socket.addListener("session-selected", this::onSessionSelected);
      socket.addListener("session-request-cancelled", this::onSessionRequestCancelled);
      socket.addListener("session-stop", this::onSessionStop);
      socket.addListener("check-availability-guest", this::onCheckAvailabilityGuest);
      socket.addListener("session-reconnect", this::onSessionReconnect);
      socket.addListener("participant-joined", this::onParticipantJoined);
      socket.addListener("disconnected", this::onDisconnected);
   }

   public final void onReferenceUpdated(Map data) {
      // The config gets the sanitized reference, while the session manager stores the raw value.
      String ref = (String)data.get("reference");
      CobrowseConfig config = SolvonixCobrowse.getInstance().config;
      config.reference = CobrowseConfig.sanitize(ref);
      this.sessionManager.updateReference(ref);
   }

   public final void onSessionSelected(Map data) {
      // A missing agentID becomes the text "null", because String.valueOf is given a null object.
      String agentId = String.valueOf(data.get("agentID"));
      // While authorizing it replies session-inprogress, and while ACTIVE
      // session-request-inprogress; otherwise it binds the session, enters AUTHORIZING and saves
      // the event data as the active session. Example: state PENDING with agentID 7 moves to
      // AUTHORIZING and notifies listeners.
      if (this.state == Constants.SessionState.AUTHORIZING) {
         this.sendSessionInProgress(agentId, true);
      } else if (this.isActive()) {
         this.sendSessionInProgress(agentId, false);
      } else {
         SolvonixCobrowse.getInstance().bindSession(SolvonixCobrowse.getInstance().session);
         if (this.state != Constants.SessionState.AUTHORIZING) {
            state = Constants.SessionState.AUTHORIZING;
            applyResponse(this.data);
         }

         JSONObject json = new JSONObject(data);
         this.sessionManager.saveActiveSession(json);
      }
   }

   public final void onSessionRequestCancelled(Map data) {
      this.resetStateToPending();
   }

   public final void onSessionStop(Map data) {
      this.endSessionAsync(false);
   }

   public final void onCheckAvailabilityGuest(Map data) {
      // A guest availability check is handled like a resumed session: it is saved, acknowledged
      // and given device info, and the replay loop stops.
      JSONObject json = new JSONObject(data);
      this.sessionManager.saveActiveSession(json);
      this.sendSessionAcknowledge();
      this.sendDeviceInfo();
      this.stopExecutor();
   }

   public final void onSessionReconnect(Map data) {
      // Removing the fallback armed by sendCheckAvailability keeps the session from being ended 2
      // s after the check.
      if (this.pendingReconnect != null) {
         this.handler.removeCallbacks(this.pendingReconnect);
         this.pendingReconnect = null;
      }

      SolvonixCobrowse.getInstance().bindSession(SolvonixCobrowse.getInstance().session);
      this.sendSessionAcknowledge();
      this.sendDeviceInfo();
      this.stopExecutor();
      // Only a session that is not yet ACTIVE becomes ACTIVE and notifies listeners.
      if (!this.isActive()) {
         state = Constants.SessionState.ACTIVE;
         applyResponse(this.data);
         this.sendSessionAcknowledge();
         this.sendDeviceInfo();
         this.stopExecutor();
      }
   }

   public final void onParticipantJoined(Map data) {
      // parseBoolean accepts only "true" in any letter case, so a missing or other value records a
      // client connection.
      boolean isAgent = Boolean.parseBoolean(String.valueOf(data.get("isAgent")));
      String connectionId = String.valueOf(data.get("connectionId"));
      if (isAgent) {
         this.agentConnectionId = connectionId;
         // An agent joining cancels the 90 s timer armed when the agent last dropped.
         if (this.participantTimer != null) {
            this.participantTimer.cancel();
            this.participantTimer.purge();
            this.participantTimer = null;
         }
      } else {
         this.clientConnectionId = connectionId;
      }

   }

   public final void onDisconnected(Map data) {
      String connectionId = String.valueOf(data.get("connectionId"));
      // If the client's own connection leaves, the session ends and the server is sent
      // session-stop. If the agent leaves during an ACTIVE session, the agent ID is cleared and a
      // 90 s SessionRefreshTask replaces any earlier timer. Any other ID, or an empty stored ID,
      // is ignored.
      if (!android.text.TextUtils.isEmpty(this.clientConnectionId) && this.clientConnectionId.equals(connectionId)) {
         this.endSessionAsync(true);
         if (this.participantTimer != null) {
            this.participantTimer.cancel();
            this.participantTimer.purge();
            this.participantTimer = null;
         }
      } else if (this.isActive() && !android.text.TextUtils.isEmpty(this.agentConnectionId) && this.agentConnectionId.equals(connectionId)) {

         this.agentConnectionId = null;
         if (this.participantTimer != null) {
            this.participantTimer.cancel();
            this.participantTimer.purge();
            this.participantTimer = null;
         }

         this.participantTimer = new Timer();
         this.participantTimer.schedule(new SessionRefreshTask(this), 90000L);
      }

   }

   public final void sendEvent(String event, String group, JsonResponseHandler handler, Runnable onSuccess) {
      // Shared send path: it builds user and sessionID, lets handler add fields, wraps them as
      // event and data, and sends them to the group. Nothing is sent without a socket or a session
      // ID, and failures are logged rather than thrown.
      if (this.socket == null) {
         Logger.error("Session", "Cannot send event " + event + ": notification socket is null");
      } else {
         try {
            long userId = this.sessionManager.getUserId();
            String sessionId = this.sessionManager.getSessionId();
            if (sessionId == null) {
               Logger.error("Session", "Cannot send event " + event + ": userId or sessionId is null");
            } else {
               // onSuccess runs before the message is built, so its effect stays even if building
               // or sending then fails.
               if (onSuccess != null) {
                  onSuccess.run();
               }

               JSONObject data = (new JSONObject()).put("user", userId).put("sessionID", sessionId);
               handler.handleResponse(data);
               JSONObject message = (new JSONObject()).put("event", event).put("data", data);
               this.socket.sendGroupMessage(message.toString(), group);
            }
         } catch (Exception ex) {
            Logger.error("Session", "Failed to send event " + event + ": " + ex.getMessage());
         }

      }
   }

   public final void sendSessionInProgress(String agentId, boolean didSetAsAgent) {
      String eventName;
      if (didSetAsAgent) {
         eventName = "session-inprogress";
      } else {
         eventName = "session-request-inprogress";
      }

      sendEvent(eventName, this.sessionManager.getSessionId(), (d) -> d.put("agentID", agentId), null);
   }

   public final void sendRejected() {
      // resetStateToPending is passed as onSuccess, so the state returns to PENDING before the
      // message goes out, but only when a socket and session ID exist.
      sendEvent("session-rejected", this.sessionManager.getSessionId(), (data) -> {
      }, this::resetStateToPending);
   }

   public final void sendSessionStop() {
      sendEvent("session-stop", this.sessionManager.getSessionId(), (data) -> {
      }, null);
   }

   public final void sendRequestTimeout() {
      // As in sendRejected, the state resets before the timeout message is sent.
      sendEvent("session-request-timeout", this.sessionManager.getSessionId(), (data) -> {
      }, this::resetStateToPending);
   }

   public final void endSession(boolean sendEmit) {
      // Ends the session: it may tell the server, moves to ENDED (notifying listeners, which fires
      // sessionDidEnd once), resets connectTime, calls SolvonixCobrowse.destroy and restarts the
      // replay loop.
      if (sendEmit) {
         this.sendSessionStop();
      }

      if (this.state != Constants.SessionState.ENDED) {
         state = Constants.SessionState.ENDED;
         applyResponse(data);
         this.connectTime = 0L;
      }

      SolvonixCobrowse.getInstance().destroy();
      // Notifies listeners again after destroy; sessionDidEnd fires here only if they had not
      // already been told of ENDED.
      this.applyResponse(this.data);
      this.startExecutor();
      if (this.participantTimer != null) {
         this.participantTimer.cancel();
         this.participantTimer.purge();
         this.participantTimer = null;
      }

      // Without auto-initiate, startExecutor above did nothing; this block also drops data,
      // socket, saved session and expiry timer and returns to PENDING without notifying.
      if (!SolvonixCobrowse.getInstance().config.isAutoInitiate()) {
         this.data = null;
         this.stopSocket();
         this.state = Constants.SessionState.PENDING;
         this.stopExecutor();
         this.sessionManager.clearSessionWithSessionIdentifier();
         this.expiryTimer.cancel();
      }

   }

   public final void endSessionAsync(final boolean sendEmit) {
      MainThreads.runOnMainThreadBlocking(() -> endSession(sendEmit));
   }

   /**
    * A JSONException from put propagates to sendEvent, which catches and logs it.
    */
   public final void addConnectTime(JSONObject data) throws JSONException {
      if (this.connectTime == 0L) {
         this.connectTime = System.currentTimeMillis();
      }

      data.put("connectTime", this.connectTime);
   }

   public final void onSessionLoaded(ErrorListener callback, Error error, CobrowseSession session) {
      // On success it stops the loop, resets to PENDING, saves code, device ID, session ID and
      // reference, starts the socket if a token came back (else stops it), and schedules
      // SessionExpiryTask at once and every 60 s. Error code 1138 clears the session and fetches
      // again. The caller's callback and all listeners run in every case.
      if (error == null) {
         this.stopExecutor();
         this.resetStateToPending();
         String code = (String)this.getValue("code");
         String deviceId = getDeviceId(this.application);
         String sessionId = (String)this.getValue("sessionId");
         this.sessionManager.saveSession(code, deviceId, sessionId, SolvonixCobrowse.getInstance().config.getReference());
         // Locks on the session like startSocket and stopSocket, so the token check and the socket
         // change cannot interleave with them.
         synchronized(this) {
            String token = (String)this.getValue("token");
            if (token != null) {
               this.startSocket();
            } else {
               this.stopSocket();
            }
         }

         String expireAt = (String)this.getValue("expireAt");
         if (expireAt != null) {
            // The old timer is cancelled and replaced because a cancelled java.util.Timer cannot
            // schedule again.
            this.expiryTimer.cancel();
            this.expiryTimer = new Timer();
            this.expiryTimer.schedule(new SessionExpiryTask(this, expireAt), 0L, 60000L);
         }
      }

      if (error instanceof CodedError && ((CodedError)error).code == 1138) {
         this.clearSession();
      }

      boolean isConnected = false;
      if (this.connectivityManager != null) {
         // API 23 and later check the active network for the INTERNET capability; older versions
         // fall back to NetworkInfo.isConnected.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = this.connectivityManager.getActiveNetwork();
            if (network != null) {
               NetworkCapabilities capabilities = this.connectivityManager.getNetworkCapabilities(network);
               if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                  isConnected = true;
               }
            }
         } else {
            NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
            isConnected = activeNetwork != null && activeNetwork.isConnected();
         }
      }

      if (!isConnected) {
         SolvonixCobrowse.getInstance().destroy();
         Logger.error("Session", "Cannot proceed: no internet connection available");
         // A failed load is not fetched again at once; NetworkChangeCallback fetches when a network
         // comes back.
         if (error == null) {
            this.fetchSession(null);
         }
      }

      MainThreads.dispatchCallback(callback, error, session);

      // Listeners are copied so that one adding or removing listeners during its callback does not
      // break the iteration.
      ArrayList<SessionListener> listeners = new ArrayList<>(this.sessionListeners);
      Iterator<SessionListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         SessionListener listener = iterator.next();
         listener.sessionDidUpdate(this);
      }

   }

   public final void resumeSession() {
      // With a saved active session it re-announces it (check-availability also arms the 2 s
      // fallback), acknowledges and stops the loop; without one it starts the replay loop.
      if (this.sessionManager.hasActiveSession()) {
         this.sendCheckAvailability();
         this.sendSessionAcknowledge();
         this.sendDeviceInfo();
         this.stopExecutor();
      } else {
         this.startExecutor();
      }

   }

   /**
    * The licence header is added first. This resource's headers replace any header with the same
    * name.
    */
   public final Request buildSocketRequest() {
      Request.Builder requestBuilder = new Request.Builder();
      HashMap headers = new HashMap<>(new LicenseParams());
      headers.putAll(this.headers);
      Iterator iterator = headers.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         requestBuilder.header((String)entry.getKey(), (String)entry.getValue());
      }

      // The token goes in as the access_token query parameter; a missing token yields the text
      // "null".
      String token = (String)this.getValue("token");
      return requestBuilder.url("wss://cobrowse-socket.example/socket?access_token=" + token).build();
   }

   public final void fetchSession(ErrorListener callback) {
      // A saved active session is restored first, so its reference is the one sent with the
      // request.
      if (this.sessionManager.hasActiveSession()) {
         this.sessionManager.loadSession();
         CobrowseConfig config = SolvonixCobrowse.getInstance().config;
         String reference = this.sessionManager.getReference();
         config.reference = CobrowseConfig.sanitize(reference);
      }

      HashMap<String, Object> params = new HashMap<>();
      params.put("deviceId", getDeviceId(this.application));
      params.put("reference", SolvonixCobrowse.getInstance().config.getReference());
      params.put("appName", this.application.getApplicationContext().getApplicationInfo().loadLabel(this.application.getPackageManager()).toString());
      params.put("appID", this.application.getPackageName());
      params.put("platform", "Android");
      params.put("deviceName", Build.BRAND + " " + Build.MODEL);
      params.put("sdkVersion", SolvonixCobrowse.getVersion());
      params.put("sessionType", 1);
      String sessionId = this.sessionManager.getSessionIdentifier();
      // sessionId is sent only when a session identifier is stored.
      if (!android.text.TextUtils.isEmpty(sessionId)) {
         params.put("sessionId", sessionId);
      }

      this.sendRequest(params, (err, session) -> onSessionLoaded(callback, err, (CobrowseSession)session));
   }

   public final boolean isActive() {
      return this.state == Constants.SessionState.ACTIVE;
   }

   public final void scheduleReconnectCheck() {
      // Replaces any pending fallback so that only one is queued; after 2 s it ends the session
      // without a stop message unless onSessionReconnect or disconnect removes it first.
      if (this.pendingReconnect != null) {
         this.handler.removeCallbacks(this.pendingReconnect);
         this.pendingReconnect = null;
      }

      this.pendingReconnect = () -> endSessionAsync(false);
      this.handler.postDelayed(this.pendingReconnect, 2000L);
   }

   /**
    * Callers change the state first, so the ENDED check before the listener loop reads the state
    * the listeners were last told of. sessionDidEnd runs once, when the state has newly become ENDED.
    */
   @Override
   public final void applyResponse(HashMap data) {
      boolean isEnded = notifiedState == Constants.SessionState.ENDED;
      this.data = data;
      ArrayList<SessionListener> listeners = new ArrayList<>(this.sessionListeners);
      Iterator<SessionListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         SessionListener listener = iterator.next();
         listener.sessionDidUpdate(this);
      }

      boolean hasEnded = state == Constants.SessionState.ENDED;
      notifiedState = state;
      if (hasEnded && !isEnded) {
         listeners = new ArrayList<>(this.sessionListeners);
         iterator = listeners.iterator();

         while(iterator.hasNext()) {
            SessionListener listener = iterator.next();
            listener.sessionDidEnd(this);
         }
      }

   }
}
