/*
 * Reads a JSON file from the given URL and copies up to three settings from its "eap" object into
 * an EapConfig builder. It returns true once the file is read and parsed, even if the object or
 * its keys are missing. Any exception is logged and gives false; setters that already ran stay
 * applied.
 */
package com.baidu.eap.lib.internal;

import android.content.Context;
import android.util.Log;

import com.baidu.bpit.android.utils.AndroidFiles;
import com.baidu.eap.lib.EapConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * <p>
 * load configuration by file.
 */
public class FileConfigReader {
    public static boolean loadFromFile(EapConfig.Builder builder, Context context, String file) {
        JSONObject config;
        BufferedReader buffer = null;

        String json = "";
        try {
            // The file is decoded with the platform default charset.
            buffer = new BufferedReader(new InputStreamReader(
                    AndroidFiles.openFileInputStreamFromUrl(context, file)));
            StringBuffer stringBuffer = new StringBuffer();
            String content;
            while ((content = buffer.readLine()) != null) {
                stringBuffer.append(content);
                // readLine strips line endings, so each line gets a newline back, keeping the text
                // close to the file.
                stringBuffer.append('\n');
            }

            json = stringBuffer.toString();
            // optJSONObject returns null when "eap" is missing or is not an object. That skips
            // every setter, but the method still returns true.
            config = new JSONObject(json).optJSONObject("eap");

          if(config != null) {
              // Each key is copied only when present, so a missing key leaves the builder's
              // existing value alone.
              if (config.has("debugBaseUrl")) {
                  builder.setDebugBaseUrl(config.getString("debugBaseUrl"));
              }
              if (config.has("pubKeyUri")) {
                  builder.setPubKeyUri(config.getString("pubKeyUri"));
              }
              if (config.has("secretKey")) {
                  builder.setSecretKey(config.getString("secretKey"));
              }
          }

            return true;
        } catch (Exception e) {
            Log.w("FileConfigReader",
                    String.format("Exception while parse the file config: %s. Use default config.", file), e);
        } finally {
            // The reader is closed on both the success and the failure path; an error while
            // closing is ignored.
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }
}
