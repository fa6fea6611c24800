// Stand-in for OneSignal's server (a host fixed in the SDK, not to be had here): a small working
// replacement inside the JVM. Installed as the JVM's https handler, it answers the SDK's REST calls
// for the server's host from what it was sent, and keeps it: each app's settings, the device
// records with their tags and push state, the notifications opened. Every other host is refused,
// so nothing leaves the JVM.
package Stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalServer extends URLStreamHandler {
    public static final String HOST = "api.onesignal.com";
    private static OneSignalServer installed;

    /** Device records by player id, as the server keeps them. */
    public final Map<String, JSONObject> players = new LinkedHashMap<>();
    /** The notifications reported opened, by id. */
    public final List<String> opened = new ArrayList<>();

    /** The server for this JVM: the first call installs it as the https handler. */
    public static synchronized OneSignalServer install() {
        if (installed == null) {
            installed = new OneSignalServer();
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? installed : null);
        }
        return installed;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!HOST.equals(url.getHost())) {
            throw new IOException("No network here: " + url.getHost());
        }
        return new Connection(url);
    }

    /** Answers one call: the status, and the JSON sent back. */
    private synchronized JSONObject answer(String method, String path, JSONObject body) throws JSONException {
        String[] part = path.split("/");
        JSONObject ok = new JSONObject().put("success", true);
        if (part[0].equals("apps") && part.length == 3 && part[2].equals("android_params.js")) {
            return new JSONObject().put("android_sender_id", "0").put("enterp", false).put("use_email_auth", false)
                    .put("unsubscribe_on_notifications_disabled", true).put("disable_gms_missing_prompt", true)
                    .put("location_shared", false).put("requires_user_privacy_consent", false)
                    .put("receive_receipts_enable", false).put("outcomes", new JSONObject());
        }
        if (part[0].equals("players")) {
            if (part.length == 1) {
                String id = UUID.randomUUID().toString();
                players.put(id, new JSONObject().put("id", id).put("tags", new JSONObject()));
                update(id, body);
                return ok.put("id", id);
            }
            String id = part[1];
            if (!players.containsKey(id)) {
                return null;
            }
            if (method.equals("GET")) {
                return players.get(id);
            }
            update(id, body);
            return ok.put("id", id);
        }
        if (part[0].equals("notifications") && part.length == 2 && body != null && body.optBoolean("opened")) {
            opened.add(part[1]);
        }
        return ok;
    }

    /** Merges what the SDK sent into the device record; a tag sent as "" is deleted. */
    private void update(String id, JSONObject body) throws JSONException {
        JSONObject player = players.get(id);
        if (body == null) {
            return;
        }
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("tags")) {
                player.put(key, body.get(key));
            }
        }
        JSONObject sent = body.optJSONObject("tags");
        if (sent != null) {
            JSONObject tags = player.getJSONObject("tags");
            for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if ("".equals(sent.opt(key))) {
                    tags.remove(key);
                } else {
                    tags.put(key, sent.get(key));
                }
            }
        }
    }

    private class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private byte[] reply;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public OutputStream getOutputStream() {
            return sent;
        }

        @Override
        public int getResponseCode() throws IOException {
            if (reply == null) {
                try {
                    String text = sent.toString(StandardCharsets.UTF_8.name());
                    JSONObject answer = answer(getRequestMethod(), url.getPath().substring(1),
                            text.isEmpty() ? null : new JSONObject(text));
                    responseCode = answer == null ? HTTP_NOT_FOUND : HTTP_OK;
                    reply = (answer == null ? new JSONObject().put("errors", "No such record") : answer)
                            .toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            getResponseCode();
            // Returns the stored body even for a 404, whereas the JDK's own HttpURLConnection
            // throws FileNotFoundException from getInputStream in that case.
            return new ByteArrayInputStream(reply);
        }

        @Override
        public InputStream getErrorStream() {
            // Also returns the body after a 200, whereas the JDK's connection returns null when
            // the server sent no error.
            return reply == null ? null : new ByteArrayInputStream(reply);
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
