package foo;

/**
 * This is a "marker" interface.
 */
public interface MessageTag {

}
