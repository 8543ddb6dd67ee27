package eu.TelbeNor;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import eu.TelbeNor.stubs.AndroidKeyStoreStandIn;
import eu.TelbeNor.stubs.ShadowTalkeyJavaNatives;

/**
 * Starts the app as Android would, under Robolectric: run it with
 * {@code mvn -q test -Dtest=Start -Dfile=<path>}. It hands the running JavaClass the named file
 * (copied into the app's files dir) as ACTION_VIEW of its content uri, and prints what reached
 * the native side.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        AndroidKeyStoreStandIn.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<JavaClass> app = Robolectric.buildActivity(JavaClass.class, launch).setup();

        File source = new File(System.getProperty("file"));
        File copy = new File(app.get().getFilesDir(), source.getName());
        Files.copy(source.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Uri uri = Uri.parse("content://eu.TelbeNor.provider/files/" + Uri.encode(copy.getName()));
        app.newIntent(new Intent(Intent.ACTION_VIEW, uri));

        byte[] data = ShadowTalkeyJavaNatives.viewedData;
        System.out.println("viewContent: " + (data == null ? "not called" :
                data.length + " bytes, name " + ShadowTalkeyJavaNatives.viewedName));
    }
}
