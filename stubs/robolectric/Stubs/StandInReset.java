// Robolectric's hook between tests, for the stand-ins' own state: Robolectric runs the @Resetter
// methods of the shadows that a provider names, and of no others, so this provider runs ours.
package Stubs;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StandInReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowFileWatch.reset();
        PlayStore.ShadowBuilder.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
