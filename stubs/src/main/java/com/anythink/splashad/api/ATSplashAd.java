// Stand-in for TopOn's splash ad: the app only names the type.
package com.anythink.splashad.api;

public class ATSplashAd {
}
