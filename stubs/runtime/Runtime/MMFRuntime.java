// Stand-in for the game runtime: the Activity the game runs in, with only the members that the
// extensions use. It asks the system for runtime permissions and answers the extension's request.
package Runtime;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MMFRuntime extends Activity {
    public static MMFRuntime inst;
    public static String packageName;

    /** The running application; bit 0x400 of hdr2Options ends it when it leaves the screen. */
    public static class App {
        public int hdr2Options;
    }

    public App app = new App();
    public boolean isScreenOn = true;
    public float scaleY = 1;
    private PermissionsResultAction pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inst = this;
        packageName = getPackageName();
    }

    public boolean hasPermissionGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void askForPermission(String[] permissions, PermissionsResultAction action) {
        for (String permission : permissions) {
            if (!hasPermissionGranted(permission)) {
                pending = action;
                requestPermissions(permissions, 1);
                return;
            }
        }
        action.onGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionsResultAction action = pending;
        pending = null;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                action.onDenied(permissions[i]);
                return;
            }
        }
        action.onGranted();
    }
}
