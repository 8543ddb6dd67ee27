// Stand-in for Qt for Android's activity (a host framework class that no registry serves).
// The real one loads the Qt libraries and the native core; here it is a plain Activity.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
