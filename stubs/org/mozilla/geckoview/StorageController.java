// Stand-in for GeckoView's StorageController: it holds no site data; permissions are kept.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;

public class StorageController {
  private final Map<String, ContentPermission> permissions = new LinkedHashMap<>();

  public GeckoResult<Void> clearData(long flags) {
    // This completes at once and deletes nothing; GeckoView's clearData removes the site data that
    // the flags name.
    return GeckoResult.fromValue(null);
  }

  public void setPermission(ContentPermission perm, int value) {
    permissions.put(perm.uri + "|" + perm.contextId + "|" + perm.privateMode + "|" + perm.permission,
        new ContentPermission(perm.uri, perm.contextId, perm.privateMode, perm.permission, value));
  }

  public GeckoResult<List<ContentPermission>> getPermissions(String uri) {
    List<ContentPermission> found = new ArrayList<>();
    for (ContentPermission perm : permissions.values()) if (perm.uri.equals(uri)) found.add(perm);
    return GeckoResult.fromValue(found);
  }
}
