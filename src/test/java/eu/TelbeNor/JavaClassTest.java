/*
 * Exercises the JavaClass activity under Robolectric, checking what its static entry points and
 * its handling of view and share intents do to the Android framework and to the native core. The
 * core is replaced by the ShadowTalkeyJavaNatives shadow, whose static fields record what reached
 * it, and the key store is replaced by AndroidKeyStoreStandIn. setUp resets that static state
 * before each test, because static fields outlive a single test. Each test starts the activity
 * first through launch or start before calling JavaClass. chooserTarget and openUrl then read back
 * the intents the activity started.
 */
package eu.TelbeNor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.TelbeNor.stubs.AndroidKeyStoreStandIn;
import eu.TelbeNor.stubs.ShadowTalkeyJavaNatives;

@RunWith(RobolectricTestRunner.class)
public class JavaClassTest
{
    /**
     * A path outside every directory the app's FileProvider shares, used to check the refusal
     * results (null from getFileContent, 0 from saveBackup and openUrl).
     */
    private static final String OUTSIDE = "/outside/the/provider/paths.txt";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // Each test has a data dir of its own, unlike a process: forget the roots of the last one.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // encryptedDataDecryptsWithItsIvOnly needs a provider registered as AndroidKeyStore.
        // install removes any provider of that name before adding its own, so providers don't pile
        // up from test to test.
        AndroidKeyStoreStandIn.install();
        // The shadow's fields are static and survive from one test to the next. Clearing them lets
        // a test tell "never called" (null, empty, 0) apart from a value a previous test left
        // behind.
        ShadowTalkeyJavaNatives.viewedData = null;
        ShadowTalkeyJavaNatives.viewedName = null;
        ShadowTalkeyJavaNatives.attachments.clear();
        ShadowTalkeyJavaNatives.attachmentsShown = 0;
    }

    private static ActivityController<JavaClass> start(Intent intent)
    {
        // setup() drives create, start, postCreate, resume and visible, so the intent has already
        // been handled when this returns.
        return Robolectric.buildActivity(JavaClass.class, intent).setup();
    }

    private static JavaClass launch()
    {
        // A plain launcher intent carries no data, so nothing should reach the core from it.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private File file(String name, String text) throws Exception
    {
        // Files land in the app's files directory, which lies under the provider paths; that is
        // why getFileContent and saveBackup accept them.
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private Uri uri(File file)
    {
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths, so only files made by file() belong here.
        return FileProvider.getUriForFile(context, "eu.TelbeNor.provider", file);
    }

    private static Intent chooserTarget(JavaClass activity, String title)
    {
        // Pops the next started activity, so each call consumes one; with nothing started it
        // returns null and the next line throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser only wraps the real ACTION_SEND, so the assertions go on this inner intent.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        return target;
    }

    private static Intent send(Uri stream)
    {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, stream);
    }

    @Test
    public void launchesWithSplashThemeAndIsTheLaunchActivity()
    {
        JavaClass activity = launch();
        // The theme comes from the manifest entry of JavaClass, since no code in the test sets
        // one.
        assertEquals(R.style.splashScreenTheme, (int) shadowOf(activity).callGetThemeResId());
        // The package manager resolves MAIN/LAUNCHER from the manifest, which proves JavaClass is
        // the app's entry activity.
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("eu.TelbeNor");
        assertEquals(JavaClass.class.getName(), launcher.getComponent().getClassName());
    }

    @Test
    public void viewedFileReachesTheCoreOnStartAndOnNewIntent() throws Exception
    {
        // Without this registration the content resolver could not open other.app uris, and no
        // view would reach the core.
        Robolectric.buildContentProvider(OtherAppProvider.class).create("other.app");
        // Worked case: first.txt holds "abc", so the core gets those 3 bytes and the display name
        // first.txt, which OtherAppProvider takes from the uri's last path segment.
        ActivityController<JavaClass> app = start(new Intent(Intent.ACTION_VIEW, OtherAppProvider.uri(file("first.txt", "abc"))));
        assertArrayEquals("abc".getBytes(), ShadowTalkeyJavaNatives.viewedData);
        assertEquals("first.txt", ShadowTalkeyJavaNatives.viewedName);

        app.newIntent(new Intent(Intent.ACTION_VIEW, OtherAppProvider.uri(file("second.txt", "defg"))));
        assertArrayEquals("defg".getBytes(), ShadowTalkeyJavaNatives.viewedData);
        assertEquals("second.txt", ShadowTalkeyJavaNatives.viewedName);

        // An empty file leaves viewedName at second.txt, so zero bytes are never handed to the
        // core.
        app.newIntent(new Intent(Intent.ACTION_VIEW, OtherAppProvider.uri(file("empty.txt", ""))));
        assertEquals("second.txt", ShadowTalkeyJavaNatives.viewedName);

        // the app's own files are not another app's to hand over; a view without data has none
        app.newIntent(new Intent(Intent.ACTION_VIEW, uri(file("own.txt", "private"))));
        assertEquals("second.txt", ShadowTalkeyJavaNatives.viewedName);
        // Nothing is asserted here; a view without data must simply not throw.
        app.newIntent(new Intent(Intent.ACTION_VIEW));
    }

    @Test
    public void sharedAttachmentIsTakenUnlessItIsTheAppsOwn() throws Exception
    {
        // Nothing registers other.app in this test, yet the uri string is added and the list is
        // shown once.
        ActivityController<JavaClass> app = start(send(Uri.parse("content://other.app/mail/1")));
        assertEquals(Arrays.asList("content://other.app/mail/1"), ShadowTalkeyJavaNatives.attachments);
        assertEquals(1, ShadowTalkeyJavaNatives.attachmentsShown);

        // Both the app's own provider uri and a file uri into its data directory are refused.
        // attachmentsShown stays 1, so show is not called when nothing was added.
        app.newIntent(send(uri(file("own.txt", "x"))));
        app.newIntent(send(Uri.fromFile(new File(context.getApplicationInfo().dataDir, "files/own.txt"))));
        assertEquals(1, ShadowTalkeyJavaNatives.attachments.size());
        assertEquals(1, ShadowTalkeyJavaNatives.attachmentsShown);
    }

    @Test
    public void severalSharedAttachmentsAreTakenButTheAppsOwn() throws Exception
    {
        // Worked case: of five uris, three are the app's own (its provider uri, the same uri with
        // a 0@ user prefix, and a file uri under its data directory). Only the other two are kept,
        // in order, and the list is shown once for the whole batch.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                Uri.parse("content://other.app/mail/1"),
                uri(file("own.txt", "x")),
                Uri.parse("content://0@eu.TelbeNor.provider/files/own.txt"),
                Uri.fromFile(new File(context.getApplicationInfo().dataDir, "cache/own.txt")),
                Uri.parse("file:///sdcard/photo.jpg")));
        start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals(Arrays.asList("content://other.app/mail/1", "file:///sdcard/photo.jpg"),
                ShadowTalkeyJavaNatives.attachments);
        assertEquals(1, ShadowTalkeyJavaNatives.attachmentsShown);
    }

    @Test
    public void getFileContentReadsFilesUnderTheProviderPathsOnly() throws Exception
    {
        launch();
        // A file under the provider paths gives its bytes, while OUTSIDE gives null rather than an
        // exception.
        assertArrayEquals("abc".getBytes(), JavaClass.getFileContent(file("a.txt", "abc").getPath()));
        assertNull(JavaClass.getFileContent(OUTSIDE));
    }

    @Test
    public void readContentAndFileNameOfAContentUri() throws Exception
    {
        launch();
        String uri = uri(file("note.txt", "abc")).toString();
        assertArrayEquals("abc".getBytes(), JavaClass.readContent(uri));
        assertEquals("note.txt", JavaClass.getFileNameFromUrl(uri));
        // An authority that no provider serves gives an empty name, not null.
        assertEquals("", JavaClass.getFileNameFromUrl("content://nobody.here/x"));
    }

    @Test
    public void saveBackupOffersTheFileToShare() throws Exception
    {
        JavaClass activity = launch();
        File backup = file("backup.db", "data");
        assertEquals(1, JavaClass.saveBackup(backup.getPath()));
        Intent target = chooserTarget(activity, "Save backup");
        assertEquals("*/*", target.getType());
        // Equality with uri(backup) means the same provider authority and path, so the share goes
        // through FileProvider rather than a file uri.
        assertEquals(uri(backup), target.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals(0, JavaClass.saveBackup(OUTSIDE));
    }

    /**
     * Runs JavaClass.openUrl on its own thread while this thread keeps idling the main looper. A
     * call that posts work to the main thread and waits for it can therefore finish instead of
     * blocking. The result stays -1 if the call threw.
     */
    private static int openUrl(String path, String type) throws Exception
    {
        AtomicInteger result = new AtomicInteger(-1);
        Thread caller = new Thread(() -> result.set(JavaClass.openUrl(path, type)));
        caller.start();
        while (caller.isAlive())
        {
            // Idling runs whatever was posted to the main looper, and join(10) bounds each wait,
            // so the loop checks back every 10 ms until the caller ends.
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
        return result.get();
    }

    @Test
    public void openUrlViewsTheFileWithTheGivenOrExtensionsType() throws Exception
    {
        JavaClass activity = launch();
        // The shadow MimeTypeMap only knows mappings added here, so the pdf type would be unknown
        // without this line.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File doc = file("doc.pdf", "%PDF");

        // An empty type makes openUrl fall back to the type of the file's extension, here
        // application/pdf.
        assertEquals(1, openUrl(doc.getPath(), ""));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri(doc), view.getData());
        assertEquals("application/pdf", view.getType());
        // Masking checks only that both flags are set; the intent may carry others.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        assertEquals(flags, view.getFlags() & flags);

        // A given type wins over the extension's type.
        assertEquals(1, openUrl(doc.getPath(), "text/plain"));
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());

        assertEquals(0, openUrl(OUTSIDE, ""));
    }

    @Test
    public void notifyPostsNotificationOneAndReplacesItsText()
    {
        launch();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both calls use notification id 1, so the second replaces the first, which leaves one
        // notification showing the text "second".
        JavaClass.notify("first");
        JavaClass.notify("second");
        assertEquals(1, shadowOf(manager).size());
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("second", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        // Tapping the notification must bring back JavaClass itself.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(JavaClass.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void deviceFacts()
    {
        launch();
        // Sets a known ANDROID_ID so that getDeviceId has a value to compare against.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
        assertEquals("0123abcd", JavaClass.getDeviceId(0));
        assertEquals(Build.MODEL, JavaClass.getDeviceType(0));
        assertEquals(Build.VERSION.SDK_INT, JavaClass.getSdkVersion(0));
    }

    @Test
    public void vibratesAndTellsWhetherTheRingerIsSilent()
    {
        launch();
        JavaClass.vibrate(120);
        assertEquals(120, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A normal ringer gives 1 and silent gives 0; vibrate mode is not checked.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(1, JavaClass.getVibrationSettings(0));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(0, JavaClass.getVibrationSettings(0));
    }

    @Test
    public void sendAttachmentWritesTheCacheFileAndOffersAnEmailOrAShare() throws Exception
    {
        JavaClass activity = launch();
        byte[] data = {1, 2, 3};
        assertEquals(0, JavaClass.sendAttachment(data, "me@x.eu", "a@x.eu,b@x.eu", "c@x.eu", "d@x.eu",
                "Subject", "Text", "<b>Text</b>", false, "Send"));
        // The attachment bytes are written to the fixed cache file Talkey.mtm, and the stream
        // extra is that file's provider uri.
        File cached = new File(context.getCacheDir(), "Talkey.mtm");
        assertArrayEquals(data, Files.readAllBytes(cached.toPath()));
        Intent mail = chooserTarget(activity, "Send");
        assertEquals("vnd.android.cursor.dir/email", mail.getType());
        assertArrayEquals(new String[] {"a@x.eu", "b@x.eu"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@x.eu"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] {"d@x.eu"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("<b>Text</b>", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertEquals(uri(cached), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals(0, JavaClass.sendAttachment(data, "", "", "", "", "", "", "", true, "Share"));
        Intent share = chooserTarget(activity, "Share");
        assertEquals("*/*", share.getType());
        assertNull(share.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(uri(cached), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void restartAppStartsTheLaunchActivityInANewTaskThenExits()
    {
        launch();
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into an exception so the test process survives. The empty
        // checkPermission allows everything else, including restoring the previous manager.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission permission)
            {
            }

            @Override
            public void checkExit(int status)
            {
                // The status is put into the message so the assertion can check for exit 0.
                throw new SecurityException("exit " + status);
            }
        });
        try
        {
            JavaClass.restartApp();
            // This line is only reached if restartApp returned without exiting.
            fail("the process should have ended");
        } catch (SecurityException expected)
        {
            assertEquals("exit 0", expected.getMessage());
        } finally
        {
            // The previous manager must be restored, or later tests and the runner itself could
            // not exit.
            System.setSecurityManager(previous);
        }
        // The restart is started from the application, not the activity, so it is read from the
        // application's shadow.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JavaClass.class.getName(), restart.getComponent().getClassName());
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // drops the old task.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
    }

    @Test
    public void moveAppToBackMovesTheTaskBack()
    {
        JavaClass activity = launch();
        JavaClass.moveAppToBack();
        // Checks that moveAppToBack moved the launched activity's task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void encryptedDataDecryptsWithItsIvOnly()
    {
        launch();
        byte[] secret = "password".getBytes();
        byte[] encrypted = JavaClass.encryptData(secret);
        byte[] iv = JavaClass.getEncryptIv(0);
        // Decryption with the IV from getEncryptIv returns the original bytes. A different IV of
        // the same length makes decryptData return null rather than other bytes.
        assertArrayEquals(secret, JavaClass.decryptData(encrypted, iv));
        assertNull(JavaClass.decryptData(encrypted, new byte[iv.length]));
    }
}
