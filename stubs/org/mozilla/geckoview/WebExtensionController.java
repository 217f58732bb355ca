// Stand-in for GeckoView's WebExtensionController: built-in extensions are BuiltInExtension.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public class WebExtensionController {
  private final Map<String, WebExtension> installed = new HashMap<>();

  /** Installs the extension once; asked again, gives the installed one. */
  public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
    // Completes at once here, while GeckoView completes the result only after Gecko installs the
    // extension.
    return GeckoResult.fromValue(installed.computeIfAbsent(id, key -> new BuiltInExtension(uri, key)));
  }

  /** Gecko would tell the extension which tab is active; the stand-in keeps no tab state. */
  public void setTabActive(GeckoSession session, boolean active) {}

  public WebExtension.Download createDownload(int id) {
    return new WebExtension.Download(id);
  }
}
