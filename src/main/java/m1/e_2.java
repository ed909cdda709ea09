package m1;

/**
 * An interface (m1.e_2) that the shrinker made from the app's own code; it stands for no library member.
 * The shrinker merged a lambda that reads a value from an m1.e_2 into PaddingInsetsListener; the
 * app itself never calls a(). Only the member PaddingInsetsListener refers to is declared.
 */
public interface e_2 {
    Object a();
}
