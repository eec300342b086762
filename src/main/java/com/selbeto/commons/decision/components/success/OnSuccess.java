package com.selbeto.commons.decision.components.success;

import bsh.Interpreter;

import com.selbeto.commons.decision.components.DecisionComponent;
import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.decision.ui.Page;
import com.selbeto.commons.text.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the current page's onSuccess.script with "manager" and "context" bound.
 */
public class OnSuccess implements DecisionComponent {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(OnSuccess.class);

  public String getDescription() {
    return ("Handles a success event by default");
  }

  public boolean execute(DecisionAppManager decisionAppManager, DecisionContext decisionContext) {
    String currentPageId = decisionContext.getCurrentPageId();
    Page currentPage = decisionAppManager.getDecisionApp(decisionContext.getAppName()).getPage(currentPageId);

    //See if the current page event specified a script and run it now...
    String onSuccessScript = currentPage.getParam("onSuccess.script");
    if (StringUtils.hasText(onSuccessScript)) {
      // Now run the script for the onSuccess event...the script can do anything to
      // handle onSuccess
      try {
        Interpreter interpreter = new Interpreter();
        interpreter.set("manager", decisionAppManager);
        interpreter.set("context", decisionContext);
        interpreter.eval(onSuccessScript);
      } catch (Exception e) {
        e.printStackTrace(System.out);
        // Unlike the other script components, a failure returns false here. processForm then runs
        // onFailure instead of branching to the next page.
        return false;//halt the decision processing...
      }
    }
    return true; //continue the decision processing...
  }
}
