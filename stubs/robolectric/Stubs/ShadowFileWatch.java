// Stand-in for the kernel's file watch (inotify) behind FileObserver, in place of Robolectric's,
// which knows only create, modify and delete: it keeps which observer watches which files with
// which mask, and hands a reported event on to those whose mask takes it.
package Stubs;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(FileObserver.class)
public class ShadowFileWatch {
    private static final Set<FileObserver> watching = new CopyOnWriteArraySet<>();

    @RealObject
    private FileObserver real;

    @Implementation
    protected void startWatching() {
        watching.add(real);
    }

    @Implementation
    protected void stopWatching() {
        watching.remove(real);
    }

    /**
     * An event on a watched file: each observer is told with no name, as for a file watched itself;
     * what one observer throws is logged and the others are still told, as the system does.
     */
    public static void report(String path, int event) {
        for (FileObserver observer : watching) {
            List<File> files = ReflectionHelpers.getField(observer, "mFiles");
            int mask = ReflectionHelpers.getField(observer, "mMask");
            if ((mask & event) != 0 && files.contains(new File(path))) {
                try {
                    // Android calls onEvent on a shared FileObserver thread; here it runs
                    // synchronously on the thread that calls report, before report returns.
                    observer.onEvent(event, null);
                } catch (RuntimeException e) {
                    Log.e("FileObserver", "Unhandled exception in " + observer, e);
                }
            }
        }
    }

    @Resetter
    public static void reset() {
        watching.clear();
    }
}
