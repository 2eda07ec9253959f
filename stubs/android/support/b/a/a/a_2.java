// Stand-in for an unidentified support-library logger that the sources name only in obfuscated
// form (android.support.b.a.a.a_2): made with a tag, a() logs one line under that tag.
package android.support.b.a.a;

import android.util.Log;

public class a_2 {
    private final String tag;

    public a_2(String tag) {
        this.tag = tag;
    }

    public void a() {
        Log.d(tag, "log");
    }
}
