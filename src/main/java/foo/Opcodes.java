/*
 * Mutable static opcode values; opLast keeps its default of zero.
 */
package foo;

public class Opcodes {
  public static int opConnect = 0xAE;
  static public int opData = 0xB1;
  static public int opLast;
  public static int opPing = 3;
  public static int opConfig = 0xAF;
  public static int opStatus = 0xB0;
}
