// Stand-in for droid-fu's application class, which no registry serves: SimpleSalatApplication
// needs only an Application under this name.
package com.github.droidfu;

import android.app.Application;

public class DroidFuApplication extends Application {
}
