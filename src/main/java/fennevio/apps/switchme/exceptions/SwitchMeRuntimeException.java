/*
 * An unchecked exception offering an empty constructor and one that takes a detail message.
 */
package fennevio.apps.switchme.exceptions;

public class SwitchMeRuntimeException extends RuntimeException {

  public SwitchMeRuntimeException() {
    super();
  }

  public SwitchMeRuntimeException(final String detailMessage) {
    super(detailMessage);
  }
}
