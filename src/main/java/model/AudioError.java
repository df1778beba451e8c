package model;

/**
 * A player error as an app error code: 1101 for a source error, 1103 for any other.
 */
public class AudioError {
    private final int code;

    /**
     * The code is kept as given; it is not checked against 1101 or 1103.
     */
    public AudioError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
