/*
 * Exercises the decision engine end to end against the decision-test.xml resource. Each test
 * starts from a fresh processor, a manager holding the test application, and a context in the US
 * locale under namespace _ns. Tests either call prepareDisplay and inspect the HTML, or submit
 * values the way a host would and then check the current page, errors and attributes. A final test
 * drives the manager's connection pool against an in-memory H2 database.
 */
package com.selbeto.commons.decision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selbeto.commons.db.ConnectionElement;
import com.selbeto.commons.db.ConnectionPool;
import com.selbeto.commons.decision.components.load.BeforePageLoad;
import com.selbeto.commons.decision.components.startup.OnStartup;
import com.selbeto.commons.decision.engine.DecisionApp;
import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.decision.engine.DecisionProcessor;
import com.selbeto.commons.decision.ui.Page;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;

public class DecisionEngineTest {

  private DecisionProcessor processor;
  private DecisionAppManager manager;
  private DecisionContext context;

  /**
   * Runs before every test so no context or page state carries over between them.
   */
  @Before
  public void load() throws Exception {
    processor = new DecisionProcessor();
    manager = new DecisionAppManager(processor);
    manager.addDecisionApp(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(getClass().getResourceAsStream("/decision-test.xml")).getDocumentElement());
    context = new DecisionContext();
    context.setAppName("test");
    context.setLocale(Locale.US);
    context.setNamespace("_ns");
  }

  // Gives each value of the page's request names, as a host does with a request
  private void submit(String... namesAndValues) throws Exception {
    Page page = DecisionProcessor.getCurrentPage(manager, context);
    for (int i = 0; i < namesAndValues.length; i += 2) {
      String name = "decision" + namesAndValues[i];
      // Fails fast when the current page does not list the prefixed name, so a mistyped name in a
      // test can't pass silently.
      assertTrue(name, page.getRequestParams().contains(name));
      context.processRequestParameter(page, name, namesAndValues[i + 1]);
    }
    // Values go in one by one before a single processForm, matching what SurveyExample does for
    // each input line.
    processor.processForm(manager, context);
  }

  @Test
  public void loadsApplicationWithPagesInOrder() {
    DecisionApp app = manager.getDecisionApp("test");
    assertEquals("form", app.getStartId());
    Page form = app.getPage("form");
    assertSame(app.getPage("second"), form.getNext());
    assertSame(form, app.getPage("second").getPrev());
    assertEquals("Title", form.getParam("title"));
    assertNull(app.getParam("title"));
    assertEquals("RequiredValidator", app.getValidators().get("required"));
    assertEquals(2, app.getTabs().size());
    assertEquals("com.selbeto.commons.decision.components.failure.OnFailure", app.getPage("second").getEvent("onFailure"));
  }

  @Test
  public void displaysStartPageThroughLayout() throws Exception {
    context.setParameter("email", "a<b");
    // The expected HTML shows this value, second, after two escaped copies of a<b.
    context.setParameter(1, "email", "second");
    context.setParameter("colors", "r");
    context.setParameter("ctx", "x:y");
    String html = processor.prepareDisplay(manager, context);
    assertEquals("form", context.getCurrentPageId());
    assertEquals("form", context.getAttribute("loaded"));
    // The layout's opening text is checked whole: both tabs, then the title, then values escaped
    // as HTML, so a<b must appear as a&lt;b.
    assertTrue(html, html.startsWith(" [<a href=\"/one\">One</a>]  [<a href=\"/two\">Two</a>] |Title|a&lt;b|a&lt;b|second|r|Intro Title|<span class=\"section\">Side</span>|"));
    assertTrue(html, html.endsWith("</span>|"));
    assertTrue(html.contains("Hi a&lt;b"));
    assertTrue(html.contains("<input type=\"text\" name=\"decisionemail\" size=\"20\" value=\"a&lt;b\""));
    assertTrue(html.contains("<option value='r' selected>Red</option>"));
    assertTrue(html.contains("<input type=\"checkbox\" name=\"decisionagree\" value=\"y\""));
    assertTrue(html.contains("class=\"inputDate\" name=\"decisionday\""));
    assertTrue(html.contains("value=\"a\"  /> A") && html.contains("value=\"b\"  /> B"));
    assertTrue(html.contains("<table cellpadding=\"4\" cellspacing=\"4\" border=\"0\">"));
    assertTrue(html.contains("<input type=\"submit\" name=\"decisiongo\" value=\"Go\""));
    assertTrue(html.contains("onClick=\"run('_ns')\""));
    assertTrue(html.contains("<a href=\"/help?ctx=x%3Ay\">Help</a>"));
    // One prepareDisplay call is expected to count as one view of the form page.
    assertEquals(1, context.getPageViewCount("form"));
  }

