package eu.TelbeNor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaClassTest
{
    private static JavaClass launch()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(JavaClass.class, intent).setup().get();
    }

    @Test
    public void launchesWithSplashThemeAndIsTheLaunchActivity()
    {
        JavaClass activity = launch();
        assertEquals(R.style.splashScreenTheme, (int) shadowOf(activity).callGetThemeResId());
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("eu.TelbeNor");
        assertEquals(JavaClass.class.getName(), launcher.getComponent().getClassName());
    }
}
