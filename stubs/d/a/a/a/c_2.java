// Stand-in for an obfuscated outside call that no registry serves and nothing in the project
// explains. It does nothing.
package d.a.a.a;

import android.content.Context;

public class c_2 {

    public static void x(Context context) {
    }
}
