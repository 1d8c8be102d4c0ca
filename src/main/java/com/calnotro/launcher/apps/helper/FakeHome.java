/*
 * An empty Activity subclass that adds nothing to what Activity already provides.
 */
package com.calnotro.launcher.apps.helper;

import android.app.Activity;

public class FakeHome extends Activity
{

}
