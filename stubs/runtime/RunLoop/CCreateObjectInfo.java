// Stand-in for the game runtime: creation details of an object; the extensions read none of them.
package RunLoop;

public class CCreateObjectInfo {
}
