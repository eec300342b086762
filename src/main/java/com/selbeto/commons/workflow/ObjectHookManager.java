package com.selbeto.commons.workflow;

/**
 * The object hook engine that DecisionAppManager offers to scripts
 */
public class ObjectHookManager {
}
