package at.ssw.mixin;

/**
 * Exception of the mixin operation.
 */
public class MixinException extends Exception {

    /**
     * initializes MixinException with a text that explains the exception.
     * @param s exception text.
     */
    public MixinException(String s) {
        super(s);
    }

    /**
     * initializes MixinException with another exception t.
     * @param t nested exception.
     */
    public MixinException(Throwable t) {
        super(t);
    }

    /**
     * initializes MixinException with a nested exception with more details on the exception and a text that explains the exception case.
     * @param s exception text.
     * @param t nested exception.
     */
    public MixinException(Throwable t, String s) {
        // Cause comes first and message second, the reverse of Exception(String, Throwable).
        super(s, t);
    }
}
