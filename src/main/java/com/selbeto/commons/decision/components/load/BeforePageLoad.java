package com.selbeto.commons.decision.components.load;

import bsh.Interpreter;

import com.selbeto.commons.decision.components.DecisionComponent;
import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.decision.ui.Page;
import com.selbeto.commons.text.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the application-level beforePageLoad.script, which is the same for every page, with
 * "manager", "context" and the resolved "currentPage" bound.
 */
public class BeforePageLoad implements DecisionComponent {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(BeforePageLoad.class);

  public String getDescription() {
    return ("Prepares the data for presentation...");
  }

  public boolean execute(DecisionAppManager decisionAppManager, DecisionContext decisionContext) {
    String currentPageId = decisionContext.getCurrentPageId();
    // The page is resolved before the script runs so the script can read or change it.
    Page currentPage = decisionAppManager.getDecisionApp(decisionContext.getAppName()).getPage(currentPageId);

    //See if the application specified a script and run it now...
    String beforePageLoadScript = decisionAppManager.getDecisionApp(decisionContext.getAppName()).getParam("beforePageLoad.script");
    if (StringUtils.hasText(beforePageLoadScript)) {
      // Now run the script before the page loads...the script can do anything,
      // the current page is made available to it
      try {
        Interpreter interpreter = new Interpreter();
        interpreter.set("manager", decisionAppManager);
        interpreter.set("context", decisionContext);
        interpreter.set("currentPage", currentPage);
        interpreter.eval(beforePageLoadScript);
      } catch (Exception e) {
        // Script failures are printed and swallowed, and processing continues.
        e.printStackTrace(System.out);
      }
    }

    return true; //continue the decision processing...
  }
}
