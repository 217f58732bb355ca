// Stand-in for GeckoView's GeckoWebExecutor: a real HTTP request made with HttpURLConnection.
package org.mozilla.geckoview;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeckoWebExecutor {
  public GeckoWebExecutor(GeckoRuntime runtime) {}

  /** Completes with the response, whatever its status, or with the error that stopped it. */
  public GeckoResult<WebResponse> fetch(WebRequest request, int flags) {
    GeckoResult<WebResponse> result = new GeckoResult<>();
    new Thread(() -> {
      try {
        // Only the request's uri is used and flags are ignored; GeckoView's executor also sends
        // the request's method, headers and body.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.uri).openConnection();
        int status = connection.getResponseCode();
        Map<String, String> headers = new LinkedHashMap<>();
        connection.getHeaderFields().forEach((name, values) -> {
          if (name != null) headers.put(name, String.join(", ", values));
        });
        result.complete(new WebResponse(connection.getURL().toString(), status, headers,
            status >= 400 ? connection.getErrorStream() : connection.getInputStream()));
      } catch (Exception error) {
        result.completeExceptionally(error);
      }
    }, "gecko-web-executor").start();
    return result;
  }
}
