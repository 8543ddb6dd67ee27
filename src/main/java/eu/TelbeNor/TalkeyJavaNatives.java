/*
 * Declares native methods through which the activity passes shared content and attachments.
 */
package eu.TelbeNor;

class TalkeyJavaNatives
{
    public static native void viewContent(byte[] data, String data_uri);

    public static native boolean newEmailAttAdd(String uri);

    public static native void newEmailAttShow();
}
