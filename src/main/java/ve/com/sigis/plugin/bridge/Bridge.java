/*
 * Exposes three Cordova actions to JavaScript: reading outgoing calls from the device call log,
 * picking media files with the system picker, and sending files with form fields as a multipart
 * upload. execute dispatches by action name. The call-log and picker paths finish later, through
 * onRequestPermissionResult and onActivityResult, so they keep their CallbackContext in fields
 * that the next call of the same action overwrites. Picked files are reported as entries with
 * path, filename and size. An upload takes a list of files with path, description and type, and
 * JPEGs are first resized into the cache folder. initialize must run first, because it sets the
 * context and creates the notification channel that the upload service is configured with.
 */
package ve.com.sigis.plugin.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.com.sigis.plugin.applicationPlugin.App;

public class Bridge extends CordovaPlugin {

    private static final String TAG = "Bridge-Sigis";
    /**
     * Request codes that let onActivityResult and onRequestPermissionResult tell this plugin's
     * picker result and call-log permission result apart from others; 50 and 51 only need to
     * differ.
     */
    private static final int chooseFileCode = 50;
    private static final int callLogCode = 51;
    private Context context;
    /**
     * Callback of the latest call-logs or file-chooser call. onActivityResult and a permission
     * denial answer through it, so a second request made before the first finishes takes over the
     * answer.
     */
    private CallbackContext callback;
    /**
     * Callback and arguments of the latest call-logs call, kept so that getCallLogs can run again
     * with the same arguments once permission is granted.
     */
    private CallbackContext logsCallback;
    private JSONArray logsParams;
    private static final String READ_CALL_LOG = Manifest.permission.READ_CALL_LOG;
    /**
     * The tag doubles as the channel ID, so the channel created in createNotificationChannel and
     * the one given to UploadServiceConfig are the same, "Bridge-Sigis".
     */
    private static final String notificationChannelID = TAG;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "initializing Bridge plugin");
        // context is read by the file helpers, the upload and createNotificationChannel, so it has
        // to be set before the channel is created.
        this.context = cordova.getContext();
        this.createNotificationChannel();
        Log.i(TAG, "initializing UploadServiceConfig");
        // App.getContext() is cast to Application, so the cast fails at runtime if it returns
        // another kind of Context.
        UploadServiceConfig.initialize((Application) App.getContext(), notificationChannelID, false);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {


        // Each known action returns true even when it fails, because its result goes through the
        // callback; only an unknown name returns false.
        switch (action) {
            case "call-logs":
                Log.i(TAG, "executing call-logs action");
                try {
                    // Both fields get the same callback: a permission denial answers through
                    // callback, and the query path answers through logsCallback.
                    this.callback = callbackContext;
                    this.logsCallback = callbackContext;
                    this.logsParams = args;
                    getCallLogs();

                } catch (Exception e) {
                    Log.e(TAG, "Error getting call logs: " + e.getMessage());
                    this.logsCallback.error(e.getMessage());
                }
                return true;
            case "file-chooser":
                Log.i(TAG, "executing file-chooser action");
                this.callback = callbackContext;
                fileChooser();
                return true;
            case "file-upload":
                Log.i(TAG, "executing file-upload action");
                // The upload keeps its callback inside its own observer instead of a field, so one
                // upload's callback is not replaced by a later upload call.
                multipartUpload(args, callbackContext);
                return true;
            default:
                callbackContext.error("Action not defined!");
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityRequest " + requestCode);
        Log.d(TAG, "onActivityResult " + resultCode);

        if (requestCode == chooseFileCode && resultCode == Activity.RESULT_OK) {
            Uri fileUri = intent.getData();
            ClipData fileMultiple = intent.getClipData();
            JSONArray fileContent = new JSONArray();

            // A single pick fills getData, while a multi-pick usually arrives as ClipData. When
            // getData is set, ClipData is ignored, so only one of the two sources is read.
            if (fileUri != null) {
                Log.d(TAG, "Single file option");
                JSONObject fileInfo = new JSONObject();
                try {
                    String path = displayPath(fileUri);
                    Log.d(TAG, String.valueOf(path));
                    fileInfo.put("path", path);
                    fileInfo.put("filename", displayName(fileUri));
                    fileInfo.put("size", displaySize(fileUri));
                    fileContent.put(fileInfo);
                } catch (JSONException e) {
                    Log.e(TAG, "error while building json for single file option: " + e.getMessage());
                }
            } else if (fileMultiple != null) {
                Log.d(TAG, "multiple file option");
                int count = fileMultiple.getItemCount();

                for (int i = 0; i < count; i++) {
                    Uri singleUri = fileMultiple.getItemAt(i).getUri();
                    JSONObject fileInfo = new JSONObject();
                    try {
                        String path = displayPath(singleUri);
                        Log.d(TAG, String.valueOf(path));
                        fileInfo.put("path", path);
                        fileInfo.put("filename", displayName(singleUri));
                        fileInfo.put("size", displaySize(singleUri));
                        fileContent.put(fileInfo);
                    } catch (JSONException e) {
                        Log.e(TAG, "error while building json for multiple file option: " + e.getMessage());
                    }

                }
            }

            // An empty array is sent when neither the data Uri nor ClipData is set.
            this.callback.success(fileContent);
        } else if (requestCode == chooseFileCode && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled pick also succeeds, with the text "[]", so JavaScript gets no error for
            // a cancel.
            this.callback.success("[]");
        } else {
            // Results with other request codes go to the base class.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        // A single denied entry fails the whole request through callback; for example grantResults
        // {GRANTED, DENIED} stops here.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callback.error("Permission denied");
                return;
            }
        }

        // Only the call-log code retries, and the query runs again with the stored logsParams.
        if (requestCode == callLogCode) {
            try {
                getCallLogs();
            } catch (Exception e) {
                Log.e(TAG, "Error getting call logs: " + e.getMessage());
                this.logsCallback.error(e.getMessage());
            }
        }
    }

    /**
     * Expects logsParams[0] to be an array of phone numbers and logsParams[1] to be the lower date
     * bound, compared with the DATE column. Without READ_CALL_LOG it requests the permission and
     * returns, and onRequestPermissionResult then calls it again.
     */
    private void getCallLogs() throws JSONException {
        if (cordova.hasPermission(READ_CALL_LOG)) {
            // The callback is settled with an empty success before the query runs, and matching
            // calls are only written to the log.
            this.logsCallback.success();
            ContentResolver cr = cordova.getActivity().getContentResolver();
            String[] queryFields = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE};
            // The date goes in as a bound argument, while the outgoing call type is joined into
            // the selection text as a constant.
            String[] queryParameters = new String[]{logsParams.getString(1)};
            Cursor cursorCallLogs = cr.query(CallLog.Calls.CONTENT_URI, queryFields, "date>= ? AND type= " + CallLog.Calls.OUTGOING_TYPE, queryParameters, CallLog.Calls.DATE + " ASC");
            // A null cursor ends the method without logging any match.
            if (cursorCallLogs == null) return;
            JSONArray monitoredNumbersJson = logsParams.getJSONArray(0);
            List<String> monitoredNumbers = new ArrayList<>();
            for (int i = 0; i < monitoredNumbersJson.length(); i++) {
                monitoredNumbers.add(monitoredNumbersJson.getString(i));
            }

            while (cursorCallLogs.moveToNext()) {
                @SuppressLint("Range") String phoneNumber = cursorCallLogs.getString(cursorCallLogs.getColumnIndex(CallLog.Calls.NUMBER));
                @SuppressLint("Range") String date = cursorCallLogs.getString(cursorCallLogs.getColumnIndex(CallLog.Calls.DATE));
                // Matching is exact string equality, so "+15551234" and "5551234" count as
                // different numbers.
                int idx = monitoredNumbers.indexOf(phoneNumber);
                if (idx != -1) {
                    Log.d(TAG, String.format("found call for: %s at time: %s", phoneNumber, date));
                }
            }
            Log.d(TAG, "closing cursor");
            cursorCallLogs.close();
        } else {
            cordova.requestPermission(this, callLogCode, READ_CALL_LOG);
        }
    }

    /**
     * Reads the DATA column, a file-system path that some providers fill. It returns an empty
     * string when the query yields no cursor or no row.
     */
    private String displayPath(Uri uri) {
        String path = "";
        Cursor returnCursor = this.context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (returnCursor != null) {
            try {
                if (returnCursor.moveToFirst()) {
                    path = returnCursor.getString(0);
                }
            } finally {
                returnCursor.close();
            }
        }

        return path;
    }

    private String displayName(Uri uri) {
        String name = "";
        // Queries all columns and takes DISPLAY_NAME from the first row. It returns an empty
        // string when there is no cursor or no row, and the cursor is closed in both cases.
        Cursor returnCursor = this.context.getContentResolver().query(uri, null, null, null, null, null);
        if (returnCursor != null && returnCursor.moveToFirst()) {
            int index = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            name = returnCursor.getString(index);
        }

        if (returnCursor != null) {
            returnCursor.close();
        }

        return name;
    }

    private String displaySize(Uri uri) {
        String size = "";
        Cursor returnCursor = this.context.getContentResolver().query(uri, null, null, null, null, null);
        if (returnCursor != null && returnCursor.moveToFirst()) {
            int index = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            // SIZE is read as text, so the "size" field sent to JavaScript is a string, e.g.
            // "20480".
            size = returnCursor.getString(index);
        }

        if (returnCursor != null) {
            returnCursor.close();
        }

        return size;
    }

    private void fileChooser() {
        Log.d(TAG, "FileChooser action");
        // ACTION_PICK with EXTRA_ALLOW_MULTIPLE lets the picker return several items in ClipData,
        // which onActivityResult reads.
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Any type matches the pickers, and EXTRA_MIME_TYPES narrows the choice to these kinds.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Passing this plugin makes Cordova deliver the result to its onActivityResult with
        // chooseFileCode.
        cordova.startActivityForResult(this, intent, chooseFileCode);
    }

    private void multipartUpload(JSONArray data, CallbackContext callbackContext) {

        //data[0] = path to upload
        //data[1] = files
        //data[2] = arguments
        //data[3] = action

        try {
            // data[0] is the server URL the request is sent to. A missing key here or below
            // throws, and the outer catch fails the callback.
            MultipartUploadRequest task = new MultipartUploadRequest(this.context, data.getString(0));

            JSONArray files = data.getJSONArray(1);
            Log.d(TAG, files.join(","));

            // filesCount is sent as text, e.g. "2" for two files, so the receiver can read file-1
            // to file-N.
            task.addParameter("filesCount", "" + files.length());

            for (int x = 0; x < files.length(); x++) {

                JSONObject fileObj = files.getJSONObject(x);

                // Parts are numbered from 1, so index 0 becomes "file-1".
                String filePar = "file-" + (x + 1);
                String pathFile = fileObj.getString("path");
                pathFile = pathFile.replace("file://", "");
                pathFile = pathFile.replace("/raw", "");

                Log.d(TAG, pathFile);

                // description becomes the uploaded file name and type becomes its content type.
                // The type string also decides below whether the file is resized.
                String name = fileObj.getString("description");
                String type = fileObj.getString("type");

                // Only "image/jpeg" is resized, into a copy in the cache folder that is attached
                // in place of the user's file. The upload then sends the resized bytes.
                if (type.equals("image/jpeg")) {
                    pathFile = this.resizeImage(pathFile);
                }

                task.addFileToUpload(pathFile, filePar, name, type);
            }

            task
                    .addHeader("Connection", "close");

            // data[2] is sent as one JSON text field, and data[3] as plain text.
            task.addParameter("arguments", data.getJSONObject(2).toString());
            task.addParameter("action", data.getString(3));

            task.setMaxRetries(1);

            // The observer is tied to ProcessLifecycleOwner, so it follows the whole app process
            // rather than a single activity.
            task.subscribe(this.context, ProcessLifecycleOwner.get(), new RequestObserverDelegate() {
                @Override
                public void onProgress(@NonNull Context context, @NonNull UploadInfo uploadInfo) {
                    int currentProgress = uploadInfo.getProgressPercent();
                    JSONObject obj = new JSONObject();
                    try {
                        Log.i(TAG, "Current progress for file is: " + currentProgress);
                        obj.put("progress", true);
                        obj.put("percent", currentProgress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Progress is sent as OK with keepCallback, so it reaches the JavaScript side
                    // without settling it.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                }

                @Override
                public void onSuccess(@NonNull Context context, @NonNull UploadInfo uploadInfo, @NonNull ServerResponse serverResponse) {
                    Log.i(TAG, "File updated successfully: " + serverResponse.getBodyString());
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("success", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Success is reported as {"success":true} with the callback kept open, and
                    // settling is left to onCompleted.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);

                }

                @Override
                public void onError(@NonNull Context context, @NonNull UploadInfo uploadInfo, @NonNull Throwable throwable) {

                    Log.e(TAG, "FileUpload error: " + throwable.getMessage());

                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("error", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Errors are also sent with OK status, so JavaScript has to check the "error"
                    // field instead of relying on an error callback.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                }

                @Override
                public void onCompleted(@NonNull Context context, @NonNull UploadInfo uploadInfo) {
                    Log.i(TAG, "FileUpload completed");
                    // success() without keepCallback settles the callback, so no later result from
                    // this observer reaches JavaScript.
                    callbackContext.success();
                }

                @Override
                public void onCompletedWhileNotObserving() {
                    // This case is only logged, so callbackContext gets no result from it.
                    Log.i(TAG, "onCompletedWhileNotObserving");
                }
            });
        } catch (Exception e) {

            Log.e(TAG, "multipartUpload: " + e.getMessage());
            // Any failure while building the request, such as a missing key in data, fails the
            // callback once with the exception message.
            callbackContext.error("An error occurred doing upload request " + e.getMessage());
        }
    }

    /**
     * Returns the path of the resized copy, or pathToFile when no copy could be written.
     */
    private String resizeImage(final String pathToFile) {
        Log.i(TAG, "resizing image from path: " + pathToFile);
        FileOutputStream outputStream = null;
        // Every decoded JPEG is scaled to exactly 1024 by 768 whatever its shape. A 4000 by 3000
        // photo shrinks by 0.256 in both directions, while a 3000 by 4000 one is scaled by 0.341
        // across and 0.192 down.
        final int width = 1024;
        final int height = 768;

        // A null from decodeFile, for a missing or unreadable file, makes the upload send the
        // original path unchanged.
        Bitmap bitmapOriginal = BitmapFactory.decodeFile(pathToFile);

        if (bitmapOriginal == null) {
            Log.e(TAG, "cannot decode file");
            return pathToFile;
        }

        Bitmap resized = Bitmap.createScaledBitmap(bitmapOriginal, width, height, true);
        // nanoTime gives each copy its own name, so several JPEGs in one request don't overwrite
        // each other's copies.
        File file = new File(this.context.getCacheDir(), "resized-" + System.nanoTime() + ".jpg");

        try {
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found for resizing");
                return pathToFile;
            }
            // Quality 100 is the highest JPEG setting. The output goes to the copy, and the
            // original file is left as it is.
            resized.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return pathToFile;
        } finally {
            // The finally block also runs on the early returns in the catch branches, so both
            // bitmaps are recycled on every path that reaches the try.
            try {
                if (outputStream != null) {
                    Log.d(TAG, "flushing output stream");
                    outputStream.flush();
                    Log.d(TAG, "closing output stream");
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            Log.d(TAG, "marking bitmaps for garbage collector");
            bitmapOriginal.recycle();
            resized.recycle();
        }
        // Reached only when no exception occurred while opening or writing the copy.
        return file.getPath();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "creating notification channel");
            // IMPORTANCE_LOW makes the upload notifications show without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(notificationChannelID, "BridgeSigis Channel", importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
