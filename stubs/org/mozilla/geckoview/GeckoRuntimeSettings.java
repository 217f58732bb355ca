// Stand-in for GeckoView's GeckoRuntimeSettings (GeckoView is served by no registry reached here).
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
  private boolean remoteDebuggingEnabled;

  public static class Builder {
    private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

    public Builder remoteDebuggingEnabled(boolean enabled) {
      // This is kept but read nowhere, so no debugging is enabled.
      settings.remoteDebuggingEnabled = enabled;
      return this;
    }

    public GeckoRuntimeSettings build() {
      return settings;
    }
  }
}
