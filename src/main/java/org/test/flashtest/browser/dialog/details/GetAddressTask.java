/*
 * Reverse-geocodes a location string in the background: the string, with spaces removed, fills the
 * latlng parameter of a Google geocoding JSON request in the device's default language, and the
 * first result's formatted_address becomes the task result. reverseGeocode does the work
 * synchronously and checks for cancellation before the request and again after the body is read.
 * onPostExecute hands a non-empty result to the callback and then drops the callback.
 */
package org.test.flashtest.browser.dialog.details;

import callback.ResultCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;

public class GetAddressTask extends CommonTask<Void, Void, String> {

    private ResultCallback callback;

    private boolean cancelled = false;

    private String address;

    /**
     * The first %s takes the spaceless location and the second takes the default locale's language
     * code, e.g. "37.5,127.0" and "en".
     */
    private final String urlTemplate = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%s&language=%s";

    public GetAddressTask(String address, ResultCallback callback) {
        this.address = address;
        this.callback = callback;
    }

    private boolean isStopped() {
        return cancelled || isCancelled();
    }

    @Override
    protected String doInBackground(Void... params) {
        return reverseGeocode(params);
    }

    /**
     * Returns null when stopped, when any step throws, or when the first result has no non-empty
     * formatted_address.
     */
    public String reverseGeocode(Void... params) {
        String displayAddress = null;
        if (isStopped()) {
            return null;
        }

        // e.g. "37.5, 127.0" becomes "37.5,127.0"; the field itself is overwritten, so a second
        // call sees the stripped string.
        address = address.replace(" ", "");
        final Locale defLocale = Locale.getDefault();
        String defLang = defLocale.getLanguage();
        String urlStr = String.format(urlTemplate, address, defLang);
        HttpURLConnection c = null;
        BufferedReader r = null;
        try {
            URL url = new URL(urlStr);
            c = (HttpURLConnection) url.openConnection();
            // The whole body is read line by line and rejoined with "\n" before it is parsed as
            // one JSON object.
            r = new BufferedReader(new InputStreamReader(c.getInputStream()));

            StringBuilder result = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                result.append(line + "\n");
            }

            r.close();

            // Checked again after the download so a cancel during the request skips parsing and
            // returns null.
            if (isStopped()) {
                return null;
            }

            String jsonStr = result.toString();
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObj.optJSONArray("results");
            // Only the first entry of results is used; a missing or empty results array gives
            // null.
            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject firstAddressObj = jsonArray.optJSONObject(0);
                if (firstAddressObj != null) {
                    displayAddress = firstAddressObj.optString("formatted_address");
                    if (StringUtils.isNotEmpty(displayAddress) == false) {
                        displayAddress = null;
                    }
                }
            } else {
                displayAddress = null;
            }

        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception ignored) {
                }
            }
            if (c != null) {
                c.disconnect();
            }
        }
        return displayAddress;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // A null or empty result never reaches the callback, so the caller gets no call at all
            // on failure.
            if (StringUtils.isNotEmpty(result) && callback != null) {
                callback.run(result);
            }
        } finally {
            // Cleared in finally so the finished task no longer references the callback, even if
            // run throws.
            callback = null;
        }
    }
}
