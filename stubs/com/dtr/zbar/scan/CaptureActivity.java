// Stand-in for the scanner (TEMPORARY skeleton; the card work replaces it).
package com.dtr.zbar.scan;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
