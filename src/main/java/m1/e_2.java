package m1;

/**
 * Stand-in for a shrunk library interface (m1.e_2) that names no public member we can identify.
 * The shrinker merged a lambda that reads a value from an m1.e_2 into PaddingInsetsListener; the
 * app itself never calls a(). Only the member PaddingInsetsListener refers to is declared.
 */
public interface e_2 {
    Object a();
}
