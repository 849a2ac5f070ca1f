/*
 * Declares an empty activity that adds nothing to the platform Activity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

public class PostCallActivity extends Activity
{

}
