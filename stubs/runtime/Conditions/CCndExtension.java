// Stand-in for the game runtime: an event's condition on an extension; the extensions read nothing of it.
package Conditions;

public class CCndExtension {
}
