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
 * Runs the current page's onLoad.script with "manager" and "context" bound.
 */
public class PrepareData implements DecisionComponent {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(PrepareData.class);

  public String getDescription() {
    return ("Prepares the data for presentation...");
  }

  public boolean execute(DecisionAppManager decisionAppManager, DecisionContext decisionContext) {
    String currentPageId = decisionContext.getCurrentPageId();
    Page currentPage = decisionAppManager.getDecisionApp(decisionContext.getAppName()).getPage(currentPageId);

    //See if the current page event specified a script and run it now...
    String onLoadScript = currentPage.getParam("onLoad.script");
    if (StringUtils.hasText(onLoadScript)) {
      // Now run the script for the onLoad event...the script can do anything to
      // handle onLoad
      try {
        // A fresh interpreter per call keeps one script's variables out of the next.
        Interpreter interpreter = new Interpreter();
        interpreter.set("manager", decisionAppManager);
        interpreter.set("context", decisionContext);
        interpreter.eval(onLoadScript);
      } catch (Exception e) {
        // Because true is returned even when the script throws, prepareDisplay still renders the
        // page HTML.
        e.printStackTrace(System.out);
      }
    }

    return true; //continue the decision processing...
  }
}
