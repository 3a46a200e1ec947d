package com.welletro.pocketcloudfree;

import com.welletro.pocketcloudfree.standin.ServiceStandIn;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * The web-service stand-in for one test (a @Rule): started before the test's @Before methods with
 * the app's web services pointed at it, and stopped after its @After methods.
 */
public class StandInServices extends ServiceStandIn implements TestRule {

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                start();
                System.setProperty(Conf.SERVICE_HOST_PROPERTY, url());
                try {
                    base.evaluate();
                } finally {
                    System.clearProperty(Conf.SERVICE_HOST_PROPERTY);
                    stop();
                }
            }
        };
    }
}
