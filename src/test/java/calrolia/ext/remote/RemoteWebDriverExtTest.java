/*
 * Tests RemoteWebDriverExt end to end against a real headless Chromium, reached through a
 * chromedriver process that the class starts once and shares across all tests. Setup picks a port,
 * launches chromedriver, waits for it to accept connections and then opens one shared driver
 * session; teardown quits that session and kills the process. Most tests load an inline data: page
 * and check navigation, element lookup, scripts, screenshots, frames and input. The last two tests
 * bind roots of Clojure vars in the calrolia.ext.remote.RemoteWebDriverExt namespace to swap out
 * driver methods, and they always unbind in finally because those roots are global to the JVM and
 * the shared driver.
 */
package calrolia.ext.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import clojure.lang.AFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.internal.Locatable;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Drives headless Chromium through a chromedriver that is started on a free loopback port for
 * this class and stopped after it.
 */
public class RemoteWebDriverExtTest {

    private static Process chromedriver;
    private static URL server;
    /**
     * One session reused by every test, so each test loads its own page rather than relying on
     * state left by another test.
     */
    private static RemoteWebDriverExt driver;

    @BeforeClass
    public static void startServer() throws Exception {
        final int port;
        // Port 0 asks the OS for a free ephemeral port; the socket is closed right away so
        // chromedriver can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        chromedriver = new ProcessBuilder("chromedriver", "--port=" + port)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        server = new URL("http://localhost:" + port);
        // Polls with plain TCP connects until chromedriver listens: 101 attempts 100 ms apart,
        // about ten seconds, after which the last IOException is rethrown and the whole class
        // fails in setup.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            }
            catch (java.io.IOException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Created only after the port accepts connections, because the constructor opens a session
        // on the server at once.
        driver = new RemoteWebDriverExt(server, chrome());
    }

    @AfterClass
    public static void stopServer() {
        // driver stays null if setup threw before the session was opened.
        if (driver != null) {
            driver.quit();
        }
        chromedriver.destroy();
    }

    private static Capabilities chrome() {
        final DesiredCapabilities capabilities = DesiredCapabilities.chrome();
        // Passed to Chrome as command-line switches under the chromeOptions capability, so the
        // browser runs headless without a display.
        capabilities.setCapability("chromeOptions", Collections.singletonMap("args", Arrays.asList(
            "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
            "--disable-component-update", "--disable-sync", "--no-first-run")));
        return capabilities;
    }

    private static void open(final String html) {
        // The markup is put into the data: URL as is, without percent-encoding, so the test pages
        // avoid characters such as '#' that would end the URL body.
        driver.get("data:text/html," + html);
    }

    /**
     * RT.var finds or creates the var, so binding works even before the namespace has defined it.
     */
    private static Var var(final String name) {
        return RT.var("calrolia.ext.remote.RemoteWebDriverExt", name);
    }

    @Test
    public void opensSessionsFromUrlOrSystemProperty() {
        assertNotNull(driver.getSessionId());
        assertEquals("chrome", driver.getCapabilities().getBrowserName());
        // The constructor without a URL is expected to take the server from this property; it is
        // cleared in finally so no other test sees it.
        System.setProperty("webdriver.remote.server", server.toString());
        final RemoteWebDriverExt other = new RemoteWebDriverExt(chrome());
        try {
            assertNotNull(other.getSessionId());
        }
        finally {
            other.quit();
            System.clearProperty("webdriver.remote.server");
        }
    }

    @Test
    public void browsesGivenPages() {
        open("<title>First</title><p>first page</p>");
        assertEquals("First", driver.getTitle());
        assertTrue(driver.getCurrentUrl().startsWith("data:text/html,"));
        assertTrue(driver.getPageSource().contains("first page"));
        driver.navigate().to("data:text/html,<title>Second</title>");
        assertEquals("Second", driver.getTitle());
        driver.navigate().back();
        assertEquals("First", driver.getTitle());
    }

    @Test
    public void findsElements() {
        open("<p id=one name=n class=c>one</p><p class=c>two</p><a href=x>link text</a>");
        assertEquals("one", driver.findElement(By.id("one")).getText());
        assertEquals("two", driver.findElement("xpath", "//p[2]").getText());
        assertEquals(2, driver.findElements(By.className("c")).size());
        assertEquals(2, driver.findElements("css selector", "p.c").size());
        assertEquals("one", driver.findElementById("one").getText());
        assertEquals("one", driver.findElementByName("n").getText());
        assertEquals("one", driver.findElementByClassName("c").getText());
        assertEquals("two", driver.findElementByCssSelector("p + p").getText());
        assertEquals("two", driver.findElementByXPath("//p[text()='two']").getText());
        assertEquals("link text", driver.findElementByTagName("a").getText());
        assertEquals("link text", driver.findElementByLinkText("link text").getText());
        assertEquals("link text", driver.findElementByPartialLinkText("link").getText());
        assertEquals(2, driver.findElementsByTagName("p").size());
        assertEquals(0, driver.findElementsById("missing").size());
        try {
            driver.findElement(By.id("missing"));
            throw new AssertionError("found a missing element");
        }
        catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void runsScriptsWithArguments() {
        open("<title>Script</title>");
        // Numbers come back from the browser as Long, so 2 + 3 gives 5L rather than Integer 5.
        assertEquals(5L, driver.executeScript("return arguments[0] + arguments[1];", new Object[] {2, 3}));
        // For async scripts the driver appends a callback after the given arguments, so with one
        // argument a[1] is the callback and 21 * 2 = 42 is the result.
        assertEquals(42L, driver.executeAsyncScript(
            "var a = arguments; setTimeout(function () { a[1](a[0] * 2); }, 10);", new Object[] {21}));
    }

    @Test
    public void takesPngScreenshots() {
        open("<h1>Picture</h1>");
        final byte[] png = (byte[]) ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
        // ISO-8859-1 maps each byte to the char with the same code, so the first four bytes of the
        // PNG signature compare exactly, including 0x89.
        assertEquals("\u0089PNG", new String(png, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    public void switchesFramesAndSendsInput() {
        open("<input id=field><button id=button onclick=\"document.title='clicked'\">b</button>"
            + "<iframe srcdoc='<p id=inner>inside</p>'></iframe>");
        assertTrue(driver.getWindowHandles().contains(driver.getWindowHandle()));
        // Frame index 0 is the only iframe; defaultContent later is needed, otherwise the input
        // and button lookups would search inside the frame.
        driver.switchTo().frame(0);
        assertEquals("inside", driver.findElement(By.id("inner")).getText());
        driver.switchTo().defaultContent();
        // Keyboard input goes to whatever has focus, so the field is focused by script first.
        driver.executeScript("document.getElementById('field').focus();", new Object[0]);
        driver.getKeyboard().sendKeys("typed");
        assertEquals("typed", driver.findElement(By.id("field")).getAttribute("value"));
        // The click at the button's coordinates fires its onclick handler, which changes the page
        // title checked next.
        driver.getMouse().click(((Locatable) driver.findElement(By.id("button"))).getCoordinates());
        assertEquals("clicked", driver.getTitle());
    }

    @Test
    public void reportsServerStatus() {
        // chromedriver runs on this machine, so the OS name it reports matches the JVM's os.name.
        assertEquals(System.getProperty("os.name"), driver.getRemoteStatus().getOsName());
    }

    @Test
    public void quitEndsSession() {
        final RemoteWebDriverExt other = new RemoteWebDriverExt(server, chrome());
        other.quit();
        // After quit the session id is expected to be null.
        assertNull(other.getSessionId());
    }

    @Test
    public void boundFunctionsReplaceMethods() {
        open("<title>Inherited</title><p id=p>p</p>");
        final WebElement body = driver.findElement(By.tagName("body"));
        final List<Object> shared = new ArrayList<>();
        try {
            // A one-argument function receives the driver as self and replaces getTitle; both a
            // null root and an unbound var fall back to the inherited getTitle.
            var("-getTitle").bindRoot(new AFn() {
                public Object invoke(final Object self) {
                    return "bound";
                }
            });
            assertEquals("bound", driver.getTitle());
            var("-getTitle").bindRoot(null);
            assertEquals("Inherited", driver.getTitle());
            var("-getTitle").unbindRoot();
            assertEquals("Inherited", driver.getTitle());

            var("-findElement").bindRoot(new AFn() {
                public Object invoke(final Object self, final Object by) {
                    shared.add(by);
                    return body;
                }

                public Object invoke(final Object self, final Object by, final Object using) {
                    shared.add(by + " " + using);
                    return body;
                }
            });
            // The type-specific var -findElement-By is expected to win over the generic
            // -findElement for a By argument; the empty shared list proves the generic one was
            // never called.
            var("-findElement-By").bindRoot(new AFn() {
                public Object invoke(final Object self, final Object by) {
                    return null;
                }
            });
            assertNull(driver.findElement(By.id("p")));
            assertEquals(Collections.emptyList(), shared);
            var("-findElement-By").unbindRoot();
            assertSame(body, driver.findElement(By.id("p")));
            assertSame(body, driver.findElement("id", "p"));
            // With -findElement-By unbound, the By call reaches the two-argument invoke with the
            // same By object, and the string form reaches the three-argument invoke, which records
            // "id p".
            assertEquals(Arrays.asList(By.id("p"), "id p"), shared);
        }
        finally {
            var("-getTitle").unbindRoot();
            var("-findElement").unbindRoot();
            var("-findElement-By").unbindRoot();
        }
    }

    @Test
    public void superHelpersReachInheritedCode() {
        open("<title>Wrapped</title>");
        final List<Object> commands = new ArrayList<>();
        // superExecute calls the inherited execute directly, so the wrapper records each command
        // without calling itself again.
        var("-execute-String-Map").bindRoot(new AFn() {
            public Object invoke(final Object self, final Object command, final Object parameters) {
                commands.add(command);
                return ((RemoteWebDriverExt) self).superExecute((String) command, (Map) parameters);
            }
        });
        // The constructor of other runs this override, whose superStartSession sends newSession
        // through the wrapped execute; that gives the order startSession, newSession, then quit.
        var("-startSession").bindRoot(new AFn() {
            public Object invoke(final Object self, final Object desired, final Object required) {
                commands.add("startSession");
                ((RemoteWebDriverExt) self).superStartSession((Capabilities) desired, (Capabilities) required);
                return null;
            }
        });
        try {
            assertEquals("Wrapped", driver.getTitle());
            // Only the command name is recorded, so getTitle on the shared driver adds just
            // "getTitle".
            assertEquals(Arrays.asList("getTitle"), commands);
            final RemoteWebDriverExt other = new RemoteWebDriverExt(server, chrome());
            other.quit();
            assertEquals(Arrays.asList("getTitle", "startSession", "newSession", "quit"), commands);
        }
        finally {
            var("-execute-String-Map").unbindRoot();
            var("-startSession").unbindRoot();
        }
    }
}
