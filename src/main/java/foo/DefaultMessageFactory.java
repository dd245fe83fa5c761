package foo;

/**
 * The message factory messages use until another is set.
 */
public class DefaultMessageFactory extends MessageTypeFactory {
}
