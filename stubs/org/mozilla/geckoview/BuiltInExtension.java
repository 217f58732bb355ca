// Stand-in for the app's built-in macro extension, which Gecko would load from the app's assets
// and run. The macro engine itself is not rebuilt: this plays its background page's part. Once
// the app sets its message delegate for the native app "garravik_android", it connects a port,
// keeps running / recording / paused state, a loop count and a log from the commands it
// receives, and answers each with a status message, or with ok:false and an error for one it
// cannot carry out. It reports its browser action, and a click asks for the popup (the macro
// panel). It answers at once, on the caller's thread. It holds no licence logic and never
// reports licenseRequired.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuiltInExtension extends WebExtension {
  static final String NATIVE_APP = "garravik_android";

  private final String base = "moz-extension://" + UUID.randomUUID() + "/";
  private final List<String> log = new ArrayList<>();
  private boolean running, recording, paused, suspended;
  private int loop, macros;
  private ActionDelegate actionDelegate;
  /** The background page's port, while it is connected. */
  public Port port;

  BuiltInExtension(String location, String id) {
    super(location, id);
  }

  @Override
  public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
    if (delegate == null || !NATIVE_APP.equals(nativeApp)) return;
    // The port connects at once, inside setMessageDelegate, and each call replaces the last port
    // without telling its delegate. In GeckoView, onConnect comes only when the extension's script
    // connects to the native app.
    port = new Port(new MessageSender(this, null, MessageSender.ENV_TYPE_EXTENSION)) {
      @Override
      public void postMessage(JSONObject message) {
        answer(this, message);
      }

      @Override
      public void disconnect() {
        if (port == this) port = null;
      }
    };
    delegate.onConnect(port);
  }

  @Override
  public void setActionDelegate(ActionDelegate delegate) {
    actionDelegate = delegate;
    if (delegate == null) return;
    delegate.onBrowserAction(this, null, new Action() {
      @Override
      public void click() {
        GeckoResult<GeckoSession> popup = actionDelegate.onTogglePopup(BuiltInExtension.this, this);
        if (popup != null) popup.accept(session -> session.loadUri(base + "popup.html"), null);
      }
    });
  }

  private void answer(Port from, JSONObject message) {
    if (from != port || from.getDelegate() == null) return;
    String command = message.optString("command");
    String error = null;
    switch (command) {
      case "record":
      case "play":
        if (suspended) error = "Automation is suspended";
        else if (running || recording) error = "A macro is already running";
        else {
          recording = command.equals("record");
          running = !recording;
          paused = false;
          loop = running ? 1 : 0;
          log.add(recording ? "Recording" : "Playing");
        }
        break;
      case "pause":
        if (!running && !recording) error = "Nothing to pause";
        else {
          paused = !paused;
          log.add(paused ? "Paused" : "Continued");
        }
        break;
      case "stop":
      case "suspend":
        if (running || recording) log.add("Stopped");
        running = recording = paused = false;
        if (command.equals("suspend")) suspended = true;
        break;
      case "resume":
        suspended = false;
        break;
      case "importMacros":
        JSONArray files = message.optJSONArray("files");
        if (files == null || files.length() == 0) error = "No macros to import";
        else {
          macros += files.length();
          log.add("Imported " + files.length() + " macros (" + macros + " in all)");
        }
        break;
      case "downloadState":
        log.add("Download " + message.optString("state") + ": " + message.optString("url"));
        break;
      default:
        error = "Unknown command: " + command;
    }
    try {
      JSONObject reply = new JSONObject().put("id", message.opt("id"));
      if (error != null) reply.put("ok", false).put("error", error);
      else {
        reply.put("type", "status").put("ok", true).put("running", running).put("recording", recording)
            .put("paused", running && paused).put("recordingPaused", recording && paused)
            .put("loop", loop).put("log", new JSONArray(log));
      }
      from.getDelegate().onPortMessage(reply, from);
    } catch (JSONException exception) {
      throw new IllegalStateException(exception);
    }
  }
}
