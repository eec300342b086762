package com.selbeto.commons.decision.components.error;

import bsh.Interpreter;

import com.selbeto.commons.decision.components.DecisionComponent;
import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.decision.ui.Page;
import com.selbeto.commons.text.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the current page's onError.script, if any, with the app manager bound as "manager" and the
 * context as "context".
 */
public class OnError implements DecisionComponent {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(OnError.class);

  public String getDescription() {
    return ("Handles error events by default");
  }

  public boolean execute(DecisionAppManager decisionAppManager, DecisionContext decisionContext) {
    String currentPageId = decisionContext.getCurrentPageId();
    Page currentPage = decisionAppManager.getDecisionApp(decisionContext.getAppName()).getPage(currentPageId);

    //See if the current page event specified a script and run it now...
    String onErrorScript = currentPage.getParam("onError.script");
    if (StringUtils.hasText(onErrorScript)) {
      // Now run the script for the onError event...the script can do anything to
      // handle onError
      try {
        // A fresh interpreter per call keeps variables set by one script out of the next.
        Interpreter interpreter = new Interpreter();
        interpreter.set("manager", decisionAppManager);
        interpreter.set("context", decisionContext);
        interpreter.eval(onErrorScript);
      } catch (Exception e) {
        // Script failures are printed and swallowed, and true is still returned, so a failing
        // script never leads to onFailure.
        e.printStackTrace(System.out);
      }
    }
    return true; //continue the decision processing...
  }
}
