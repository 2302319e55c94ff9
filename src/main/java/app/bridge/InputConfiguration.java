/*
 * Reads a text-input client's configuration from its JSON: the input type's name, which must match
 * a known kind, and an optional autofill object whose unique identifier it keeps.
 */
package app.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/** A text-input client's configuration: its input type and, when it has one, its autofill id. */
public class InputConfiguration {
  public final InputType inputType;
  public final Autofill autofill;

  public InputConfiguration(InputType inputType, Autofill autofill) {
    this.inputType = inputType;
    this.autofill = autofill;
  }

  /**
   * The name must carry the prefix, as "TextInputType.emailAddress" gives EMAIL_ADDRESS; an
   * unknown name throws NoSuchFieldException. A missing or non-object autofill gives a null
   * autofill, while an autofill without uniqueIdentifier throws JSONException.
   */
  public static InputConfiguration fromJson(JSONObject json) throws JSONException, NoSuchFieldException {
    JSONObject autofill = json.optJSONObject("autofill");
    return new InputConfiguration(
        new InputType(InputKind.fromName(json.getJSONObject("inputType").getString("name"))),
        autofill == null ? null : new Autofill(autofill.getString("uniqueIdentifier")));
  }

  public static class InputType {
    public final InputKind kind;

    public InputType(InputKind kind) {
      this.kind = kind;
    }
  }

  public static class Autofill {
    public final String uniqueId;

    public Autofill(String uniqueId) {
      this.uniqueId = uniqueId;
    }
  }
}
