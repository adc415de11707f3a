// Stand-in for Mobile Ads (not served by any registry): an adapter's state.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();
}
