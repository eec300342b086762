/**
 * The example's validator: a value must have text
 */
public class RequiredValidator {

  /**
   * Whitespace alone fails: "  " trims to length 0, so validate returns false.
   */
  public boolean validate(String value) {
    return value.trim().length() > 0;
  }

  public String getErrorMessage() {
    return "Required";
  }
}