  @Test
  public void disabledPageGivesPageError() throws Exception {
    context.setCurrentPageId("third");
    // Page third is expected to yield PAGE_ERROR instead of HTML.
    assertEquals(DecisionProcessor.PAGE_ERROR, processor.prepareDisplay(manager, context));
  }

  @Test
  public void requestParametersKeepOneSlotPerVisit() {
    Page page = DecisionProcessor.getCurrentPage(manager, context);
    context.processRequestParameter(page, "decisionemail", "first");
    // Between the two calls the form page gets a new iteration, so the expected result keeps the
    // first visit at index 0 and the latest as the current value.
    context.setNextPageIteration("form");
    context.processRequestParameter(page, "decisionemail", "second");
    assertEquals("second", context.getParameter("email"));
    assertEquals("first", context.getParameter("email", 0));
  }

  @Test
  public void validSubmissionBranchesThroughDecisionScript() throws Exception {
    // b@x is expected to pass validation and move the context on to the second page.
    submit("email", "b@x");
    assertFalse(context.hasFormErrors());
    assertEquals("second", context.getCurrentPageId());
  }

  @Test
  public void failedValidatorShowsErrorAndRunsOnError() throws Exception {
    // A lone space trims to nothing, so RequiredValidator rejects it and the form page stays
    // current.
    submit("email", " ");
    assertEquals("form", context.getCurrentPageId());
    assertEquals("ran", context.getAttribute("onError"));
    assertTrue(processor.prepareDisplay(manager, context).contains(" <span class=\"portlet-message-error\">Required</span>"));

    // Sets the value directly instead of through submit, then expects the definition's own message
    // for bad@x.
    context.setParameter("email", "bad@x");
    processor.processForm(manager, context);
    assertEquals("Bad email", context.getError("email"));
    assertEquals("form", context.getCurrentPageId());
  }

  @Test
  public void unknownValidatorClassGivesFieldError() throws Exception {
    context.setCurrentPageId("fourth");
    submit("code", "1");
    assertEquals("Field Error", context.getError("code"));
    assertEquals("fourth", context.getCurrentPageId());
    // Called again with an empty map, the page's processForm is still expected to report failure.
    assertFalse(DecisionProcessor.getCurrentPage(manager, context).processForm(manager, context, new HashMap<String, Object>()));
  }

  @Test
  public void throwingOnValidateOrOnSuccessRunsOnFailure() throws Exception {
    submit("email", "boom");
    assertEquals("ran", context.getAttribute("onFailure"));
    assertEquals("form", context.getCurrentPageId());

    // Clearing the attribute first proves that the second submission triggers its own onFailure
    // run.
    context.setAttribute("onFailure", null);
    context.setCurrentPageId("second");
    submit("code", "1");
    assertEquals("ran", context.getAttribute("onFailure"));
    assertEquals("second", context.getCurrentPageId());
  }

  @Test
  public void applicationEventsRunTheirScripts() {
    new OnStartup().execute(manager, context);
    assertEquals("yes", context.getAttribute("started"));
    DecisionProcessor.getCurrentPage(manager, context);
    // The current page is looked up before BeforePageLoad, the same order SurveyExample.display
    // uses.
    new BeforePageLoad().execute(manager, context);
    assertEquals("form", context.getAttribute("before"));
  }

  @Test
  public void poolHandsOutAndReusesConnections() throws Exception {
    manager.setConnectionPool(new ConnectionPool());
    manager.setConnectionElement(new ConnectionElement("jdbc:h2:mem:pool", "sa", ""));
    Connection db = manager.useConnection();
    assertNotNull(db);
    assertTrue(db.createStatement().executeQuery("SELECT 1").next());
    manager.freeConnection(db);
    // Freeing and asking again returns the same object, because the pool matches the one element
    // set on the manager by identity.
    assertSame(db, manager.useConnection());
    manager.shutdown();
    assertTrue(db.isClosed());
    // After shutdown the connection is closed and the manager is expected to hand out null.
    assertNull(manager.useConnection());
  }
}
