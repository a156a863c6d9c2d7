// Stand-in for the legacy AdMob SDK's AdRequest, which no registry here serves: only what the app calls.
package com.google.ads;

public class AdRequest {
}
