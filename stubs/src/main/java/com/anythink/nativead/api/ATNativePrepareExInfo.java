// Stand-in for TopOn's native ad prepare options (none used).
package com.anythink.nativead.api;

public class ATNativePrepareExInfo {
}
