/* Stand-in for the Zcoup (CloudMobi) ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.zcoup.base.utils;

public class HttpRequester {
    public interface Listener {
        void onGetDataSucceed(byte[] data);

        void onGetDataFailed(String error);
    }
}
