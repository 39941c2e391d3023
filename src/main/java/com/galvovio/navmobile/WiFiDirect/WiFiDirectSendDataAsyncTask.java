/*
 * Sends one message over TCP in the background: it connects to a host and port, then writes a
 * fixed JSON header, a delimiter, the message and a closing delimiter, all as UTF-8.
 */
package com.galvovio.navmobile.WiFiDirect;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class WiFiDirectSendDataAsyncTask extends AsyncTask<String, Void, Void> {
    private Exception exception;

    @Override
    protected Void doInBackground(String... params) {
        try (Socket socket = new Socket()) {
            socket.bind(null);
            // Arguments are host, port, connect timeout in milliseconds and message; a short array
            // or a non-numeric number throws and is caught below, so the task still returns null.
            final int port = Integer.parseInt(params[1]);
            int timeout = Integer.parseInt(params[2]);
            String message = params[3];
            socket.connect(new InetSocketAddress(params[0], port), timeout);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write("{\"dataType\":\"0\",\"user\":\"user1\",\"appCode\":\"SLA\"}".getBytes(StandardCharsets.UTF_8));
            outputStream.write("{#EOF1#}".getBytes(StandardCharsets.UTF_8));
            outputStream.write(message.getBytes(StandardCharsets.UTF_8));
            outputStream.write("{#EOF2#}".getBytes(StandardCharsets.UTF_8));
            socket.close();
        } catch (Exception ignored) {

        }
        return null;
    }

    protected void onPostExecute() {

    }
}
