// Stand-in for GeckoView's AllowOrDeny (GeckoView is served by no registry reached here).
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
