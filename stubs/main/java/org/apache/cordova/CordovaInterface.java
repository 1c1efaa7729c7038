/*
 * Stand-in for the Cordova framework (host program), with only the members that the plug-ins use.
 * The real getActivity() returns AndroidX's AppCompatActivity, which is served only as an AAR.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

    Activity getActivity();

    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
