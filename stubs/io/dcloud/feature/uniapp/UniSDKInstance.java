// Stand-in for the uni-app runtime (a host program no registry serves): the page instance a module
// runs in, made by the host with the app's context.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
