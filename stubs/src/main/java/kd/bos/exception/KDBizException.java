// Stand-in for the host platform: a business refusal thrown inside an operation; its message is the result's.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
