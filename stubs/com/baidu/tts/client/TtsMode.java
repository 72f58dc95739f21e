// Stand-in for the Baidu speech SDK's synthesis mode (the SDK can't be had).
package com.baidu.tts.client;

public enum TtsMode { MIX }
