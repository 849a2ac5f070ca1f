/*
 * Declares an Activity subclass that adds nothing to a plain Activity.
 */
package com.peltadex.android.horizoncalllibrary.widget;

import android.app.Activity;

public class HorizonAppWidgetConfigure extends Activity
{
}
