package eu.TelbeNor;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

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
 * as ACTION_VIEW of another app's content uri for it, and prints what reached the native side.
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

        Robolectric.buildContentProvider(OtherAppProvider.class).create("other.app");
        Uri uri = OtherAppProvider.uri(new File(System.getProperty("file")));
        app.newIntent(new Intent(Intent.ACTION_VIEW, uri));

        byte[] data = ShadowTalkeyJavaNatives.viewedData;
        System.out.println("viewContent: " + (data == null ? "not called" :
                data.length + " bytes, name " + ShadowTalkeyJavaNatives.viewedName));
    }
}
