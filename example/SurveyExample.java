/*
 * Drives a decision application from the console. It parses the definition file named by the first
 * argument, or example/survey.xml, and registers it with a manager. It then starts a context for
 * the application named by the second argument, or survey, runs the startup component once and
 * prints the first page. Each line read from standard input is then one form submission for
 * whichever page is current: it is fed field by field into the context, processed, and followed by
 * a fresh display. The manager is shut down when input ends.
 */
import com.selbeto.commons.decision.components.load.BeforePageLoad;
import com.selbeto.commons.decision.components.startup.OnStartup;
import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.decision.engine.DecisionProcessor;
import com.selbeto.commons.decision.ui.Page;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Runs an application definition the way a host does: prints each page, and takes one
 * URL-encoded form submission per line of standard input, such as name=Ann&color=red
 */
public class SurveyExample {

  public static void main(String[] args) throws Exception {
    // Load the application
    DecisionProcessor processor = new DecisionProcessor();
    DecisionAppManager manager = new DecisionAppManager(processor);
    manager.addDecisionApp(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(args.length > 0 ? args[0] : "example/survey.xml")).getDocumentElement());

    // A new context for this user
    DecisionContext context = new DecisionContext();
    context.setAppName(args.length > 1 ? args[1] : "survey");
    context.setLocale(Locale.US);
    context.setNamespace("_example");
    new OnStartup().execute(manager, context);
    display(processor, manager, context);

    // Each line is a submission of the current page
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null) {
      Page page = DecisionProcessor.getCurrentPage(manager, context);
      for (String pair : line.split("&")) {
        // The limit of 2 keeps any later '=' in the value, so a=b=c gives name a and value b=c.
        String[] nameValue = pair.split("=", 2);
        // Page request names carry the decision prefix, so a submitted name color is looked up as
        // decisioncolor.
        String name = "decision" + URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8);
        if (page.getRequestParams().contains(name)) {
          // A pair without '=', such as agree, is sent with an empty value.
          String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
          context.processRequestParameter(page, name, value);
        }
      }
      processor.processForm(manager, context);
      display(processor, manager, context);
    }
    manager.shutdown();
  }

  private static void display(DecisionProcessor processor, DecisionAppManager manager, DecisionContext context) throws Exception {
    DecisionProcessor.getCurrentPage(manager, context);
    new BeforePageLoad().execute(manager, context);
    System.out.println(processor.prepareDisplay(manager, context));
  }
}
