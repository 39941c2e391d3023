// Stand-in for Play Core's SplitCompatApplication: a plain Application, as every module here ships in the base.
package com.google.android.play.core.splitcompat;

import android.app.Application;

public class SplitCompatApplication extends Application {
}
