/*
 * Lists three NIST prime curves, ordered by key size.
 */
package unnamed;

public enum NistCurve {
    NIST_P256,
    NIST_P384,
    NIST_P521;
}
