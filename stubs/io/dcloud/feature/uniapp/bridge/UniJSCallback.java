// Stand-in for the uni-app runtime (a host program no registry serves): the host hands one in, and
// invoke passes a result back to the page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
