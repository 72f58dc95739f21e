// Stand-in for the Baidu speech SDK's bundled HttpGet (the SDK can't be had): httpclient's own.
package com.baidu.tts.loopj;

public class HttpGet extends org.apache.http.client.methods.HttpGet {
}
