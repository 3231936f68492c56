// Stand-in for the uni-app runtime (a host program no registry serves): the base of a native module,
// whose instance the host sets.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
