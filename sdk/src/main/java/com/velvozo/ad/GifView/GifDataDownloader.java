package com.velvozo.ad.GifView;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the bytes at params[0] in the background. The result is null when the URL is blank,
 * the answer is not 200, or the download fails; callers override onPostExecute to use it.
 */
public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {

    @Override
    protected byte[] doInBackground(String... params) {
        // Only the first argument is read. Calling execute() with no arguments throws here, before
        // the try.
        if (params[0] == null || params[0].length() < 1) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setDoInput(true);
            connection.connect();
            // Any non-200 status gives null, including a redirect that HttpURLConnection does not
            // follow, such as one that switches between http and https.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is kept in memory and returned as one array.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Log.w("GifDataDownloader", "download failed: " + params[0], e);
            return null;
        } finally {
            // This runs on every path, including the early null return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
