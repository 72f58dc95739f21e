// Stand-in for the Baidu speech SDK's auth result (the SDK can't be had).
package com.baidu.tts.auth;

public class AuthInfo {
    private final TtsError error;

    public AuthInfo(TtsError error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public TtsError getTtsError() {
        return error;
    }
}
