// Stand-in for the game runtime: an event's action on an extension, holding the parameters as the
// event gives them (strings and numbers).
package Actions;

import RunLoop.CRun;

public class CActExtension {
    private final Object[] params;

    public CActExtension(Object... params) {
        this.params = params;
    }

    public String getParamExpString(CRun rh, int num) {
        return String.valueOf(params[num]);
    }

    public int getParamExpression(CRun rh, int num) {
        return ((Number) params[num]).intValue();
    }
}
