/*
 * Empty interface that declares no methods, so implementers take on no obligations.
 */
package foo;

public interface Extension {
}
