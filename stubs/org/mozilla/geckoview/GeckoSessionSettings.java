// Stand-in for GeckoView's GeckoSessionSettings (GeckoView is served by no registry reached here).
package org.mozilla.geckoview;

public class GeckoSessionSettings {
  public static final int USER_AGENT_MODE_MOBILE = 0;
  public static final int USER_AGENT_MODE_DESKTOP = 1;

  private final String contextId;
  private int userAgentMode = USER_AGENT_MODE_MOBILE;

  private GeckoSessionSettings(String contextId) {
    this.contextId = contextId;
  }

  public static class Builder {
    private String contextId;

    public Builder contextId(String contextId) {
      this.contextId = contextId;
      return this;
    }

    public GeckoSessionSettings build() {
      return new GeckoSessionSettings(contextId);
    }
  }

  public String getContextId() {
    return contextId;
  }

  public int getUserAgentMode() {
    return userAgentMode;
  }

  public void setUserAgentMode(int mode) {
    // The mode is only stored, so it changes no user agent, unlike in GeckoView.
    userAgentMode = mode;
  }
}
