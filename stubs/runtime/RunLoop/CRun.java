// Stand-in for the game runtime: the run loop ("rh") that actions read their parameters through.
package RunLoop;

public class CRun {
}
