/*
 * Callback interface whose single method takes a ClientEvent.
 */
package foo;

public interface MessageListener {
  void onEvent(ClientEvent event);
}
