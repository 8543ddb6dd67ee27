// Stand-in for the app's native core (the host) behind TalkeyJavaNatives: a Robolectric shadow,
// named by shadows= in robolectric.properties. It keeps what the Java side handed to it.
package eu.TelbeNor.stubs;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "eu.TelbeNor.TalkeyJavaNatives")
public class ShadowTalkeyJavaNatives
{
    public static byte[] viewedData;
    public static String viewedName;
    public static final List<String> attachments = new ArrayList<>();
    public static int attachmentsShown;

    @Implementation
    protected static void viewContent(byte[] data, String data_uri)
    {
        viewedData = data;
        viewedName = data_uri;
    }

    @Implementation
    protected static boolean newEmailAttAdd(String uri)
    {
        attachments.add(uri);
        return true;
    }

    @Implementation
    protected static void newEmailAttShow()
    {
        attachmentsShown++;
    }
}
