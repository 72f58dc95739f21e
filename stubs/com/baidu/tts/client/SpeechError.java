// Stand-in for the Baidu speech SDK's synthesis error (the SDK can't be had).
package com.baidu.tts.client;

public class SpeechError {
}
