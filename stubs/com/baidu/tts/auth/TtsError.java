// Stand-in for the Baidu speech SDK's auth error (the SDK can't be had).
package com.baidu.tts.auth;

public class TtsError {
    private final String detail;

    public TtsError(String detail) {
        this.detail = detail;
    }

    public String getDetailMessage() {
        return detail;
    }
}
