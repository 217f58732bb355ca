// Stand-in for GeckoView's WebRequest (GeckoView is served by no registry reached here).
package org.mozilla.geckoview;

public class WebRequest {
  public final String uri;

  /**
   * Keeps only the URI, unlike GeckoView, which also holds method and headers.
   */
  public WebRequest(String uri) {
    this.uri = uri;
  }
}
