/*
 * Manages the offline speech data files kept in an app-private directory. It picks which voice
 * data file is in use, fetches a JSON index of download URLs, and downloads every file into that
 * directory. fetchResourceInfo must succeed before downloadResources does anything, because
 * downloading reads the cached index. setVoiceType maps one-letter codes to the same file names
 * that downloadResources writes, so after a successful download the voice path names a saved file.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.baidu.tts.loopj.HttpGet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class OfflineResource {

    private String voiceFileName;
    private DefaultHttpClient httpClient;
    private HttpGet httpGet;
    /**
     * Holds the cached index from fetchResourceInfo. It stays null until a fetch succeeds and is
     * reset to null when a fetch fails.
     */
    private ResourceInfo resourceInfo=null;
    private AssetManager assetManager;
    private String baseDir;


    public OfflineResource(Context context, String offlineVoice) {
        context = context.getApplicationContext();
        assetManager = context.getAssets();
        // Every path built by the getters and by saveStream is rooted in this directory.
        baseDir = FileUtils.getDirPath(context, "baiduTTS");
        // An unsupported voice code makes construction fail with a RuntimeException.
        setVoiceType(offlineVoice);
    }

    public String getVoiceFilePath() {
        return baseDir + "/" + voiceFileName;
    }

    public String getTextFilePath() {
        return baseDir + "/bd_etts_text.dat";
    }

    /**
     * Only "M", "F", "X" and "Y" are accepted, matched case-sensitively. A null or any other value
     * throws, leaving the previous voiceFileName unchanged.
     */
    public void setVoiceType(String offlineVoice) {
        if("M".equals(offlineVoice))
            voiceFileName = "bd_etts_common_speech_male.dat";
        else if ("F".equals(offlineVoice))
            voiceFileName = "bd_etts_common_speech_female.dat";
        else if ("X".equals(offlineVoice))
            voiceFileName = "bd_etts_common_speech_duxy.dat";
        else if ("Y".equals(offlineVoice))
            voiceFileName = "bd_etts_common_speech_duyy.dat";
        else
            throw new RuntimeException("voice type is not in list");
    }

    /**
     * Writes the buffered bytes to baseDir/fileName, replacing any existing file. Both streams are
     * closed whether or not the write succeeds, so the caller must not reuse the buffer. Returns
     * true only when writeTo finished without an IOException.
     */
    private boolean saveStream(ByteArrayOutputStream byteArrayOutputStream, String fileName) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(baseDir + "/" + fileName);
            byteArrayOutputStream.writeTo(fileOutputStream);
            return true;
        } catch (IOException e) {
            Log.e("Reader.OfflineResource", e.toString());
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
        /**
         * Returns the cached index when present, so after one success no further request is made
         * through this object. Otherwise it GETs the index endpoint, joins the response lines, and
         * reads the version and five URLs from fixed JSON keys.
         */
        public ResourceInfo fetchResourceInfo() {

            if(resourceInfo!=null){
                return resourceInfo;
            }
            BufferedReader bufferedReader = null;
            try {
                if (httpClient == null) {
                    httpClient = new DefaultHttpClient();
                }
                if (httpGet == null) {
                    httpGet = new HttpGet();
                }
                httpGet.setURI(new URI("http://api.example/getTtsFiles"));
                HttpResponse response = httpClient.execute(httpGet);
                bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder stringBuilder = new StringBuilder();
                String str = null;
                // readLine strips line breaks, so the lines are appended without them. JSON
                // structure does not depend on newlines, so the joined text still parses.
                while ((str = bufferedReader.readLine()) != null) {
                    stringBuilder.append(str);
                }

                JSONObject json = new JSONObject(stringBuilder.toString());
                resourceInfo = new ResourceInfo();
                resourceInfo.version = json.getInt("version");
                resourceInfo.textUrl = json.getString("text");
                resourceInfo.femaleUrl = json.getString("f7");
                resourceInfo.maleUrl = json.getString("m15");
                resourceInfo.duxyUrl = json.getString("yyjw");
                resourceInfo.duyyUrl = json.getString("as");
                Log.d("Reader.OfflineResource", "executeGet: json = " + json);

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure (network, parsing or a missing key) discards the partly filled
                // result and returns null, so a later call tries again.
                resourceInfo = null;
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return resourceInfo;
        }

        /**
         * Downloads the text file and then each voice file in a fixed order, stopping at the first
         * fetch or save that fails. Files saved before the failure stay on disk. When
         * fetchResourceInfo has not succeeded, it returns false without any network access.
         */
        public boolean downloadResources() {
            boolean success = false;
            if(resourceInfo!=null){
                ByteArrayOutputStream bytes = fetchUrlBytes(resourceInfo.textUrl);
                if(bytes!=null){
                    // These file names must match those used by getTextFilePath and setVoiceType,
                    // since those methods build the paths the files are later read from.
                    success = saveStream(bytes, "bd_etts_text.dat");
                }
                if(success){
                    bytes = fetchUrlBytes(resourceInfo.femaleUrl);
                    if(bytes!=null){
                        success = saveStream(bytes, "bd_etts_common_speech_female.dat");
                    } else {
                        success = false;
                    }
                }
                if(success){
                    bytes = fetchUrlBytes(resourceInfo.maleUrl);
                    if(bytes!=null){
                        success = saveStream(bytes, "bd_etts_common_speech_male.dat");
                    } else {
                        success = false;
                    }
                }
                if(success){
                    bytes = fetchUrlBytes(resourceInfo.duxyUrl);
                    if(bytes!=null){
                        success = saveStream(bytes, "bd_etts_common_speech_duxy.dat");
                    } else {
                        success = false;
                    }
                }
                if(success){
                    bytes = fetchUrlBytes(resourceInfo.duyyUrl);
                    if(bytes!=null){
                        success = saveStream(bytes, "bd_etts_common_speech_duyy.dat");
                    } else {
                        success = false;
                    }
                }
            }
            return success;
        }

        /**
         * Reads the whole response body into memory in 1024-byte chunks and returns it. It returns
         * null for a null or empty URL or for any I/O failure. The stream is closed and the
         * connection released in every case.
         */
        private ByteArrayOutputStream fetchUrlBytes(String urlString){
            if(urlString!=null&&!urlString.isEmpty()){
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                try {
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    inputStream = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    // read returns -1 at end of stream. With a non-zero length, read blocks until
                    // at least one byte arrives rather than returning 0.
                    while ((count = inputStream.read(buffer,0,buffer.length)) > 0) {
                        output.write(buffer,0,count);
                    }
                    return output;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    if(inputStream!=null){
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(connection != null)
                        connection.disconnect();
                }
            }
            return null;
        }


        /**
         * A plain holder for the parsed index. As a non-static inner class, each instance is tied
         * to the OfflineResource that created it.
         */
        public class ResourceInfo {
            public int version;
            public String textUrl;
            public String femaleUrl;
            public String maleUrl;
            public String duxyUrl;
            public String duyyUrl;
        }
    }
