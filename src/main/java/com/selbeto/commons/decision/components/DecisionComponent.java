/*
 * Defines the single entry point an application or page event calls, passing the manager and the
 * user's context.
 */
package com.selbeto.commons.decision.components;

import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;

/**
 * A class that handles an application or page event
 */
public interface DecisionComponent {

  String getDescription();

  /**
   * @return true to continue the decision processing
   */
  boolean execute(DecisionAppManager decisionAppManager, DecisionContext decisionContext);
}
