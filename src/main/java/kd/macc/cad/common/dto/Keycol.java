/*
 * Immutable pair of a key row id and its key text; both are fixed at construction, and the
 * constructor does not reject null.
 */
package kd.macc.cad.common.dto;

/**
 * 核算主键：主键行（cad_keycol）的 id 与由各维度值拼成的主键文本。
 */
public class Keycol {
    private final Long id;
    private final String keycol;

    public Keycol(Long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    public Long getId() {
        return id;
    }

    public String getKeycol() {
        return keycol;
    }
}
