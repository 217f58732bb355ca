// Stand-in for GeckoView's WebExtension and its delegates, ports and downloads (GeckoView is
// served by no registry reached here). BuiltInExtension plays the extension's own part.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class WebExtension {
  public final String id;
  public final String location;
  private TabDelegate tabDelegate;
  private DownloadDelegate downloadDelegate;

  public WebExtension(String location, String id) {
    this.location = location;
    this.id = id;
  }

  /**
   * This is empty here, so only BuiltInExtension ever connects. GeckoView registers the delegate
   * for the extension's messages to the named native app.
   */
  public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {}

  /**
   * This is empty here; GeckoView registers the delegate for the extension's browser action and
   * popup.
   */
  public void setActionDelegate(ActionDelegate delegate) {}

  public TabDelegate getTabDelegate() {
    return tabDelegate;
  }

  public void setTabDelegate(TabDelegate delegate) {
    tabDelegate = delegate;
  }

  public DownloadDelegate getDownloadDelegate() {
    return downloadDelegate;
  }

  public void setDownloadDelegate(DownloadDelegate delegate) {
    downloadDelegate = delegate;
  }

  public interface MessageDelegate {
    default void onConnect(Port port) {}
  }

  public interface PortDelegate {
    default void onPortMessage(Object message, Port port) {}

    default void onDisconnect(Port port) {}
  }

  public static class MessageSender {
    public static final int ENV_TYPE_EXTENSION = 1;

    public final WebExtension webExtension;
    public final GeckoSession session;
    public final int environmentType;

    public MessageSender(WebExtension webExtension, GeckoSession session, int environmentType) {
      this.webExtension = webExtension;
      this.session = session;
      this.environmentType = environmentType;
    }
  }

  /** One end of a connection; the party at the other end overrides postMessage and disconnect. */
  public static class Port {
    public final MessageSender sender;
    private PortDelegate delegate;

    public Port(MessageSender sender) {
      this.sender = sender;
    }

    /**
     * This is an empty body: a port whose creator does not override it drops every message, where
     * GeckoView's delivers them to the extension.
     */
    public void postMessage(JSONObject message) {}

    public void disconnect() {}

    public PortDelegate getDelegate() {
      return delegate;
    }

    public void setDelegate(PortDelegate delegate) {
      this.delegate = delegate;
    }
  }

  /** The extension's browser action; the extension overrides click. */
  public static class Action {
    public void click() {}
  }

  public interface ActionDelegate {
    default void onBrowserAction(WebExtension extension, GeckoSession session, Action action) {}

    default GeckoResult<GeckoSession> onTogglePopup(WebExtension extension, Action action) {
      return null;
    }
  }

  public static class CreateTabDetails {
    public final Boolean active;

    public CreateTabDetails(Boolean active) {
      this.active = active;
    }
  }

  public static class UpdateTabDetails {
    public final Boolean active;

    public UpdateTabDetails(Boolean active) {
      this.active = active;
    }
  }

  public interface TabDelegate {
    default GeckoResult<GeckoSession> onNewTab(WebExtension source, CreateTabDetails details) {
      return null;
    }
  }

  public interface SessionTabDelegate {
    default GeckoResult<AllowOrDeny> onCloseTab(WebExtension source, GeckoSession session) {
      return null;
    }

    default GeckoResult<AllowOrDeny> onUpdateTab(WebExtension source, GeckoSession session, UpdateTabDetails details) {
      return null;
    }
  }

  public static class SessionController {
    private final Map<String, SessionTabDelegate> tabDelegates = new HashMap<>();

    public SessionTabDelegate getTabDelegate(WebExtension extension) {
      return tabDelegates.get(extension.id);
    }

    public void setTabDelegate(WebExtension extension, SessionTabDelegate delegate) {
      tabDelegates.put(extension.id, delegate);
    }
  }

  public interface DownloadDelegate {
    default GeckoResult<DownloadInitData> onDownload(WebExtension source, DownloadRequest request) {
      return null;
    }
  }

  public static class DownloadRequest {
    public final WebRequest request;
    public final int downloadFlags;
    public final String filename;
    public final boolean saveAs;
    public final boolean allowHttpErrors;

    public DownloadRequest(WebRequest request, int downloadFlags, String filename, boolean saveAs, boolean allowHttpErrors) {
      this.request = request;
      this.downloadFlags = downloadFlags;
      this.filename = filename;
      this.saveAs = saveAs;
      this.allowHttpErrors = allowHttpErrors;
    }
  }

  public static class DownloadInitData {
    public final Download download;
    public final Download.Info initData;

    public DownloadInitData(Download download, Download.Info initData) {
      this.download = download;
      this.initData = initData;
    }
  }

  public static class Download {
    public static final int STATE_IN_PROGRESS = 0;
    public static final int STATE_INTERRUPTED = 1;
    public static final int STATE_COMPLETE = 2;

    public final int id;
    private Info info;

    public Download(int id) {
      this.id = id;
    }

    /** The last info that the app reported. */
    public Info getInfo() {
      return info;
    }

    public void update(Info info) {
      this.info = info;
    }

    public interface Info {
      default String filename() {
        return null;
      }

      default long startTime() {
        return 0;
      }

      default int state() {
        return STATE_IN_PROGRESS;
      }

      default long bytesReceived() {
        return 0;
      }

      default long fileSize() {
        return -1;
      }

      default long totalBytes() {
        return -1;
      }

      default boolean fileExists() {
        return false;
      }

      default String mime() {
        return null;
      }

      default Integer error() {
        return null;
      }
    }
  }
}
