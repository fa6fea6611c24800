// Stand-in for the game runtime: the object that holds an extension (its "ho"). The runtime
// creates the extension from its stored data and, when the extension raises one of its conditions,
// asks that condition and runs the events behind it; here a raised condition that answers true is
// kept in order, so that a caller can see what the events saw.
package RunLoop;

import Conditions.CCndExtension;
import Extensions.CRunExtension;
import Services.CBinaryFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CExtension {
    public final CRunExtension ext;
    public final List<Integer> raised = Collections.synchronizedList(new ArrayList<>());

    public CExtension(CRunExtension ext, CBinaryFile data) {
        this.ext = ext;
        ext.ho = this;
        ext.rh = new CRun();
        ext.createRunObject(data, new CCreateObjectInfo(), 0);
    }

    public void pushEvent(int code, int param) {
        if (ext.condition(code, new CCndExtension())) {
            raised.add(code);
        }
    }

    /** Raised from an activity's callback rather than from the game loop; handled the same here. */
    public void activityEvent(int code, int param) {
        pushEvent(code, param);
    }
}
