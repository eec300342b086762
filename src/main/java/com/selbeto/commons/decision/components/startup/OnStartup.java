package com.selbeto.commons.decision.components.startup;

import bsh.Interpreter;

import com.selbeto.commons.decision.components.DecisionComponent;
import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.text.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the application-level onStartup.script. Unlike the page components, it never resolves a
 * current page, so it works before any page id is set.
 */
public class OnStartup implements DecisionComponent {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(OnStartup.class);

  public String getDescription() {
    return ("Application event executed on startup if specified...");
  }

  public boolean execute(DecisionAppManager decisionAppManager, DecisionContext decisionContext) {
    //See if the application specified a startup script and run it now...
    String onStartupScript = decisionAppManager.getDecisionApp(decisionContext.getAppName()).getParam("onStartup.script");
    if (StringUtils.hasText(onStartupScript)) {
      // Now run the script for the onStartup event...the script can do anything to
      // handle onStartup
      try {
        Interpreter interpreter = new Interpreter();
        interpreter.set("manager", decisionAppManager);
        interpreter.set("context", decisionContext);
        interpreter.eval(onStartupScript);
      } catch (Exception e) {
        // Failures are printed and swallowed, and true is returned.
        e.printStackTrace(System.out);
      }
    }

    return true; //continue the decision processing...
  }
}
