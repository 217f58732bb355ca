// Stand-in for GeckoView's GeckoView: a plain FrameLayout that holds a session and renders nothing.
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
  private GeckoSession session;

  public GeckoView(Context context) {
    super(context);
  }

  public void setSession(GeckoSession session) {
    // The session is only kept; GeckoView would display its content.
    this.session = session;
  }

  public GeckoSession releaseSession() {
    GeckoSession released = session;
    session = null;
    return released;
  }
}
