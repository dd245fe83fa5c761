package foo;

/**
 * The side of a protocol client its reader and receiver threads call.
 */
public interface Connectable {

	void handle(ReplyEvent replyEvent);

	void onRecordEvent(RecordEvent event);
}
