// Stand-in for AndroidX AppCompat's AppCompatActivity: AppCompat is served only as an AAR with its
// own themes, so the app's activity runs on the platform Activity and its platform fragments.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
