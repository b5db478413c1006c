/*
 * Static media helpers for a chat app: dp-to-pixel conversion from the screen density, display
 * size lookup, path lookup for content and file URIs, byte-count formatting and media duration
 * lookup. The main work is file transfer: uploadFile posts a message's file as multipart data with
 * device headers. handleUploadResponse decrypts the JSON reply and, on success, stores the link
 * and sends an XMPP file message. downloadFile fetches a link and writes the bytes to a folder
 * chosen by file type. Both transfers put their task into activeTasks on start and remove it on
 * finish or cancel, and report state through broadcasts whose action names end in the chat
 * partner's name.
 */
package com.selvevik.asiamessenger.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter.FileStatus;
import com.selvevik.asiamessenger.chat.service.Messages_service;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.http.DownloadListener;
import com.selvevik.asiamessenger.http.FileDownloadTask;
import com.selvevik.asiamessenger.http.MultipartParams;
import com.selvevik.asiamessenger.http.UploadListener;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi lint is silenced for the whole class; the one newer display call in initDisplaySize sits
 * behind an explicit SDK check.
 */
@SuppressLint("NewApi")
public class MediaUtils {
    public static int pendingCount;
    /**
     * Parameter types in the order of the (Context, AttributeSet) constructor that Android views
     * declare, ready for a reflective constructor lookup.
     */
    final static Class<?> viewConstructorTypes[] = new Class[] { Context.class, AttributeSet.class };
    /**
     * Index n gives the uppercase hex digit for a nibble value n from 0 to 15; for example,
     * hexDigits[11] is 'B'.
     */
    protected final static char[] hexDigits = "0123456789ABCDEF".toCharArray();
    public static Handler mainHandler;
    private static boolean initialized;
    public static String lastStatus;
    public static boolean scanEnabled;
    /**
     * Starts at 1 and is overwritten in the static initializer with the device's display density,
     * so toPx is a single multiply.
     */
    public static float density = 1;
    public static int progressStep;
    private static int defaultId = -10;
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
    /**
     * Running transfers keyed by messageId. Both listeners put the task here on start and remove
     * it on finish or cancel, so a second transfer for the same messageId replaces the first
     * entry.
     */
    public static HashMap<String, FileDownloadTask> activeTasks = new HashMap<String, FileDownloadTask>();
    /**
     * Filled in place by initDisplaySize; it stays at 0,0 if no WindowManager or Display is
     * available.
     */
    public static Point displaySize = new Point();
    /**
     * One or more ASCII digits; with matches() the whole input must be digits, while find()
     * accepts any run of digits inside it.
     */
    public static Pattern digitsPattern = Pattern.compile("[0-9]+");
    public static ArrayList<String> stringList = new ArrayList<String>();
    static {
        // The static initializer dereferences ApplicationContext.getContext(), so that context
        // must exist before this class is first touched, or class loading fails.
        density = ApplicationContext.getContext().getResources().getDisplayMetrics().density;
        initDisplaySize();
    }

    /**
     * The cast truncates toward zero: with density 1.5, toPx(15) gives 22 (from 22.5) and toPx(1)
     * gives 1.
     */
    public static int toPx(int value) {
        return (int) (density * value);
    }

