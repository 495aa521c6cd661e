// Stand-in for the AdMob SDK (com.google.ads), which is not served: a request carries nothing here.
package com.google.ads;

public class AdRequest {
}
