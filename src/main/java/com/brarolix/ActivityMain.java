package com.brarolix;

import android.app.Activity;

public class ActivityMain extends Activity {
}
