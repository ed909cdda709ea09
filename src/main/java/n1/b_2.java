package n1;

/**
 * An interface (n1.b_2, a supplier with one no-argument method) that the shrinker made from the
 * app's own code; it stands for no library member. The shrinker merged one of its lambdas into
 * PaddingInsetsListener, which therefore implements it; the app itself never calls a().
 */
public interface b_2 {
    Object a();
}
