// Stand-in for the Tapjoy SDK (ads and offer wall): callbacks of a full-screen (video) ad request.
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier {
    void getFullScreenAdResponse();

    void getFullScreenAdResponseFailed(int error);
}
