// Stand-in for GeckoView's GeckoSession and its delegates. It renders nothing and fetches no page:
// loadUri asks the navigation delegate and keeps the allowed pages in the session's history.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeckoSession {
  private final GeckoSessionSettings settings;
  private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();
  private final List<String> history = new ArrayList<>();
  private int index = -1;
  private boolean open;
  private NavigationDelegate navigationDelegate;
  private ProgressDelegate progressDelegate;
  private ContentDelegate contentDelegate;
  private PromptDelegate promptDelegate;
  private PermissionDelegate permissionDelegate;

  public GeckoSession() {
    this(new GeckoSessionSettings.Builder().build());
  }

  public GeckoSession(GeckoSessionSettings settings) {
    this.settings = settings;
  }

  public GeckoSessionSettings getSettings() {
    return settings;
  }

  public WebExtension.SessionController getWebExtensionController() {
    return webExtensionController;
  }

  public void open(GeckoRuntime runtime) {
    // This only sets a flag and ignores the runtime; GeckoView's open attaches the session to the
    // runtime's engine.
    open = true;
  }

  public boolean isOpen() {
    return open;
  }

  public void close() {
    open = false;
  }

  public void loadUri(String uri) {
    GeckoResult<AllowOrDeny> decision = navigationDelegate == null ? null
        : navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
    if (decision == null) decision = GeckoResult.fromValue(AllowOrDeny.ALLOW);
    // An allowed load is reported synchronously, through location, history flags and progress 100.
    // GeckoView also reports page start, page stop and the title, none of which come here.
    decision.accept(allowed -> {
      if (allowed != AllowOrDeny.ALLOW) return;
      history.subList(index + 1, history.size()).clear();
      history.add(uri);
      index++;
      report();
    }, null);
  }

  public void reload() {
    // This only repeats the current entry's reports, whereas GeckoView's reload fetches the page
    // again.
    if (index >= 0) report();
  }

  public void goBack() {
    if (index > 0) {
      index--;
      report();
    }
  }

  public void goForward() {
    if (index < history.size() - 1) {
      index++;
      report();
    }
  }

  private void report() {
    if (navigationDelegate != null) {
      // The permissions list here is always empty and the user-gesture flag always false, whatever
      // the page.
      navigationDelegate.onLocationChange(this, history.get(index), Collections.emptyList(), false);
      navigationDelegate.onCanGoBack(this, index > 0);
      navigationDelegate.onCanGoForward(this, index < history.size() - 1);
    }
    if (progressDelegate != null) progressDelegate.onProgressChange(this, 100);
  }

  public NavigationDelegate getNavigationDelegate() {
    return navigationDelegate;
  }

  public void setNavigationDelegate(NavigationDelegate delegate) {
    navigationDelegate = delegate;
  }

  public void setProgressDelegate(ProgressDelegate delegate) {
    progressDelegate = delegate;
  }

  public ContentDelegate getContentDelegate() {
    return contentDelegate;
  }

  public void setContentDelegate(ContentDelegate delegate) {
    contentDelegate = delegate;
  }

  public PromptDelegate getPromptDelegate() {
    return promptDelegate;
  }

  public void setPromptDelegate(PromptDelegate delegate) {
    promptDelegate = delegate;
  }

  public PermissionDelegate getPermissionDelegate() {
    return permissionDelegate;
  }

  public void setPermissionDelegate(PermissionDelegate delegate) {
    permissionDelegate = delegate;
  }

  public interface NavigationDelegate {
    class LoadRequest {
      public final String uri;

      public LoadRequest(String uri) {
        this.uri = uri;
      }
    }

    default void onLocationChange(GeckoSession session, String url,
        List<PermissionDelegate.ContentPermission> perms, boolean hasUserGesture) {}

    default void onCanGoBack(GeckoSession session, boolean canGoBack) {}

    default void onCanGoForward(GeckoSession session, boolean canGoForward) {}

    default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
      return null;
    }

    default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
      return null;
    }
  }

  public interface ProgressDelegate {
    default void onProgressChange(GeckoSession session, int progress) {}
  }

  public interface ContentDelegate {
    default void onTitleChange(GeckoSession session, String title) {}

    default void onExternalResponse(GeckoSession session, WebResponse response) {}

    default void onCrash(GeckoSession session) {}
  }

  public interface PromptDelegate {
    /** What a prompt was answered with: confirmed with a value, or dismissed. */
    class PromptResponse {
      public final boolean confirmed;
      public final Object value;

      /**
       * Both fields are public here, whereas GeckoView's PromptResponse exposes neither.
       */
      PromptResponse(boolean confirmed, Object value) {
        this.confirmed = confirmed;
        this.value = value;
      }
    }

    abstract class BasePrompt {
      public final String title;

      protected BasePrompt(String title) {
        this.title = title;
      }

      public PromptResponse dismiss() {
        return new PromptResponse(false, null);
      }

      protected PromptResponse confirmWith(Object value) {
        return new PromptResponse(true, value);
      }
    }

    class AlertPrompt extends BasePrompt {
      public final String message;

      public AlertPrompt(String title, String message) {
        super(title);
        this.message = message;
      }
    }

    class ButtonPrompt extends BasePrompt {
      public final String message;

      public ButtonPrompt(String title, String message) {
        super(title);
        this.message = message;
      }

      public PromptResponse confirm(int selection) {
        return confirmWith(selection);
      }
    }

    class TextPrompt extends BasePrompt {
      public final String message;
      public final String defaultValue;

      public TextPrompt(String title, String message, String defaultValue) {
        super(title);
        this.message = message;
        this.defaultValue = defaultValue;
      }

      public PromptResponse confirm(String text) {
        return confirmWith(text);
      }
    }

    class AuthPrompt extends BasePrompt {
      public static class AuthOptions {
        public final String uri;
        public final String username;

        public AuthOptions(String uri, String username) {
          this.uri = uri;
          this.username = username;
        }
      }

      public final AuthOptions authOptions;

      public AuthPrompt(String title, AuthOptions authOptions) {
        super(title);
        this.authOptions = authOptions;
      }

      public PromptResponse confirm(String username, String password) {
        return confirmWith(new String[] {username, password});
      }
    }

    class ChoicePrompt extends BasePrompt {
      public static class Type {
        public static final int SINGLE = 2;
        public static final int MULTIPLE = 3;
      }

      public static class Choice {
        public final String id;
        public final String label;
        public final boolean selected;
        public final boolean disabled;
        public final boolean separator;
        public final Choice[] items;

        public Choice(String id, String label, boolean selected, boolean disabled, boolean separator, Choice[] items) {
          this.id = id;
          this.label = label;
          this.selected = selected;
          this.disabled = disabled;
          this.separator = separator;
          this.items = items;
        }
      }

      public final int type;
      public final Choice[] choices;

      public ChoicePrompt(String title, int type, Choice[] choices) {
        super(title);
        this.type = type;
        this.choices = choices;
      }

      public PromptResponse confirm(Choice choice) {
        return confirmWith(new String[] {choice.id});
      }

      public PromptResponse confirm(String[] ids) {
        return confirmWith(ids);
      }
    }

    class FilePrompt extends BasePrompt {
      public static class Type {
        public static final int SINGLE = 1;
        public static final int MULTIPLE = 2;
        public static final int FOLDER = 3;
      }

      public final int type;

      public FilePrompt(String title, int type) {
        super(title);
        this.type = type;
      }

      public PromptResponse confirm(Context context, Uri[] uris) {
        return confirmWith(uris);
      }
    }

    default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
      return null;
    }

    default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) {
      return null;
    }

    default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) {
      return null;
    }

    default GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt) {
      return null;
    }

    default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) {
      return null;
    }

    default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {
      return null;
    }
  }

  public interface PermissionDelegate {
    int PERMISSION_GEOLOCATION = 0;
    int PERMISSION_DESKTOP_NOTIFICATION = 1;
    int PERMISSION_PERSISTENT_STORAGE = 2;
    int PERMISSION_AUTOPLAY_INAUDIBLE = 4;
    int PERMISSION_AUTOPLAY_AUDIBLE = 5;

    interface Callback {
      default void grant() {}

      default void reject() {}
    }

    interface MediaCallback {
      default void grant(MediaSource video, MediaSource audio) {}

      default void reject() {}
    }

    class ContentPermission {
      public static final int VALUE_ALLOW = 1;
      public static final int VALUE_DENY = 2;
      public static final int VALUE_PROMPT = 3;

      public final String uri;
      public final String contextId;
      public final boolean privateMode;
      public final int permission;
      public final int value;

      public ContentPermission(String uri, String contextId, boolean privateMode, int permission, int value) {
        this.uri = uri;
        this.contextId = contextId;
        this.privateMode = privateMode;
        this.permission = permission;
        this.value = value;
      }

      /** Gecko would note that the app showed its prompt; the stand-in has nothing to note. */
      public void notifyShown() {}
    }

    class MediaSource {
      public static final int SOURCE_CAMERA = 0;
      public static final int SOURCE_SCREEN = 1;
      public static final int SOURCE_MICROPHONE = 2;

      public final String id;
      public final int source;

      public MediaSource(String id, int source) {
        this.id = id;
        this.source = source;
      }
    }

    default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
      callback.reject();
    }

    default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
      return null;
    }

    default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
        MediaSource[] audio, MediaCallback callback) {
      callback.reject();
    }
  }
}
