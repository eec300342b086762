/*
 * Holds the settings of one form field, built either from constructor arguments or from the
 * attributes of a DOM element, with its validator keys split out of a "|"-separated string.
 * getHtml turns the field into an HTML fragment chosen by its type. It reads the submitted value
 * from the DecisionContext under the bare name, while the HTML control is named with
 * HTML_FIELD_PREFIX in front. validate runs the configured validators against that same submitted
 * value and records failures in the context. The next getHtml call shows those errors after the
 * control, so validation and rendering are linked only through the shared context.
 */
package com.selbeto.commons.decision.ui;

import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.objects.ObjectUtils;
import com.selbeto.commons.text.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Description of a user data field and how it will be handled in an iSurvey page
 */
public class Field {

  public static final Log LOG = LogFactory.getLog(Field.class);
  /**
   * Put in front of name to form the HTML control name, so a field named "age" renders as
   * "decisionage"; Page.getRequestParams builds the same names.
   */
  public static final String HTML_FIELD_PREFIX = "decision";

  /**
   * Every text setting starts as "" so getHtml can call equals and startsWith on it directly; the
   * Element constructor keeps this, because DOM getAttribute returns "" for a missing attribute.
   */
  protected String name = "";
  protected String description = "";
  protected String label = "";
  protected String value = "";
  protected String type = "";
  protected String href = "";
  protected String target = "";
  /**
   * Kept as text and only ever compared with "true"; any other value, including "", counts as
   * unchecked.
   */
  protected String checked = "";
  protected String onClick = "";
  /**
   * Only adds the asterisk markup beside the label; whether input is actually demanded depends
   * solely on the validators list.
   */
  protected boolean required = false;
  /**
   * Captions printed in the first and last cells of a rating row, for example "Poor" and
   * "Excellent".
   */
  protected String rangeFrom = "";
  protected String rangeTo = "";

  /**
   * Holds keys, not class names; validate resolves each key through the current decision app's
   * validator map.
   */
  protected List<String> validators = new ArrayList<String>();

  public Field() {
  }

