// Stand-in for the game runtime (the host program that loads these extensions): the base class
// of an extension object, with only the members that the extensions use.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CExtension;
import RunLoop.CRun;
import Services.CBinaryFile;

public abstract class CRunExtension {
    public static final int REFLAG_DISPLAY = 2;
    public CRun rh;
    public CExtension ho;

    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) { return false; }
    public void destroyRunObject(boolean bFast) {}
    public int handleRunObject() { return 0; }
    public void pauseRunObject() {}
    public void continueRunObject() {}
    public void onDestroy() {}
    public int getNumberOfConditions() { return 0; }
    public boolean condition(int num, CCndExtension cnd) { return false; }
    public void action(int num, CActExtension act) {}
    public CValue expression(int num) { return null; }
}
