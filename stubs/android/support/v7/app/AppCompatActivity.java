// Stand-in for the Android support library class of the same name: a plain framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    // The support library's own fragment manager is not served; the framework one finds the
    // fragments the layouts declare.
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
