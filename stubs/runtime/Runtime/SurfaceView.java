// Stand-in for the game runtime: the view the game draws in; extensions only hand its instance on.
package Runtime;

public class SurfaceView {
    public static SurfaceView inst;
}
