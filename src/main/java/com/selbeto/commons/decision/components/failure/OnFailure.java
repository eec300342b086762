package com.selbeto.commons.decision.components.failure;

import bsh.Interpreter;

import com.selbeto.commons.decision.components.DecisionComponent;
import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.decision.ui.Page;
import com.selbeto.commons.text.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the current page's onFailure.script, if any, with "manager" and "context" bound.
 */
public class OnFailure implements DecisionComponent {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(OnFailure.class);

  public String getDescription() {
    return ("Handles error events by default");
  }

  public boolean execute(DecisionAppManager decisionAppManager, DecisionContext decisionContext) {
    String currentPageId = decisionContext.getCurrentPageId();
    Page currentPage = decisionAppManager.getDecisionApp(decisionContext.getAppName()).getPage(currentPageId);

    //See if the current page event specified a script and run it now...
    String onFailureScript = currentPage.getParam("onFailure.script");
    if (StringUtils.hasText(onFailureScript)) {
      // Now run the script for the onFailure event...the script can do anything to
      // handle onFailure
      try {
        // A fresh interpreter per call keeps one script's variables out of the next.
        Interpreter interpreter = new Interpreter();
        interpreter.set("manager", decisionAppManager);
        interpreter.set("context", decisionContext);
        interpreter.eval(onFailureScript);
      } catch (Exception e) {
        // Failures are printed and swallowed. Every onFailure call in DecisionProcessor ignores
        // the result anyway.
        e.printStackTrace(System.out);
      }
    }
    return true; //continue the decision processing...
  }
}
