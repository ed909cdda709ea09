package n1;

/**
 * Stand-in for a shrunk library interface (n1.b_2, a supplier with one no-argument method) that
 * names no public member we can identify. The shrinker merged one of its lambdas into
 * PaddingInsetsListener, which therefore implements it; the app itself never calls a().
 */
public interface b_2 {
    Object a();
}
