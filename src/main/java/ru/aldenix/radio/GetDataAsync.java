/*
 * Runs one HTTP GET off the main thread and hands the whole response body to an OnTaskCompleted
 * listener on the main thread. A failure hands over null instead. The tag given at construction
 * goes with the result, so one listener can tell several requests apart.
 */
package ru.aldenix.radio;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the URL given to execute and hands the body, or null on any failure, with its tag to the
 * listener on the main thread.
 */
public class GetDataAsync extends AsyncTask<String, Void, String> {

    private final OnTaskCompleted listener;
    private final String tag;

    public GetDataAsync(OnTaskCompleted listener, String tag) {
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);

            // readLine drops each line's terminator and '\n' is put back, so the body always ends
            // with a newline and CRLF becomes LF.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String read;
            while ((read = br.readLine()) != null) {
                response.append(read).append('\n');
            }
            br.close();
            return response.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.taskCompleted(result, tag);
    }
}
