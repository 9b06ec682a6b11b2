// Stand-in for the StartApp SDK (stubs/): Ad, the ad its listeners are told about.
package com.startapp.android.publish.adsCommon;

public class Ad {
}
