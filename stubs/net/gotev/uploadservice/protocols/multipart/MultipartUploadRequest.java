/*
 * Stand-in for the upload service 4.x (see UploadServiceConfig): one multipart/form-data POST over
 * HTTP, run off the main thread, with its progress in a notification on the configured channel and
 * its events handed to the delegate on the main thread. The lifecycle owner is taken as observing.
 */
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LifecycleOwner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

public class MultipartUploadRequest {

    private static final String TAG = "UploadService";
    private final String serverUrl;
    private final String boundary = "-------UploadService" + UUID.randomUUID();
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>();
    private final List<String[]> headers = new ArrayList<>();
    private int maxRetries;

    /**
     * The context is ignored; the library uses it to start its upload service.
     */
    public MultipartUploadRequest(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName, String fileName, String contentType) {
        files.add(new String[]{filePath, parameterName, fileName, contentType});
        return this;
    }

    public MultipartUploadRequest addHeader(String headerName, String headerValue) {
        headers.add(new String[]{headerName, headerValue});
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /**
     * Runs the upload on a plain thread and hands every event to the delegate, ignoring the
     * lifecycle owner, so onCompletedWhileNotObserving is never called. The library instead runs
     * uploads in its own service and stops delivering events once the owner is destroyed.
     */
    public void subscribe(Context context, LifecycleOwner lifecycleOwner, RequestObserverDelegate delegate) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int notificationId = boundary.hashCode();
            // Success, error and completion get an info with no bytes counted, so it reports 0
            // percent, whereas the library passes the upload's real progress.
            UploadInfo done = new UploadInfo(0, 0);
            // A failed attempt is retried at once, up to maxRetries times after the first; the
            // library waits between attempts.
            for (int attempt = 0; ; attempt++) {
                try {
                    ServerResponse response = send(context, mainThread, delegate, notificationId);
                    mainThread.post(() -> delegate.onSuccess(context, done, response));
                    break;
                } catch (IOException e) {
                    Log.w(TAG, "attempt " + (attempt + 1) + " failed: " + e.getMessage());
                    if (attempt >= maxRetries) {
                        mainThread.post(() -> delegate.onError(context, done, e));
                        break;
                    }
                }
            }
            NotificationManagerCompat.from(UploadServiceConfig.getContext()).cancel(notificationId);
            mainThread.post(() -> delegate.onCompleted(context, done));
        }).start();
    }

    private ServerResponse send(Context context, Handler mainThread, RequestObserverDelegate delegate, int notificationId) throws IOException {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        for (String[] parameter : parameters) {
            fields.write(partHead(parameter[0], null, null));
            fields.write((parameter[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        byte[] tail = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        long total = fields.size() + tail.length;
        for (String[] file : files) {
            total += partHead(file[1], file[2], file[3]).length + new File(file[0]).length() + 2;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(total);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (String[] header : headers) {
                connection.setRequestProperty(header[0], header[1]);
            }
            NotificationManagerCompat notifications = NotificationManagerCompat.from(UploadServiceConfig.getContext());
            NotificationCompat.Builder notification = new NotificationCompat.Builder(UploadServiceConfig.getContext(), UploadServiceConfig.getDefaultNotificationChannel())
                    .setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("Upload").setOngoing(true);
            long sent = fields.size();
            int percent = -1;
            byte[] buffer = new byte[8192];
            try (OutputStream out = connection.getOutputStream()) {
                out.write(fields.toByteArray());
                for (String[] file : files) {
                    byte[] head = partHead(file[1], file[2], file[3]);
                    out.write(head);
                    sent += head.length;
                    try (InputStream content = new FileInputStream(file[0])) {
                        for (int n; (n = content.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            sent += n;
                            UploadInfo info = new UploadInfo(sent, total);
                            if (info.getProgressPercent() != percent) {
                                percent = info.getProgressPercent();
                                notifications.notify(notificationId, notification.setProgress(100, percent, false).build());
                                mainThread.post(() -> delegate.onProgress(context, info));
                            }
                        }
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    sent += 2;
                }
                out.write(tail);
            }
            int code = connection.getResponseCode();
            InputStream answer = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (answer != null) {
                try (InputStream in = answer) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            if (UploadServiceConfig.isDebug()) {
                Log.d(TAG, serverUrl + " answered " + code);
            }
            if (code / 100 != 2) {
                throw new IOException("server answered " + code + ": " + body);
            }
            return new ServerResponse(body.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    private byte[] partHead(String name, String fileName, String contentType) {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"";
        if (fileName != null) {
            head += "; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType;
        }
        return (head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