    /**
     * Errors are caught and logged, so a failure leaves displaySize at its earlier value rather
     * than throwing out of the static initializer.
     */
    @SuppressLint("NewApi")
    public static void initDisplaySize() {
        try {
            WindowManager manager = (WindowManager) ApplicationContext.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                Display display = manager.getDefaultDisplay();
                if (display != null) {
                    // Below API 13 (HONEYCOMB_MR2), only the older getWidth/getHeight pair is
                    // available; from 13 on, getSize writes straight into displaySize.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                        displaySize.set(display.getWidth(), display.getHeight());
                    } else {
                        display.getSize(displaySize);
                    }
                    Log.e("AntroidMessage", "display size = " + displaySize.x + " " + displaySize.y);
                }
            }

        } catch (Exception e) {
            Log.e("AntroidMessage", e.getMessage());
        }
    }

    private final static Integer lockObject = 1;
    private final static Integer versionTwo = 2;

    /**
     * postToMainThread dereferences mainHandler, so that field must be assigned before the first
     * call. Posts from any thread are serialized on lockObject before the runnable is queued on
     * the handler's looper.
     */
    public static void postToMainThread(final Runnable r) {
        synchronized (lockObject) {

            mainHandler.post(r);
        }
    }

    public static void scanMediaFile(String filename) {
        if (filename == null)
            return;
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filename);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        ApplicationContext.getContext().sendBroadcast(mediaScanIntent);
    }

    /**
     * A content URI is resolved through the provider's _data column, and a file URI returns its
     * own path. Any other scheme, or a null scheme, yields null; uri itself must be non-null.
     */
    public static String getFilePathFromUri(Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(ApplicationContext.getContext(), uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Projects only the _data column and returns the first row's value. The result is null when
     * the query gives no cursor, returns no rows, or throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Throws IllegalArgumentException when the provider has no _data column; the catch
                // below turns that into a null result.
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            Log.e("AntroidMessage", e.getMessage());
        } finally {
            // Closing in finally releases the cursor on the early return as well as on the error
            // path.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Uses binary units with one decimal above bytes and keeps the trailing space: 1023 gives
     * "1023 B ", 1536 gives "1.5 KB ", and 5242880 gives "5.0 MB ". String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    public static String formatFileSize(long size) {
        String text;
        if (size < 1024) {
            text = String.format("%d B ", size);
        } else if (size < 1024 * 1024) {
            text = String.format("%.1f KB ", (float) size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            text = String.format("%.1f MB ", (float) size / 1024 / 1024);
        } else {
            text = String.format("%.1f GB ", (float) size / 1024 / 1024 / 1024);
        }
        return text;
    }

    /**
     * Eight packed color ints in Android's ARGB layout.
     */
    public static int[] paletteColors = new int[]{
            0xffee4928,
            0xff41a903,
            0xffe09602,
            0xff0f94ed,
            0xff8f3bf7,
            0xfffc4380,
            0xff00a1c4,
            0xffeb7002
    };

    // Uploads the message's file; the server reply is handled in handleUploadResponse
    public static void uploadFile(final MessageObject messageObject, final FileDownloadTask task, final String fileType, final Context context) {
        // A single try covers all setup. A null path, a missing stored profile or a failed package
        // lookup throws here and ends in the catch below, which marks the row pending and
        // broadcasts the upload failure.
        try {
            final MultipartParams params = new MultipartParams();
            File file = null;
            file = new File(messageObject.getPath());
            // The file travels as the multipart part named raw; its byte length also goes out as
            // the imagesize header.
            params.put("raw", file);
            // The profile is read from preferences with no null check. If none is stored,
            // getIdUser throws and the upload is reported as failed.
            UserProfile userInfo = (UserProfile) AppHelper.getObjectPref("myProfile", ApplicationContext.getContext(), UserProfile.class);
            task.addHeader("iduser", userInfo.getIdUser());
            task.addHeader("imagesize", String.valueOf(file.length()));
            task.addHeader("idLanguage", AppHelper.getLanguageCode());
            // Device ids go out under the key the server handed this user, as every other call's
            // body does.
            String encKey = AppHelper.getEncryptedPref(context, "key_enc_dec");
            task.addHeader("imei", AesCrypto.encrypt(encKey, AppHelper.getImei(context)));
            String imsi = AppHelper.getEncryptedPref(context, "imsi_reg");
            task.addHeader("push_id", AesCrypto.encrypt(encKey, AppHelper.getEncryptedPref(context, "gcm_token")));
            task.addHeader("mcc", AppHelper.getSimMcc(context));
            task.addHeader("mnc", AppHelper.getSimMnc(context));
            task.addHeader("IdApplication", "2");
            task.addHeader("idHandset", "1");
            task.addHeader("osVersion", AppHelper.getOsVersion());
            PackageInfo pInfo = null;
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            task.addHeader("appVersion", pInfo.versionName);
            // The last dot-separated piece becomes the extension header: "clip.final.mp4" gives
            // ".mp4", while a name with no dot, such as "voice", gives ".voice".
            String[] fileParts = file.getName().split("\\.");
            task.addHeader("imageextension", "." + fileParts[fileParts.length - 1]);
            task.setTimeout(30000);

            // The listener's callbacks drive all later state: the response goes to
            // handleUploadResponse, progress goes out as broadcasts, and start, finish and cancel
            // keep activeTasks in step.
            task.post(context, ApiClient.apiUrl + "Init/UploadFile", params, new UploadListener() {
                // Each upload gets its own listener, so lastPercent tracks only this transfer's
                // last reported percentage.
                int lastPercent = 0;

                @Override
                public void sendResponseMessage(HttpResponse response) throws IOException {
                    // Reads the whole response body into a string before handing it to the
                    // decrypting handler.
                    String jsonStr = EntityUtils.toString(response.getEntity());
                    handleUploadResponse(messageObject, jsonStr, fileType, context);
                }

                @Override
                public void sendProgressMessage(int current, int total) {
                    try {
                        // The 100L forces long arithmetic so large files do not overflow int. For
                        // example, 1500000 of 3000000 gives 150000000 / 3000000 = 50. A total of 0
                        // throws ArithmeticException, which the catch below absorbs.
                        int percentage = (int) (current * 100L / total);
                        // Broadcasts only when the whole-number percentage changes, which limits
                        // an upload to about 101 progress updates however many chunks it sends.
                        if (lastPercent != percentage) {
                            lastPercent = percentage;
                            Log.i("upload setProgress", "" + percentage);
                            messageObject.setProgress(percentage);
                            // The action suffix is the JID's local part from Smack's parseName,
                            // with no fallback here, so a receiver must register under that same
                            // value.
                            ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_UPDATE_PROGRESSBAR_" + StringUtils.parseName(messageObject.userId)).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void sendFailureMessage(int statusCode, Header[] headers, byte[] bytes, Throwable t) {
                    // A transport failure returns the row to FILE_PENDING and tells the chat
                    // screen which messageId failed.
                    ChatDatabase.getInstance().updateFileStatus(messageObject.messageId, FileStatus.FILE_PENDING);
                    Intent intent = new Intent("ACTION_FILE_UPLOAD_FAILED_" + StringUtils.parseName(messageObject.userId)).putExtra("BUNDLE_MESSAGE_ID", messageObject.messageId);
                    ApplicationContext.getContext().sendBroadcast(intent);
                }

                @Override
                public void sendStartMessage() {
                    Log.e("uploadFile", "sendStartMessage");
                    // From here until finish or cancel, the running task can be found in
                    // activeTasks by its messageId.
                    activeTasks.put(messageObject.messageId, task);
                    Log.e("mediaTasks", "" + activeTasks.size());
                }

                @Override
                public void sendFinishMessage() {
                    Log.e("uploadFile", "sendFinishMessage");
                    activeTasks.remove(messageObject.messageId);
                    Log.e("mediaTasks", "" + activeTasks.size());
                }

                @Override
                public void sendRetryMessage(int statusCode) {
                }

                @Override
                public void setRequestURI(URI requestURI) {
                }

                @Override
                public void setRequestHeaders(Header[] headers) {
                }

                @Override
                public void sendCancelMessage() {
                    Log.e("uploadFile", "sendCancelMessage");
                    activeTasks.remove(messageObject.messageId);
                    Log.e("mediaTasks", "" + activeTasks.size());
                    // A cancelled upload is treated like a failure: the entry is removed, the row
                    // goes back to FILE_PENDING, and the same failure broadcast is sent.
                    ChatDatabase.getInstance().updateFileStatus(messageObject.messageId, FileStatus.FILE_PENDING);
                    Intent intent = new Intent("ACTION_FILE_UPLOAD_FAILED_" + StringUtils.parseName(messageObject.userId)).putExtra("BUNDLE_MESSAGE_ID", messageObject.messageId);
                    ApplicationContext.getContext().sendBroadcast(intent);
                }
            });
        } catch (Exception ex) {
            // The reporting code is wrapped once more, so an error while marking the row or
            // broadcasting is dropped rather than thrown to the caller.
            try {
                ChatDatabase.getInstance().updateFileStatus(messageObject.messageId, FileStatus.FILE_PENDING);
                Intent intent = new Intent("ACTION_FILE_UPLOAD_FAILED_" + StringUtils.parseName(messageObject.userId)).putExtra("BUNDLE_MESSAGE_ID", messageObject.messageId);
                ApplicationContext.getContext().sendBroadcast(intent);
            } catch (Exception exp) {

            }
        }
    }

    // Decrypts the upload reply and, on success, sends the file message over XMPP
    private static void handleUploadResponse(final MessageObject messageObject, String response, final String fileType, Context context) {
        try {
            // This is the same stored key that encrypted the imei and push_id headers in
            // uploadFile.
            String key = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
            String decResponse = AesCrypto.decrypt(key, AppHelper.stripQuotes(response));
            // Text that does not parse as JSON after decryption goes to the final else branch: the
            // row is set pending and a failure is broadcast, with no adapter refresh.
            if (AppHelper.isValidJson(decResponse)) {
                JSONObject result = new JSONObject(decResponse);
                String message = "";
                // A reply with no StatusCode object counts as a failure: the row is set pending,
                // then a failure broadcast and an adapter-refresh broadcast follow.
                if (result.optJSONObject("StatusCode") == null) {
                    message = result.optString("Message");
                    ChatDatabase.getInstance().updateFileStatus(messageObject.messageId, FileStatus.FILE_PENDING);
                    Intent intent = new Intent("ACTION_FILE_UPLOAD_FAILED_" + StringUtils.parseName(messageObject.userId)).putExtra("BUNDLE_MESSAGE_ID", messageObject.messageId);
                    ApplicationContext.getContext().sendBroadcast(intent);
                    intent = new Intent("ACTION_NOTIFY_CHAT_ADAPTER_" + StringUtils.parseName(messageObject.userId));
                    ApplicationContext.getContext().sendBroadcast(intent);
                    return;
                }
                // A missing code defaults to -1, so only an explicit {"StatusCode":{"code":0}}
                // reaches the success branch.
                int code = result.getJSONObject("StatusCode").optInt("code", -1);
                if (code != 0) {
                    ChatDatabase.getInstance().updateFileStatus(messageObject.messageId, FileStatus.FILE_PENDING);
                    Intent intent = new Intent("ACTION_FILE_UPLOAD_FAILED_" + StringUtils.parseName(messageObject.userId)).putExtra("BUNDLE_MESSAGE_ID", messageObject.messageId);
                    ApplicationContext.getContext().sendBroadcast(intent);
                    intent = new Intent("ACTION_NOTIFY_CHAT_ADAPTER_" + StringUtils.parseName(messageObject.userId));
                    ApplicationContext.getContext().sendBroadcast(intent);
                } else {

                    String fileLink = result.getString("file_link");
                    String fileThumb = result.getString("file_thumb");
                    String userName = StringUtils.parseName(messageObject.userId);
                    if (userName.equals(""))
                        userName = messageObject.userId;
                    // Recordings are stored as FILE_PAUSED and every other type as FILE_COMPLETED.
                    // downloadFile uses the same split for received files.
                    if (fileType.equals("recorder")) {
                        ChatDatabase.getInstance().updateFileLinkAndStatus(messageObject.messageId, FileStatus.FILE_PAUSED, fileLink);
                    } else {

                        ChatDatabase.getInstance().updateFileLinkAndStatus(messageObject.messageId, FileStatus.FILE_COMPLETED, fileLink);

                    }
                    // The stanza is addressed to the full userId JID. Its packet ID is the local
                    // messageId, so the sent stanza and the database row share one id.
                    Message msg = new Message(messageObject.userId, Message.Type.chat);
                    msg.setBody("file");
                    msg.setPacketID(messageObject.messageId);
                    MessageExtension ext = new MessageExtension(MessageExtension.namespaceFIle);
                    UserProfile pro = (UserProfile) AppHelper.getObjectPref("myProfile", ApplicationContext.getContext(), UserProfile.class);
                    // When no profile is stored, the placeholder "Name" is sent as the profile
                    // name.
                    String fullname = "Name";
                    if (pro != null)
                        fullname = pro.getFullName();
                    ext.setProfileName(fullname);
                    ext.setFile_type(fileType);

                    File file = new File(messageObject.getPath());
                    // Recordings go out named messageId plus ".mp3"; other types keep the local
                    // file name.
                    if (fileType.equals("recorder")) {
                        ext.setFile_name(messageObject.messageId + ".mp3");
                    } else {
                        ext.setFile_name(file.getName());
                    }


                    // The size is a decimal byte count. For a path that no longer exists,
                    // File.length returns 0, so "0" is sent.
                    ext.setFile_size("" + file.length());
                    ext.setFile_link(fileLink);
                    // Types other than image and video carry the placeholder "0" in place of a
                    // thumbnail.
                    String thumb = "0";
                    ext.setFile_duration(messageObject.duration + "");

                    if (fileType.equals("image") || fileType.equals("video")) {
                        // The thumbnail is loaded by messageId, compressed to JPEG at quality 90
                        // and Base64-encoded. Flag 0 is Base64.DEFAULT, which breaks lines every
                        // 76 characters.
                        Bitmap bm = ImageLoader.loadBitmapFromFile(ApplicationContext.getContext(), messageObject.messageId);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        thumb = Base64.encodeToString(stream.toByteArray(), 0);
                    }
                    ext.setFile_thumb(thumb);
                    msg.addExtension(ext);
                    // The stanza XML and link are written before the send, so the row holds the
                    // complete stanza even when the send below fails.
                    ChatDatabase.getInstance().updateChatFileLinkAndStanza(messageObject.messageId, msg.toXML().toString(), fileLink);
                    // A timeout or XMPP error asks the messaging service to wake, unless it is
                    // already reconnecting. Either way, execution continues and the finished
                    // broadcast is still sent.
                    try {
                        Messages_service.sendMessage(msg);
                    } catch (SocketTimeoutException ex) {
                        if (!Messages_service.reconnecting) {
                            Intent messagesServiceIntent = new Intent(Messages_service.ACTION_LAUNCH_WAKE);
                            context.sendBroadcast(messagesServiceIntent);
                        }
                    } catch (XMPPException ex) {
                        if (!Messages_service.reconnecting) {
                            Intent messagesServiceIntent = new Intent(Messages_service.ACTION_LAUNCH_WAKE);
                            context.sendBroadcast(messagesServiceIntent);
                        }
                    }
                    messageObject.setLink(fileLink);
                    // This broadcast goes through the context argument, while the failure
                    // broadcasts above use the application context.
                    Intent intent = new Intent("ACTION_FILE_UPLOAD_FINISHED_" + StringUtils.parseName(messageObject.userId)).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject);
                    context.sendBroadcast(intent);
                }
            } else {
                ChatDatabase.getInstance().updateFileStatus(messageObject.messageId, FileStatus.FILE_PENDING);
                Intent intent = new Intent("ACTION_FILE_UPLOAD_FAILED_" + StringUtils.parseName(messageObject.userId)).putExtra("BUNDLE_MESSAGE_ID", messageObject.messageId);
                ApplicationContext.getContext().sendBroadcast(intent);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean saveBytesToFile(byte[] array, String filename, String path) {

        File myDir = new File(path);
        // mkdir creates only the last directory level. If the parent is missing, the write below
        // throws and the method returns false; for example, ".../App/Images" needs ".../App" to
        // exist already.
        myDir.mkdir();
        File file = new File(myDir, filename);

        try {
            // createNewFile returns false for an existing file, which is ignored; the
            // FileOutputStream then truncates and overwrites that file.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(array);
                fos.flush();
            } finally {
                fos.close();
            }
            // True is reached only after write, flush and close have all succeeded.
            return true;
        } catch (Exception e) {
            // Any I/O error is logged and reported as false. The stream is closed on that
            // path as well.
            e.printStackTrace();
        }
        return false;

    }

    // Downloads the message's file and saves it under the media folder for its type
    public static void downloadFile(final MessageObject messageObject, final FileDownloadTask task, final String fileType) {
        // The message's fileLink is fetched, and the bytes are saved in onSuccess according to
        // fileType.
        String fileUrl = messageObject.fileLink;
        // The request runs with the application context. Every callback works on the same
        // messageObject, updating its progress and path in place.
        task.get(ApplicationContext.getContext(), fileUrl, new DownloadListener() {
            // Kept per download so that progress broadcasts fire only when the whole-number
            // percentage changes.
            int lastPercent = 0;

            @Override
            public void onProgress(int current, int total) {
                try {
                    // Uses the same long arithmetic as the upload listener. A total of 0 throws,
                    // and the catch below swallows it.
                    int percentage = (int) (current * 100L / total);
                    if (lastPercent != percentage) {
                        lastPercent = percentage;
                        Log.w("percentage", "" + percentage);
                        messageObject.setProgress(percentage);
                        // Like the other handlers here, this one uses the full userId as the
                        // action suffix when the JID has no local part.
                        if (!StringUtils.parseName(messageObject.userId).equals(""))
                            ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_UPDATE_PROGRESSBAR_" + StringUtils.parseName(messageObject.userId)).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject));
                        else
                            ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_UPDATE_PROGRESSBAR_" + messageObject.userId).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String userName = "";
                userName = StringUtils.parseName(messageObject.userId);
                if (userName.equals(""))
                    userName = messageObject.userId;
                String fileName = "";
                // Files are written under the external storage root in a per-type subfolder of the
                // app folder, named by prefix, current milliseconds and extension, for example
                // IMG_<millis>.jpg.
                String rootPath = Environment.getExternalStorageDirectory().toString();
                String path = "";
                FileStatus status = null;
                // An unrecognized fileType leaves status null, so nothing is saved, recorded or
                // broadcast for that download.
                if (fileType.equals("image")) {
                    fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
                    path = rootPath + "/" + MediaFolderNames.appName + "/" + MediaFolderNames.imagesFolder;
                    status = FileStatus.FILE_COMPLETED;
                } else if (fileType.equals("recorder")) {
                    fileName = "REC_" + System.currentTimeMillis() + ".mp3";
                    path = rootPath + "/" + MediaFolderNames.appName + "/" + MediaFolderNames.recorderFolder;
                    // Recordings are marked FILE_PAUSED rather than FILE_COMPLETED, matching what
                    // handleUploadResponse stores for sent recordings.
                    status = FileStatus.FILE_PAUSED;
                } else if (fileType.equals("audio")) {
                    fileName = "AUD_" + System.currentTimeMillis() + ".mp3";
                    path = rootPath + "/" + MediaFolderNames.appName + "/" + MediaFolderNames.audioFolder;
                    status = FileStatus.FILE_COMPLETED;
                } else if (fileType.equals("video")) {
                    fileName = "VID_" + System.currentTimeMillis() + ".mp4";
                    path = rootPath + "/" + MediaFolderNames.appName + "/" + MediaFolderNames.videoFolder;
                    status = FileStatus.FILE_COMPLETED;
                }
                if (status != null) {
                    // After a successful save, the file is handed to the media scanner, the
                    // database row and messageObject get the new path, and a finished broadcast is
                    // sent.
                    boolean saveResult = saveBytesToFile(bytes, fileName, path);
                    if (saveResult) {
                        scanMediaFile(path + "/" + fileName);
                        ChatDatabase.getInstance().updateFilePathAndStatus(messageObject.messageId, status, path + "/" + fileName);
                        messageObject.setPath(path + "/" + fileName);
                        // A sticky broadcast persists after it is sent, so a receiver registered
                        // later still gets the last finished download for this user.
                        ApplicationContext.getContext().sendStickyBroadcast(new Intent("ACTION_FILE_DOWNLOAD_FINISHED_" + userName).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject));
                    } else {
                        // A failed write returns the row to FILE_PENDING and sends the failure
                        // broadcast. No error dialog is shown, unlike onFailure.
                        ChatDatabase.getInstance().updateFileStatus(messageObject.messageId, FileStatus.FILE_PENDING);
                        ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_DOWNLOAD_FAILED_" + userName).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject));

                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable t) {
                String userName = "";
                // Like the other handlers, this one falls back to the full userId when parseName
                // is empty.
                userName = StringUtils.parseName(messageObject.userId);
                if (userName.equals(""))
                    userName = messageObject.userId;
                // A network failure first resets the row and broadcasts the failure, then asks the
                // chat screen to show a dialog titled with the app name and the download_error
                // text.
                ChatDatabase.getInstance().updateFileStatus(messageObject.messageId, FileStatus.FILE_PENDING);
                ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_DOWNLOAD_FAILED_" + userName).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject));
                String errorMsg = ApplicationContext.getContext().getResources().getString(R.string.download_error);
                ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_SHOW_ACTION_DIALOG_" + userName).putExtra("BUNDLE_DIALOG_TITLE", ApplicationContext.getContext().getResources().getString(R.string.app_name)).putExtra("BUNDLE_DIALOG_MESSAGE", errorMsg));

            }

            @Override
            public void onFinish() {
                super.onFinish();
                Log.e("download", "onFinish");
                // The task is removed once the download ends, whether it succeeded or failed;
                // onCancel below removes it too.
                activeTasks.remove(messageObject.messageId);
                Log.e("mediaTasks", "" + activeTasks.size());
            }

            @Override
            public void onCancel() {
                super.onCancel();
                Log.e("download", "onCancel");
                activeTasks.remove(messageObject.messageId);
                Log.e("mediaTasks", "" + activeTasks.size());
                // A cancelled download is reported exactly like a failed one, with the row back at
                // FILE_PENDING.
                ChatDatabase.getInstance().updateFileStatus(messageObject.messageId, FileStatus.FILE_PENDING);
                if (!StringUtils.parseName(messageObject.userId).equals(""))
                    ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_DOWNLOAD_FAILED_" + StringUtils.parseName(messageObject.userId)).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject));
                else
                    ApplicationContext.getContext().sendBroadcast(new Intent("ACTION_FILE_DOWNLOAD_FAILED_" + messageObject.userId).putExtra("BUNDLE_MESSAGE_OBJECT", messageObject));
            }

            @Override
            public void onStart() {
                super.onStart();
                Log.e("download", "onStart");
                // Registers the running task under messageId for the length of the download.
                activeTasks.put(messageObject.messageId, task);
                Log.e("mediaTasks", "" + activeTasks.size());

            }
        });
        task.setEnableRedirects(true);

    }

    // Returns the media duration in ms for a raw resource id, a path or a File; 0 on error
    public static long getMediaDuration(Context context, Object resId) {
        // An int holds the duration, which the method then returns as a long.
        int duration = 0;
        MediaPlayer mp = new MediaPlayer();
        try {

            // Dispatch is on the exact runtime class. A subclass of File, or any other type, sets
            // no data source, so prepare throws and 0 is returned. A null argument also ends in 0.
            Class<?> cls = resId.getClass();
            if (cls == Integer.class) {
                // A raw resource needs its file descriptor plus offset and length, because it is
                // read from inside the package file rather than as a separate file.
                AssetFileDescriptor afd = context.getResources().openRawResourceFd((Integer) resId);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed even when setDataSource throws.
                    afd.close();
                }
            } else if (cls == String.class) {
                mp.setDataSource((String) resId);
            } else if (cls == File.class) {
                mp.setDataSource(((File) resId).getAbsolutePath());
            }
            mp.prepare();
            // MediaPlayer reports -1 when no duration is available, and that value is returned
            // unchanged.
            duration = mp.getDuration();

        } catch (Exception ex) {
        } finally {
            // The player is released on every path, including after an exception, so no native
            // player outlives the call.
            mp.release();
        }
        return duration;

    }

}
