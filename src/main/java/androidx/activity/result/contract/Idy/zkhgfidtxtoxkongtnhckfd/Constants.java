/*
 * Declares four public int constants and nothing else; no code here reads them.
 */
package androidx.activity.result.contract.Idy.zkhgfidtxtoxkongtnhckfd;

public final class Constants {
  public static final int CONSTANT_1 = -1727435426;
  public static final int CONSTANT_2 = 859182164;
  public static final int CONSTANT_3 = 1620879483;
  public static final int CONSTANT_4 = -1173547870;
}
