package foo;

public interface PacketHandler {
  void handle(PacketEvent value);
}
