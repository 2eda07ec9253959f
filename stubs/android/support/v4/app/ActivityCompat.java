// Stand-in for the support library's ActivityCompat (android.support.v4.app.ActivityCompat): its
// permission check is ContextCompat's.
package android.support.v4.app;

import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
