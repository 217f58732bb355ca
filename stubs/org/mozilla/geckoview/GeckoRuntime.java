// Stand-in for GeckoView's GeckoRuntime (GeckoView is served by no registry reached here).
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
  private final WebExtensionController webExtensionController = new WebExtensionController();
  private final StorageController storageController = new StorageController();

  public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
    // Both arguments are ignored and no engine starts; GeckoView's create starts Gecko with them.
    return new GeckoRuntime();
  }

  public WebExtensionController getWebExtensionController() {
    return webExtensionController;
  }

  public StorageController getStorageController() {
    return storageController;
  }
}
