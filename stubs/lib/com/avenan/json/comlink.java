// Stand-in for the com.avenan.json library, which the registry does not serve: requests Url over HTTP
// in the background (a POST of Jobject as JSON when it is set, else a GET), decodes the JSON reply into T
// and hands it to each listener. A request that fails is logged and gives no result.
package com.avenan.json;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONTokener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class comlink<T> extends AsyncTask<RequestObject, Void, T> {

    public interface ComLinkListener<T> {
        void OnResult(T result);
    }

    private final Class<T> _type;
    private final List<ComLinkListener<T>> _listeners = new ArrayList<ComLinkListener<T>>();

    public comlink(Class<T> type) {
        _type = type;
    }

    public void addListener(ComLinkListener<T> listener) {
        _listeners.add(listener);
    }

    @Override
    protected T doInBackground(RequestObject... requests) {
        RequestObject request = requests[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.Url).openConnection();
            if (request.Jobject != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.Jobject.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return _type.cast(new JSONTokener(reply).nextValue());
            }
        } catch (Exception e) {
            Log.e("comlink", "Request to " + request.Url + " failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (result == null)
            return;
        for (ComLinkListener<T> listener : _listeners)
            listener.OnResult(result);
    }
}
