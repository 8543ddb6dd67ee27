/*
 * Connects a Qt-based app to Android services by running as its activity and by offering static
 * helper methods to the rest of the program. Incoming VIEW, SEND and SEND_MULTIPLE intents go
 * through actionViewProcess, which filters out URIs that point back into the app with
 * isAppPrivateUri and then passes the content or URIs to the native methods in TalkeyJavaNatives.
 * Most static helpers reach Android through m_instance, which the constructor sets, so the
 * activity must exist before they are called. These helpers read files and content URIs, open the
 * share or email chooser, open files, post notifications, report device details and hand
 * encryption to MyKeystore. openUrl blocks its caller until the UI thread has tried to start a
 * viewer.
 */
package eu.TelbeNor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.qtproject.qt5.android.bindings.QtActivity;

public class JavaClass extends QtActivity
{
    /**
     * Set by the constructor and read by most static methods here, so those calls depend on the
     * activity having been created first.
     */
    public static JavaClass m_instance;
    /**
     * Created together with m_builder on the first notify call and reused after that; while it is
     * still null, that setup has not happened yet.
     */
    private static NotificationManager m_notificationManager;
    private static Notification.Builder m_builder;
    public JavaClass()
    {
        m_instance = this;
        log("JavaClass: init... ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The splash theme is set before super.onCreate so that it applies to the window the
        // superclass builds.
        setTheme(R.style.splashScreenTheme);
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        log("onCreate: " + i.getAction());
        // Only the launching intent is handled here; later intents sent to the running activity
        // come through onNewIntent.
        actionViewProcess(i);
    }

    @Override
    public void onNewIntent (Intent i)
    {
        super.onNewIntent(i);
        log("onNewIntent: " + i.getAction());
        actionViewProcess(i);
    }

    /**
     * Each branch runs only for its matching action, so an intent carrying any other action does
     * nothing.
     */
    private void actionViewProcess(Intent i)
    {
        String action =  i.getAction();
        // Intents without an action, such as the one notify builds to reopen this activity, stop
        // here.
        if (null == action) return;
        String type =  i.getType();

        log ("+++ ACTION:"+  action);
        log ("+++ FILE TYPE:"+  type);
        if (Intent.ACTION_VIEW.equals(action))
        {
            Uri data_uri = i.getData();
            // A null data URI also counts as private, so an intent with no data ends here.
            if (isAppPrivateUri(data_uri)) return;
            log(data_uri.toString());
            byte[] data = importData(data_uri);
            String attachmentName = getFileNameFromUrl(data_uri.toString());
            log("Import finish data length: " + data.length);
            // importData returns an empty array when it cannot read, so native code only receives
            // content that was actually read.
            if(data.length > 0)
                TalkeyJavaNatives.viewContent(data, attachmentName);
        }
        if (Intent.ACTION_SEND.equals(action))
        {
            Uri file_uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
            if (isAppPrivateUri(file_uri)) return;
            String filename = file_uri.toString();
            log ("+++ SEND:"+  filename);
            // The attachment view is shown only if native code accepted the URI.
            if (TalkeyJavaNatives.newEmailAttAdd(filename))
                TalkeyJavaNatives.newEmailAttShow();
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> files = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (files == null) return;
            for (Uri file_uri : files) {
                // Rejected URIs are skipped and the rest are still added; newEmailAttShow runs
                // afterwards even if none were added.
                if (isAppPrivateUri(file_uri)) continue;
                String filename = file_uri.toString();
                log("+++ SEND:" + filename);
                TalkeyJavaNatives.newEmailAttAdd(filename);
            }
            TalkeyJavaNatives.newEmailAttShow();
        }
    }

    /**
     * Returns true for URIs the app must not import from itself: null URIs, its own FileProvider
     * authority, and file paths inside its data directory. Unreadable paths are refused as well.
     */
    private boolean isAppPrivateUri(Uri uri)
    {
        if (uri == null) return true;
        String scheme = uri.getScheme();
        if (scheme != null && "content".equalsIgnoreCase(scheme))
        {
            String authority = uri.getAuthority();
            if (authority == null) return false;
            authority = authority.substring(authority.lastIndexOf('@') + 1);
            return "eu.TelbeNor.provider".equalsIgnoreCase(authority);
        }
        // A URI without a scheme is treated like a plain file path.
        if (scheme == null || "file".equalsIgnoreCase(scheme))
        {
            String path = uri.getPath();
            if (path == null) return true;
            try {
                // Canonical paths resolve ".." and symbolic links, so a path that climbs out of
                // another folder and back into the data directory is still caught.
                String target = new File(path).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                // The appended separator stops prefix matches between sibling folders: with
                // dataDir /d/app, the path /d/app2/x is not matched, while /d/app/x is.
                return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                // If a path cannot be resolved it is treated as private and refused.
                return true;
            }
        }
        // Other schemes, such as http, or content URIs of other providers are not treated as
        // private.
        return false;
    }

    /**
     * Turns a file path into a URI of the app's FileProvider and reads it through the content
     * resolver. Returns null if that conversion throws, and an empty array if the read itself
     * fails.
     */
    public static byte[] getFileContent(String path)
    {
        log ("+++ READ CONTENT:"+  path);
        byte[] data = null;

        try {
            m_instance.getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            File file = new File(path);
            Uri contentUri = FileProvider.getUriForFile(m_instance.getApplicationContext()
                    , "eu.TelbeNor.provider", file);
            data = m_instance.importData(contentUri);
            log ("+++ READ CONTENT  BYTES:"+  data.length);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Parses the string as a URI and reads it. The result is never null, because importData
     * returns an empty array on failure.
     */
    public static byte[] readContent(String data_uri)
    {
        log ("+++ READ CONTENT:"+  data_uri);
        Uri uri  = Uri.parse( data_uri );
        byte[] data = m_instance.importData(uri);
        log ("+++ READ CONTENT  BYTES:"+  data.length);

        return data;
    }

    /**
     * Copies the whole stream into memory and returns it. A null stream or any exception gives an
     * empty array, never null.
     */
    private byte[] importData (Uri uri)
    {
        byte[] bytes = {};
        InputStream is = null;
        try
        {
            log("Intent data import start");

            ContentResolver cr = getContentResolver();

            is = cr.openInputStream(uri);
            if ( null != is)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];

                // Reads in blocks of up to 1024 bytes, so 2500 bytes arrive as 1024, 1024 and 452.
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                buffer.flush();
                bytes = buffer.toByteArray();
                return bytes;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try { if (null != is) is.close(); } catch (IOException e) { }
        }
        return bytes;
    }

    /**
     * Asks the content resolver for the display name of the URI. It stays an empty string when
     * there is no row, no cursor, or any exception.
     */
    public static String getFileNameFromUrl(String url)
    {
        String attachmentName = "";
        Cursor cursor = null;
        try
        {
            Uri uri  = Uri.parse(url);
            cursor = m_instance
                    .getApplicationContext()
                    .getContentResolver()
                    .query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                attachmentName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }

            log("Attachment name: " + attachmentName);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (cursor != null) cursor.close();
        }

        return attachmentName;
    }

    private static void log(String err)
    {
        Log.d("JavaClass", err);
    }

    /**
     * Offers the backup file through the share chooser. Returns 1 once the chooser has been
     * started and 0 if anything throws, for example a path the FileProvider does not cover.
     */
    public static int saveBackup (String file)
    {
        try {
            File backupFile = new File (file);

            Uri contentUri = FileProvider.getUriForFile(m_instance.getApplicationContext()
                    , "eu.TelbeNor.provider", backupFile);

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("*/*");
            // add the attachment by specifying a reference to our custom ContentProvider
            // and the specific file of interest
            emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

            m_instance.startActivity(Intent.createChooser(emailIntent, "Save backup"));

            return 1;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Shared between the caller of openUrl and the UI-thread runnable; it is read only after that
     * runnable has notified.
     */
    static boolean openUrlResult = false;
    public static int openUrl(final String path, final String mimeType)
    {
        openUrlResult = false;

        Runnable run_OpenUrl = new Runnable() {
            @Override
            public void run()
            {
                try {
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    File file = new File(path);

                    String type = mimeType;
                    // With an empty mimeType, the type comes from the lowercased extension, so
                    // "Report.PDF" looks up "pdf". A name without a dot makes lastIndexOf return
                    // -1, and the whole name is then used as the extension.
                    if (type.length() == 0)
                    {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
                        type = mime.getMimeTypeFromExtension(ext);
                    }

                    Uri contentUri = FileProvider.getUriForFile(m_instance.getApplicationContext()
                            , "eu.TelbeNor.provider", file);
                    intent.setDataAndType(contentUri, type);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    m_instance.startActivity(intent);
                    openUrlResult = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    openUrlResult = false;
                }

                // Inside the anonymous class, this is the run_OpenUrl object itself, so this
                // notify wakes the caller waiting on it.
                synchronized (this)
                {
                    notify();
                }
            }
        };

        // block the caller until the UI thread has tried to start the viewer
        synchronized (run_OpenUrl) {
            // Because the post happens while the lock is held, the UI thread cannot reach notify
            // before wait has released the monitor, so the wake-up is not lost.
            m_instance.runOnUiThread(run_OpenUrl);
            try {
                run_OpenUrl.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                openUrlResult = false;
            }
        }

        if(openUrlResult)
            return 1;

        return 0;
    }

    /**
     * Posts or updates a single auto-cancelling notification showing text. The manager and builder
     * are created once, and the builder is reused with new text on each call.
     */
    public static void notify(String text)
    {
        if (null == m_notificationManager)
        {
            m_notificationManager = (NotificationManager)m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
            m_builder = new Notification.Builder(m_instance);

            m_builder.setSmallIcon(R.drawable.icon);
            m_builder.setContentTitle("Talkey");
        }

        Intent resultIntent = new Intent(m_instance, JavaClass.class);
        // CLEAR_TOP with SINGLE_TOP brings back the running activity, which receives the intent in
        // onNewIntent; having no action, it is ignored there.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                m_instance,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        m_builder.setContentIntent(resultPendingIntent);

        m_builder.setContentText(text);
        Notification n = m_builder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1 makes each call replace the previous notification rather than add
        // another.
        m_notificationManager.notify(1, n);
    }

    /**
     * The argument is not used.
     */
    public static String getDeviceId(int x)
    {
        return Settings.Secure.getString(m_instance.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceType(int x)
    {
        return Build.MODEL;
    }

    public static int getSdkVersion(int x)
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Vibrator.vibrate takes the duration in milliseconds.
     */
    public static void vibrate(int time)
    {
        Vibrator v = (Vibrator) m_instance.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(time);
    }

    /**
     * Writes data to a cache file and opens a chooser, either as a generic share or as an email
     * with recipients and text. Returns 0 after the chooser starts; 1, 2 and 3 mean delete, create
     * and write failed.
     */
    public static int sendAttachment(byte[] data
                                    ,String from
                                    ,String toList
                                    ,String ccList
                                    ,String bccList
                                    ,String subject
                                    ,String message
                                    ,String messageHtml
                                    ,boolean shareInsteadSend
                                    ,String shareLabel
                                    )
    {
        // Each call reuses the same file name, so it overwrites the previous attachment.
        File file = new File(m_instance.getCacheDir(), "Talkey.mtm");

        try
        {
            if (file.exists() && !file.delete())
            {
                Log.d("sendAttachment: delete failed", file.getAbsolutePath());
                return 1;
            }
            if (!file.createNewFile())
            {
                Log.d("sendAttachment:cannot create file", file.getAbsolutePath());
                return 2;
            }
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(data);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return 3;
        }
        Log.d("filelocation", file.getAbsolutePath());
        Uri contentUri = FileProvider.getUriForFile(m_instance.getApplicationContext()
                , "eu.TelbeNor.provider", file);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        if (shareInsteadSend)
        {
            emailIntent.setType("*/*");
        }
        else
        {
            // set the type to 'email'
            emailIntent.setType("vnd.android.cursor.dir/email");

            // Lists are split on commas, so "a,b" gives two recipients; an empty string gives one
            // empty entry.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, toList.split(","));
            emailIntent.putExtra(Intent.EXTRA_CC, ccList.split(","));
            emailIntent.putExtra(Intent.EXTRA_BCC, bccList.split(","));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, messageHtml);
        }
        // add the attachment by specifying a reference to our custom ContentProvider
        // and the specific file of interest
        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        m_instance.startActivity(Intent.createChooser(emailIntent, shareLabel));

        return 0;
    }

    /**
     * Returns 0 only in silent mode; normal and vibrate modes both return 1. The argument is not
     * used.
     */
    public static int getVibrationSettings(int id)
    {
        AudioManager audioManager = (AudioManager)m_instance.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
             return 0;
        return 1;
    }

    public static void restartApp()
    {
        Context context = m_instance.getApplicationContext();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Starts the launcher activity in a cleared task, then ends the process so that the app
        // starts again from scratch.
        Intent mainIntent = Intent.makeRestartActivityTask(launchIntent.getComponent());
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }
    public static void moveAppToBack ()
    {
        m_instance.moveTaskToBack(true);
    }

    /**
     * Returns null on failure; getEncryptIv must be called before the next encryption to obtain
     * the IV this ciphertext needs.
     */
    public static byte[] encryptData (byte[] data)
    {
        return MyKeystore.getInstance().Encrypt(data);
    }

    public static byte[] decryptData (byte[] encryptedPassword, byte[] iv)
    {
        return MyKeystore.getInstance().Decrypt(encryptedPassword, iv);
    }

    /**
     * Returns the IV of the most recent encryptData call, or null if none has succeeded.
     */
    public static byte[] getEncryptIv (int unused)
    {
        return MyKeystore.getInstance().GetIv();
    }
}
