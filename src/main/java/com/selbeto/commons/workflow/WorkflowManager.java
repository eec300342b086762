package com.selbeto.commons.workflow;

/**
 * The workflow engine that DecisionAppManager offers to scripts
 */
public class WorkflowManager {
}