  /**
   * The validator string is split on "|", and StringTokenizer skips empty tokens, so
   * "required||number" yields two entries and "" yields none.
   */
  public Field(String name, String type, String value, String label, String validator) {
    this.name = name;
    this.type = type;
    this.value = value;
    this.label = label;
    StringTokenizer st = new StringTokenizer(validator, "|");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      validators.add(token);
    }
  }

  /**
   * required becomes true only for the exact attribute text "true"; "TRUE" or "yes" leave it
   * false.
   */
  public Field(Element field) {
    this.name = field.getAttribute("name");
    this.label = field.getAttribute("label");
    this.type = field.getAttribute("type");
    this.value = field.getAttribute("value");
    this.href = field.getAttribute("href");
    this.target = field.getAttribute("target");
    this.checked = field.getAttribute("checked");
    this.onClick = field.getAttribute("onClick");
    this.rangeFrom = field.getAttribute("rangeFrom");
    this.rangeTo = field.getAttribute("rangeTo");
    this.required = "true".equals(field.getAttribute("required"));

    // A missing validators attribute reads as "", giving an empty list, so validate passes this
    // field without checks.
    StringTokenizer st = new StringTokenizer(field.getAttribute("validators"), "|");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      validators.add(token);
    }
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public String getRangeFrom() {
    return rangeFrom;
  }

  public void setRangeFrom(String rangeFrom) {
    this.rangeFrom = rangeFrom;
  }

  public String getRangeTo() {
    return rangeTo;
  }

  public void setRangeTo(String rangeTo) {
    this.rangeTo = rangeTo;
  }

  public String getOnClick() {
    return onClick;
  }

  public void setOnClick(String onClick) {
    this.onClick = onClick;
  }

  public boolean getRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public String getChecked() {
    return checked;
  }

  public void setChecked(String checked) {
    this.checked = checked;
  }

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the live list, so changes made through it alter what validate runs.
   */
  public List<String> getValidators() {
    return validators;
  }

  public void setValidators(List<String> validators) {
    this.validators = validators;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * Builds the markup for the field's type, falling through to a plain text input for any unknown
   * type, then appends the context's error for the field and trims the result. size stays "20" and
   * maxLength stays "", so the text input always gets size="20" and no maxlength.
   */
  public String getHtml(DecisionContext context) {
    String html = "";
    String size = "20";
    String fieldName = HTML_FIELD_PREFIX + name;
    String fieldLabel = "";
    String maxLength = "";

    if ("lookup".equals(type)) {
      if (StringUtils.hasText(label)) {
        fieldLabel += "<label>" + StringUtils.toHtml(label) + (required ? "<span class=\"required\">*</span>" : "") + "</label>";
      }
      html = fieldLabel + "<select name='" + fieldName + "'>";
      // A missing parameter gives null here, which matches no option, so nothing is preselected.
      String uservalue = context.getParameter(name);
      // A value such as "${states}" names a context attribute, taken between the first "{" and
      // "}", which must hold a HashMap of String keys to String labels. Each key becomes an option
      // value and each mapped text its label, in the map's iteration order.
      if (value.startsWith("$") && value.contains("{") && value.contains("}")) {
        HashMap options = (HashMap) context.getAttribute(value.substring(value.indexOf("{") + 1, value.indexOf("}")));
        Iterator keys = options.keySet().iterator();
        while (keys.hasNext()) {
          String k = (String) keys.next();
          String v = (String) options.get(k);
          html += "<option value='" + StringUtils.toHtmlValue(k) + "' " + (k.equals(uservalue) ? "selected" : "") + ">" + v + "</option>";
        }
      } else if (StringUtils.hasText(value)) {
        // An inline list such as "Yes=Y|No=N" shows the text before "=" and submits the text after
        // it, so "Yes=Y" renders an option with value Y labeled Yes, selected when "Y" was
        // submitted. A token without "=" is used as both value and label.
        StringTokenizer lookup = new StringTokenizer(value, "|");
        while (lookup.hasMoreTokens()) {
          String picklist = lookup.nextToken();
          if (picklist.indexOf("=") != -1) {
            String k = picklist.substring(0, picklist.indexOf("="));
            String v = picklist.substring(picklist.indexOf("=") + 1);
            html += "<option value='" + StringUtils.toHtmlValue(v) + "' " + (v.equals(uservalue) ? "selected" : "") + ">" + k + "</option>";
          } else {
            html += "<option value='" + StringUtils.toHtmlValue(picklist) + "' " + (picklist.equals(uservalue) ? "selected" : "") + ">" + picklist + "</option>";
          }
        }
      }
      html += "</select>&nbsp;";
    } else if ("checkbox".equals(type)) {
      // The box is ticked when the submitted value equals value, or when checked is "true" and
      // some text was submitted under the name. With nothing submitted, checked="true" alone does
      // not tick it.
      boolean checkedValue = "true".equals(checked);
      boolean populated = StringUtils.hasText(context.getParameter(name));
      boolean uservalue = value.equals(context.getParameter(name));
      html = "<input type=\"checkbox\" name=\"" + fieldName + "\" value=\"" + StringUtils.toHtmlValue(value) + "\" "
          + (StringUtils.hasText(onClick) ? "onClick=\"" + onClick + "\" " : "")
          + ((checkedValue & populated) || uservalue ? "checked" : "") + " /> " + StringUtils.toHtml(label);
    } else if ("date".equals(type)) {
      // Prefills with the submitted text when it is non-blank, otherwise with the configured
      // value. The calendar link passes the namespaced form name, the control name and the
      // locale's language and country to popCalendar.
      boolean populated = StringUtils.hasText(context.getParameter(name));
      fieldLabel = "<label>" + StringUtils.toHtml(label) + (required ? "<span class=\"required\">*</span>" : "") + "</label>";
      html = fieldLabel
          + "<input type=\"text\" class=\"inputDate\" name=\"" + fieldName + "\" id=\"" + fieldName + "\" size=\"5\" value=\"" + StringUtils.toHtmlValue(populated ? context.getParameter(name) : value) + "\" "
          + "onkeypress=\"trackKeyPress" + context.getNamespace() + "(event);\"/> "
          + "<a href=\"javascript:popCalendar('isurvey_portlet_form" + context.getNamespace() + "', '" + fieldName + "','" + context.getLocale().getLanguage() + "','" + context.getLocale().getCountry() + "');\">"
          + "<img src=\"" + context.getContextPath() + "/images/stock_form-date-field-16.gif" + "\" "
          + "border=\"0\" align=\"absmiddle\" height=\"16\" width=\"16\"/></a>";
    } else if ("radio".equals(type)) {
      // checked="true" preselects the button only while nothing was submitted, and after that the
      // submitted value decides.
      boolean checkedValue = "true".equals(checked);
      boolean unanswered = !StringUtils.hasText(context.getParameter(name));
      boolean uservalue = value.equals(context.getParameter(name));
      fieldLabel += "<input type=\"radio\" name=\"" + fieldName + "\" value=\"" + StringUtils.toHtmlValue(value) + "\" "
          + (StringUtils.hasText(onClick) ? "onClick=\"" + onClick + "\" " : "")
          + ((checkedValue & unanswered) || uservalue ? "checked" : "") + " /> ";
      html = fieldLabel + StringUtils.toHtml(label) + "&nbsp;";
    } else if ("rating".equals(type)) {
      // label and value are both split on "|", giving one header cell per label token and one
      // radio button per value token. All the buttons share fieldName, so only one answer is
      // submitted. "Poor|Fair|Good" with "1|2|3" yields three columns; the two counts are not
      // checked against each other.
      fieldLabel += "<table cellpadding=\"4\" cellspacing=\"4\" border=\"0\">";
      fieldLabel += "  <tr>";
      fieldLabel += "    <td>&nbsp;</td>";
      StringTokenizer stLabel = new StringTokenizer(label, "|");
      while (stLabel.hasMoreTokens()) {
        String fieldKey = stLabel.nextToken();
        fieldLabel += "  <td align=\"center\">";
        fieldLabel += fieldKey;
        fieldLabel += "  </td>";
      }
      fieldLabel += "    <td>&nbsp;</td>";
      fieldLabel += "  </tr>";
      fieldLabel += "  <tr>";
      fieldLabel += "    <td>" + rangeFrom + "</td>";
      StringTokenizer stValue = new StringTokenizer(value, "|");
      while (stValue.hasMoreTokens()) {
        String fieldKey = stValue.nextToken();
        boolean checkedValue = "true".equals(checked);
        boolean unanswered = !StringUtils.hasText(context.getParameter(name));
        // Each button is compared on its own token, so a submitted "2" marks only the middle
        // button in the example above.
        boolean uservalue = fieldKey.equals(context.getParameter(name));
        fieldLabel += "    <td align=\"center\">";
        fieldLabel += "      <input type=\"radio\" name=\"" + fieldName + "\" value=\"" + StringUtils.toHtmlValue(fieldKey) + "\" "
            + (StringUtils.hasText(onClick) ? "onClick=\"" + onClick + "\" " : "")
            + ((checkedValue & unanswered) || uservalue ? "checked" : "") + " /> ";
        fieldLabel += "    </td>";
      }
      fieldLabel += "    <td>" + rangeTo + "</td>";
      fieldLabel += "  </tr>";
      fieldLabel += "</table>";
      html = fieldLabel;

    } else if ("submit".equals(type)) {
      // fieldLabel is still "" here, so submit and button controls carry no label element.
      html = fieldLabel + "<input type=\"submit\" name=\"" + fieldName + "\" value=\"" + StringUtils.toHtmlValue(value) + "\" "
          + (StringUtils.hasText(onClick) ? "onClick=\"" + onClick + "\" " : "")
          + "class=\"submit\"" + ">&nbsp;";
    } else if ("button".equals(type)) {
      // Substitutes the portlet namespace into every "${namespace}" in onClick, so one configured
      // handler name can be distinct per portlet instance.
      String finalOnClick = StringUtils.replace(onClick, "${namespace}", context.getNamespace());
      html = fieldLabel + "<input type=\"button\" name=\"" + fieldName + "\" value=\"" + StringUtils.toHtmlValue(value) + "\" "
          + (StringUtils.hasText(onClick) ? "onClick=\"" + finalOnClick + "\" " : "")
          + "class=\"submit\"" + ">&nbsp;";
    } else if ("link".equals(type)) {
      // Fills "${namespace}", "${ctx}" and "${profile}" in href, the last two from request
      // parameters passed through toHrefValue.
      String finalHref = StringUtils.replace(StringUtils.replace(StringUtils.replace(href, "${namespace}", context.getNamespace()), "${ctx}", toHrefValue(context.getParameter("ctx"))), "${profile}", toHrefValue(context.getParameter("profile")));
      html = fieldLabel + "<a href=\"" + finalHref + "\"" + (StringUtils.hasText(target) ? " target=\"" + target + "\"" : "") + ">" + StringUtils.toHtml(label) + "</a>&nbsp;";
    } else {
      boolean populated = StringUtils.hasText(context.getParameter(name));
      html = "<label>" + StringUtils.toHtml(label) + (required ? "<span class=\"required\">*</span>" : "") + "</label>" +
          "<input type=\"text\" " +
          "name=\"" + fieldName + "\" " +
          (maxLength.equals("") ? "" : "maxlength=\"" + maxLength + "\" ") +
          (size.equals("") ? "" : "size=\"" + size + "\" ") +
          "value=\"" + StringUtils.toHtmlValue(populated ? context.getParameter(name) : value) + "\" " +
          (StringUtils.hasText(onClick) ? "onClick=\"" + onClick + "\" " : "") +
          " onkeypress=\"trackKeyPress" + context.getNamespace() + "(event);\" " +
          "/>";
    }

    //Test for the error
    if (context.hasError(name)) {
      // Appended whatever the type, so an error recorded by validate appears right after the
      // control on the next render.
      html += " <span class=\"portlet-message-error\">" + context.getError(name) + "</span>";
    }
    return html.trim();
  }

  /**
   * Percent-encodes each ":" and then HTML-escapes the result, so "a:b" becomes "a%3Ab"; null is
   * returned as null.
   */
  private static String toHrefValue(String value) {
    if (value == null) {
      return null;
    }
    return StringUtils.toHtmlValue(value.replace(":", "%3A"));
  }

  /**
   * Returns true at once when no validators are configured. Otherwise it runs them in list order
   * and stops at the first failure or exception. A missing parameter is validated as "".
   */
  public boolean validate(DecisionAppManager manager, DecisionContext context, Map<String, Object> validatorInstances) {
    boolean isValid = true;
    if (validators.size() > 0) {
      String uservalue = context.getParameter(name);
      if (uservalue == null) {
        uservalue = "";
      }
      LOG.debug("validating field: " + name + "[" + uservalue + "]");

      // Run through all validators configured
      Iterator<String> i = validators.iterator();
      while (i.hasNext()) {
        String entry = i.next();
        // Maps the configured key to a class name through the validator table of the app named in
        // the context.
        String validatorClassName = manager.getDecisionApp(context.getAppName()).getValidators().get(entry);
        Object instance = null;
        // The cache is keyed by class name and supplied by the caller, so fields sharing a
        // validator class share one instance for as long as the caller keeps the map.
        if (validatorInstances.containsKey(validatorClassName)) {
          instance = validatorInstances.get(validatorClassName);
        } else {
          try {
            // When creation fails, the failure is only logged and instance stays null. The
            // reflective call below then throws, and its catch records the generic error.
            instance = Class.forName(validatorClassName).newInstance();
            validatorInstances.put(validatorClassName, instance);
          } catch (ClassNotFoundException cfe) {
            LOG.error("Class Not Found Exception. MESSAGE = " + cfe.getMessage());
          } catch (InstantiationException istx) {
            LOG.error("Instantiation Exception. MESSAGE = " + istx.getMessage());
          } catch (IllegalAccessException itx) {
            LOG.error("Illegal Argument Exception. MESSAGE = " + itx.getMessage());
          }
        }
        try {
          Class paramTypes[] = new Class[1];
          // The lookup uses String as the single parameter type, so the validator class must
          // declare a public validate(String) whose result unboxes to Boolean.
          paramTypes[0] = uservalue.getClass();
          Method validateFieldMethod = instance.getClass().getMethod("validate", paramTypes);
          isValid = (Boolean) validateFieldMethod.invoke(instance, uservalue);
          if (!isValid) {
            // The message comes from the validator's errorMessage property. The break leaves the
            // field with at most one message from this loop.
            context.addFormError(name, ObjectUtils.getParam(instance, "errorMessage"));
            break;
          }
        } catch (Exception exc) {
          exc.printStackTrace(System.out);
          LOG.debug("Exception while trying to validate field " + entry + " error: " + exc.getMessage());
          // Any reflection or validator exception records the generic "Field Error" for this
          // field and fails it.
          context.addFormError(name, "Field Error");
          isValid = false;
          break;
        }
      }
    }
    // Holds the result of the last validator run, which is false whenever the loop broke.
    return isValid;
  }

}
