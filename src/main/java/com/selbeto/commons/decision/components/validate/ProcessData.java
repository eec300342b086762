package com.selbeto.commons.decision.components.validate;

import bsh.Interpreter;

import com.selbeto.commons.decision.components.DecisionComponent;
import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.decision.ui.Page;
import com.selbeto.commons.text.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the current page's onValidate.script with "manager" and "context" bound.
 */
public class ProcessData implements DecisionComponent {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(ProcessData.class);

  public String getDescription() {
    return ("Processes the data that was submitted...");
  }

  public boolean execute(DecisionAppManager decisionAppManager, DecisionContext decisionContext) {
    String currentPageId = decisionContext.getCurrentPageId();
    Page currentPage = decisionAppManager.getDecisionApp(decisionContext.getAppName()).getPage(currentPageId);

    //See if the current page event specified a script and run it now...
    String validateScript = currentPage.getParam("onValidate.script");
    if (StringUtils.hasText(validateScript)) {
      // Now run the script for the onValidate event...the script can do anything to
      // handle onValidate
      try {
        Interpreter interpreter = new Interpreter();
        interpreter.set("manager", decisionAppManager);
        interpreter.set("context", decisionContext);
        // The script flags bad input through context.addFormError. processForm then checks
        // hasFormErrors to choose between onSuccess and onError.
        interpreter.eval(validateScript);
      } catch (Exception e) {
        // A throwing script returns false, so processForm runs onFailure instead of treating the
        // input as valid.
        e.printStackTrace(System.out);
        return false;//halt the decision processing...
      }
    }

    return true; //continue the decision processing...
  }
}
