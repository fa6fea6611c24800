// Stand-in for the game runtime: the answer to a runtime permission request.
package Runtime;

public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
