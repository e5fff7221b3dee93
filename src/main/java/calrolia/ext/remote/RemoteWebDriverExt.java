/*
 * Routes the overridden methods of a Selenium remote driver through optional Clojure functions
 * that can be swapped while the program runs. The static initializer first creates one private Var
 * per method, and one per overloaded signature, and only then loads the Clojure source of the same
 * namespace, so the definitions made there land in the Vars this class already holds. Each
 * override reads its Var at call time, so redefining or clearing a function changes behaviour on
 * the next call without touching live instances. Overloaded methods try a signature-specific Var
 * before a shared one. The superStartSession and superExecute helpers let Clojure code reach the
 * inherited startSession and execute bodies without re-entering the overrides.
 */
package calrolia.ext.remote;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Keyboard;
import org.openqa.selenium.interactions.Mouse;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.ErrorHandler;
import org.openqa.selenium.remote.ExecuteMethod;
import org.openqa.selenium.remote.FileDetector;
import org.openqa.selenium.remote.RemoteStatus;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;
import org.openqa.selenium.remote.internal.JsonToWebElementConverter;

/**
 * Java side of a Clojure extension of RemoteWebDriver. Each overridden method looks up a private
 * Var in the calrolia.ext.remote.RemoteWebDriverExt namespace, named after the method with a
 * leading hyphen. If that Var is bound to a non-nil value, it is invoked as an IFn with this as
 * the first argument; otherwise the RemoteWebDriver implementation runs. Defining or removing one
 * Clojure function switches a single method between custom and inherited behaviour without
 * touching this file.
 */
public class RemoteWebDriverExt extends RemoteWebDriver implements TakesScreenshot {

    /**
     * Every Var is resolved once in the static block and kept for the life of the class. The
     * overrides only read a Var's current value, so a Clojure redefinition takes effect on the
     * next call with no reload of this class.
     */
    private static final Var executeScriptVar;
    private static final Var getExecuteMethodVar;
    private static final Var getPageSourceVar;
    private static final Var findElementByLinkTextVar;
    private static final Var findElementsByPartialLinkTextVar;
    private static final Var getTitleVar;
    private static final Var setLogLevelVar;
    private static final Var findElementsByIdVar;
    private static final Var findElementByXPathVar;
    /**
     * Shared fallback for both findElement overloads, used only when the signature-specific Var is
     * unbound or nil. Its function is called as (this, By) by one overload and as (this, by,
     * using) by the other, so it needs both arities.
     */
    private static final Var findElementVar;
    private static final Var setErrorHandlerVar;
    private static final Var setFileDetectorVar;
    private static final Var logVar;
    private static final Var findElementByNameVar;
    private static final Var manageVar;
    private static final Var getWindowHandlesVar;
    private static final Var setElementConverterVar;
    private static final Var getCommandExecutorVar;
    private static final Var findElementByCssSelectorVar;
    private static final Var findElementByClassNameVar;
    private static final Var findElementByTagNameVar;
    private static final Var getCurrentUrlVar;
    private static final Var getCapabilitiesVar;
    private static final Var toStringVar;
    private static final Var stopClientVar;
    private static final Var startClientVar;
    private static final Var getWindowHandleVar;
    private static final Var getRemoteStatusVar;
    private static final Var getScreenshotAsVar;
    private static final Var findElementByPartialLinkTextVar;
    private static final Var findElementsByLinkTextVar;
    private static final Var setSessionIdVar;
    private static final Var switchToVar;
    private static final Var quitVar;
    private static final Var getMouseVar;
    /**
     * Shared fallback for both findElements overloads. Like findElementVar, its function receives
     * two arguments from the By overload and three from the String, String overload.
     */
    private static final Var findElementsVar;
    private static final Var navigateVar;
    private static final Var findElementsByNameVar;
    private static final Var executeAsyncScriptVar;
    /**
     * Shared fallback for both startSession overloads, called with one or two Capabilities after
     * this. A function defined with only one arity throws an arity exception when the other
     * overload reaches it.
     */
    private static final Var startSessionVar;
    private static final Var findElementByIdVar;
    /**
     * Shared fallback for both execute overloads, called as (this, command) or as (this, command,
     * parameters).
     */
    private static final Var executeVar;
    private static final Var findElementsByXPathVar;
    private static final Var getVar;
    private static final Var setFoundByVar;
    private static final Var closeVar;
    private static final Var getErrorHandlerVar;
    private static final Var getFileDetectorVar;
    private static final Var getElementConverterVar;
    private static final Var hashCodeVar;
    private static final Var findElementsByCssSelectorVar;
    private static final Var getSessionIdVar;
    private static final Var setCommandExecutorVar;
    private static final Var findElementsByClassNameVar;
    private static final Var getKeyboardVar;
    private static final Var cloneVar;
    private static final Var findElementsByTagNameVar;
    private static final Var equalsVar;
    /**
     * Signature-specific Vars. Their Clojure names append each parameter's simple type name after
     * a hyphen, for example -findElement-String-String for findElement(String, String). Each is
     * consulted before the shared Var of the same method.
     */
    private static final Var findElementWithByVar;
    private static final Var findElementWithStringStringVar;
    private static final Var findElementsWithStringStringVar;
    private static final Var findElementsWithByVar;
    private static final Var startSessionWithCapabilitiesCapabilitiesVar;
    private static final Var startSessionWithCapabilitiesVar;
    private static final Var executeWithStringVar;
    private static final Var executeWithStringMapVar;

    static {
        // internPrivate creates the namespace if it does not exist yet and interns the Var before
        // any Clojure code for it has run. A later def of the same name in that namespace
        // therefore binds this very Var object, and the field sees the new value.
        executeScriptVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-executeScript");
        getExecuteMethodVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getExecuteMethod");
        getPageSourceVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getPageSource");
        findElementByLinkTextVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementByLinkText");
        findElementsByPartialLinkTextVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementsByPartialLinkText");
        getTitleVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getTitle");
        setLogLevelVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-setLogLevel");
        findElementsByIdVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementsById");
        findElementByXPathVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementByXPath");
        findElementVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElement");
        setErrorHandlerVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-setErrorHandler");
        setFileDetectorVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-setFileDetector");
        logVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-log");
        findElementByNameVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementByName");
        manageVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-manage");
        getWindowHandlesVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getWindowHandles");
        setElementConverterVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-setElementConverter");
        getCommandExecutorVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getCommandExecutor");
        findElementByCssSelectorVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementByCssSelector");
        findElementByClassNameVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementByClassName");
        findElementByTagNameVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementByTagName");
        getCurrentUrlVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getCurrentUrl");
        getCapabilitiesVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getCapabilities");
        toStringVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-toString");
        stopClientVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-stopClient");
        startClientVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-startClient");
        getWindowHandleVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getWindowHandle");
        getRemoteStatusVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getRemoteStatus");
        getScreenshotAsVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getScreenshotAs");
        findElementByPartialLinkTextVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementByPartialLinkText");
        findElementsByLinkTextVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementsByLinkText");
        setSessionIdVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-setSessionId");
        switchToVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-switchTo");
        quitVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-quit");
        getMouseVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getMouse");
        findElementsVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElements");
        navigateVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-navigate");
        findElementsByNameVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementsByName");
        executeAsyncScriptVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-executeAsyncScript");
        startSessionVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-startSession");
        findElementByIdVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementById");
        executeVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-execute");
        findElementsByXPathVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementsByXPath");
        getVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-get");
        setFoundByVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-setFoundBy");
        closeVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-close");
        getErrorHandlerVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getErrorHandler");
        getFileDetectorVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getFileDetector");
        getElementConverterVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getElementConverter");
        hashCodeVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-hashCode");
        findElementsByCssSelectorVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementsByCssSelector");
        getSessionIdVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getSessionId");
        setCommandExecutorVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-setCommandExecutor");
        findElementsByClassNameVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementsByClassName");
        getKeyboardVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-getKeyboard");
        cloneVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-clone");
        findElementsByTagNameVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElementsByTagName");
        equalsVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-equals");
        // Until the Clojure side defines one of these hyphenated names, isBound stays false and
        // the override moves on to the shared Var or the inherited method.
        findElementWithByVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElement-By");
        findElementWithStringStringVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElement-String-String");
        findElementsWithStringStringVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElements-String-String");
        findElementsWithByVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-findElements-By");
        startSessionWithCapabilitiesCapabilitiesVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-startSession-Capabilities-Capabilities");
        startSessionWithCapabilitiesVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-startSession-Capabilities");
        executeWithStringVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-execute-String");
        executeWithStringMapVar = Var.internPrivate("calrolia.ext.remote.RemoteWebDriverExt", "-execute-String-Map");
        // Loading runs only after every field above has been assigned, so code executed during the
        // load that reaches an override never finds a null Var field. The leading slash makes the
        // path root-relative on the classpath, so Clojure's load looks for
        // calrolia/ext/remote/RemoteWebDriverExt as source or as a compiled init class. Any
        // exception here surfaces as ExceptionInInitializerError, and later uses of the class then
        // fail with NoClassDefFoundError.
        RT.var("clojure.core", "load").invoke("/calrolia/ext/remote/RemoteWebDriverExt");
    }

    /**
     * The constructors only forward to RemoteWebDriver. Class initialization completes before any
     * constructor runs, so the Vars are loaded by then. Any overridable method that the superclass
     * constructor calls is dispatched to the override here, which means a bound Clojure function
     * can receive this before the constructor body has finished.
     */
    public RemoteWebDriverExt(final CommandExecutor executor, final Capabilities desiredCapabilities) {
        super(executor, desiredCapabilities);
    }

    public RemoteWebDriverExt(final CommandExecutor executor, final Capabilities desiredCapabilities, final Capabilities requiredCapabilities) {
        super(executor, desiredCapabilities, requiredCapabilities);
    }

    /**
     * The no-argument form leaves all setup to the superclass, and every override below still
     * applies to the resulting instance.
     */
    public RemoteWebDriverExt() {
        super();
    }

    public RemoteWebDriverExt(final Capabilities desiredCapabilities) {
        super(desiredCapabilities);
    }

    public RemoteWebDriverExt(final URL remoteAddress, final Capabilities desiredCapabilities, final Capabilities requiredCapabilities) {
        super(remoteAddress, desiredCapabilities, requiredCapabilities);
    }

    public RemoteWebDriverExt(final URL remoteAddress, final Capabilities desiredCapabilities) {
        super(remoteAddress, desiredCapabilities);
    }

    /**
     * The pattern every override repeats: the Var is read once into a local, so the null test and
     * the invoke use the same value even if another thread rebinds the Var in between. A Var bound
     * to nil counts as absent, so (def -getExecuteMethod nil) restores inherited behaviour without
     * unbinding. Var.get prefers a thread-local binding when one exists, so rebinding a dynamic
     * Var on one thread overrides only that thread's calls.
     */
    public ExecuteMethod getExecuteMethod() {
        final Object v = getExecuteMethodVar.isBound() ? getExecuteMethodVar.get() : null;
        if (v != null) {
            // The result is cast, so anything other than an ExecuteMethod or nil raises
            // ClassCastException here. A nil result is returned to the caller as it is.
            return ((ExecuteMethod)((IFn)v).invoke(this));
        }
        return super.getExecuteMethod();
    }

    /**
     * For void methods the function's return value is discarded. Exactly one of the function and
     * the inherited method runs, so any state the superclass setter would record is not updated
     * while a function is bound.
     */
    public void setSessionId(final String opaqueKey) {
        final Object v = setSessionIdVar.isBound() ? setSessionIdVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, opaqueKey);
        }
        else {
            super.setSessionId(opaqueKey);
        }
    }

    /**
     * Single-strategy finders pass the locator string to the function unchanged, as (this, using).
     */
    public WebElement findElementByTagName(final String using) {
        final Object v = findElementByTagNameVar.isBound() ? findElementByTagNameVar.get() : null;
        if (v != null) {
            return ((WebElement)((IFn)v).invoke(this, using));
        }
        return super.findElementByTagName(using);
    }

    /**
     * When a function is bound, the inherited client shutdown is skipped entirely. The function
     * must release whatever startClient or -startClient acquired.
     */
    public void stopClient() {
        final Object v = stopClientVar.isBound() ? stopClientVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this);
        }
        else {
            super.stopClient();
        }
    }

    /**
     * Replacing this also replaces the inherited client start. -startClient and -stopClient are
     * separate Vars, so defining one does not change the other.
     */
    public void startClient() {
        final Object v = startClientVar.isBound() ? startClientVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this);
        }
        else {
            super.startClient();
        }
    }

    /**
     * The return type is a raw List, so the function may return any java.util.List, such as a
     * Clojure vector. Its elements are not checked here, so a non-WebElement element only fails
     * when a caller reads it as one.
     */
    public List findElementsByPartialLinkText(final String using) {
        final Object v = findElementsByPartialLinkTextVar.isBound() ? findElementsByPartialLinkTextVar.get() : null;
        if (v != null) {
            return ((List)((IFn)v).invoke(this, using));
        }
        return super.findElementsByPartialLinkText(using);
    }

    /**
     * Resolution order for a By lookup. If only -findElement is defined, findElementWithByVar is
     * unbound and v is null, so findElementVar's function is called with (this, locator). If
     * -findElement-By is defined, it wins and -findElement is never consulted. If neither is
     * defined, super.findElement(locator) runs.
     */
    public WebElement findElement(final By locator) {
        final Object v = findElementWithByVar.isBound() ? findElementWithByVar.get() : null;
        if (v != null) {
            return ((WebElement)((IFn)v).invoke(this, locator));
        }
        final Object v2 = findElementVar.isBound() ? findElementVar.get() : null;
        if (v2 != null) {
            return ((WebElement)((IFn)v2).invoke(this, locator));
        }
        return super.findElement(locator);
    }

    /**
     * While a function is bound, super.setFileDetector is skipped. A function that stores its own
     * detector usually needs a matching -getFileDetector so that the two stay consistent.
     */
    public void setFileDetector(final FileDetector detector) {
        final Object v = setFileDetectorVar.isBound() ? setFileDetectorVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, detector);
        }
        else {
            super.setFileDetector(detector);
        }
    }

    /**
     * Plural finders follow the same pattern as the singular ones. The function's List result is
     * returned uncast beyond List itself.
     */
    public List findElementsById(final String using) {
        final Object v = findElementsByIdVar.isBound() ? findElementsByIdVar.get() : null;
        if (v != null) {
            return ((List)((IFn)v).invoke(this, using));
        }
        return super.findElementsById(using);
    }

    /**
     * The cast to boolean unboxes a Boolean, so the function must return true or false. A nil
     * result throws NullPointerException and any other type throws ClassCastException. Java's
     * equals and hashCode contract then also depends on a matching -hashCode.
     */
    public boolean equals(final Object obj) {
        final Object v = equalsVar.isBound() ? equalsVar.get() : null;
        if (v != null) {
            return (boolean)((IFn)v).invoke(this, obj);
        }
        return super.equals(obj);
    }

    /**
     * quit and close are backed by separate Vars, so overriding one leaves the other inherited.
     */
    public void quit() {
        final Object v = quitVar.isBound() ? quitVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this);
        }
        else {
            super.quit();
        }
    }

    /**
     * String-returning getters cast the result to String. A Clojure string passes through
     * directly, while a keyword or a number fails with ClassCastException.
     */
    public String getPageSource() {
        final Object v = getPageSourceVar.isBound() ? getPageSourceVar.get() : null;
        if (v != null) {
            return ((String)((IFn)v).invoke(this));
        }
        return super.getPageSource();
    }

    public WebElement findElementByPartialLinkText(final String using) {
        final Object v = findElementByPartialLinkTextVar.isBound() ? findElementByPartialLinkTextVar.get() : null;
        if (v != null) {
            return ((WebElement)((IFn)v).invoke(this, using));
        }
        return super.findElementByPartialLinkText(using);
    }

    /**
     * The function must return a RemoteStatus or nil, otherwise the cast throws.
     */
    public RemoteStatus getRemoteStatus() {
        final Object v = getRemoteStatusVar.isBound() ? getRemoteStatusVar.get() : null;
        if (v != null) {
            return (RemoteStatus)((IFn)v).invoke(this);
        }
        return super.getRemoteStatus();
    }

    public String getTitle() {
        final Object v = getTitleVar.isBound() ? getTitleVar.get() : null;
        if (v != null) {
            return ((String)((IFn)v).invoke(this));
        }
        return super.getTitle();
    }

    /**
     * While a function is bound, the inherited setter does not run, so -getCommandExecutor usually
     * needs to be overridden with it to return the same executor.
     */
    public void setCommandExecutor(final CommandExecutor executor) {
        final Object v = setCommandExecutorVar.isBound() ? setCommandExecutorVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, executor);
        }
        else {
            super.setCommandExecutor(executor);
        }
    }

    /**
     * Tries -startSession-Capabilities-Capabilities, then the shared -startSession with three
     * arguments (this, desired, required), then the inherited method. A Clojure function that
     * wraps the default should end by calling superStartSession. Calling .startSession on this
     * from inside the function would come back here and recurse without end.
     */
    public void startSession(final Capabilities desiredCapabilities, final Capabilities requiredCapabilities) {
        final Object v = startSessionWithCapabilitiesCapabilitiesVar.isBound() ? startSessionWithCapabilitiesCapabilitiesVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, desiredCapabilities, requiredCapabilities);
        }
        else {
            final Object v2 = startSessionVar.isBound() ? startSessionVar.get() : null;
            if (v2 != null) {
                ((IFn)v2).invoke(this, desiredCapabilities, requiredCapabilities);
            }
            else {
                super.startSession(desiredCapabilities, requiredCapabilities);
            }
        }
    }

    /**
     * The function receives the URL string unchanged, and the inherited page load is not performed
     * while a function is bound.
     */
    public void get(final String url) {
        final Object v = getVar.isBound() ? getVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, url);
        }
        else {
            super.get(url);
        }
    }

    /**
     * switchTo, manage and navigate return helper objects that are cast to the WebDriver nested
     * interface the caller expects. A Clojure reify of that interface satisfies the cast.
     */
    public WebDriver.TargetLocator switchTo() {
        final Object v = switchToVar.isBound() ? switchToVar.get() : null;
        if (v != null) {
            return ((WebDriver.TargetLocator)((IFn)v).invoke(this));
        }
        return super.switchTo();
    }

    /**
     * A replacement here only changes what callers see through this getter; the inherited method
     * is not consulted at all while a function is bound.
     */
    public Capabilities getCapabilities() {
        final Object v = getCapabilitiesVar.isBound() ? getCapabilitiesVar.get() : null;
        if (v != null) {
            return (Capabilities)((IFn)v).invoke(this);
        }
        return super.getCapabilities();
    }

    /**
     * The converter returned here is cast to JsonToWebElementConverter, so a subclass instance is
     * accepted.
     */
    public JsonToWebElementConverter getElementConverter() {
        final Object v = getElementConverterVar.isBound() ? getElementConverterVar.get() : null;
        if (v != null) {
            return (JsonToWebElementConverter)((IFn)v).invoke(this);
        }
        return super.getElementConverter();
    }

    /**
     * The script arguments reach the function as one Java array, not spread out. For
     * driver.executeScript("return arguments[0] + arguments[1]", 2, 3) the function gets (this,
     * script, args), with args an Object[] of length 2 holding 2 and 3. A call with no extra
     * arguments passes an empty array. The result is returned without a cast.
     */
    public Object executeScript(final String script, final Object[] args) {
        final Object v = executeScriptVar.isBound() ? executeScriptVar.get() : null;
        if (v != null) {
            return ((IFn)v).invoke(this, script, args);
        }
        return super.executeScript(script, args);
    }

    /**
     * Any Number is accepted, and intValue keeps its low 32 bits. A Long of 4294967297 (2^32 + 1)
     * therefore becomes 1. A nil result throws NullPointerException.
     */
    public int hashCode() {
        final Object v = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        if (v != null) {
            return ((Number)((IFn)v).invoke(this)).intValue();
        }
        return super.hashCode();
    }

    public WebDriver.Options manage() {
        final Object v = manageVar.isBound() ? manageVar.get() : null;
        if (v != null) {
            return ((WebDriver.Options)((IFn)v).invoke(this));
        }
        return super.manage();
    }

    /**
     * Same single-finder pattern. The id string passes through as the second argument.
     */
    public WebElement findElementById(final String using) {
        final Object v = findElementByIdVar.isBound() ? findElementByIdVar.get() : null;
        if (v != null) {
            return ((WebElement)((IFn)v).invoke(this, using));
        }
        return super.findElementById(using);
    }

    /**
     * The one-argument overload. The shared -startSession is called here with two arguments (this,
     * desired), compared with three in the overload above, which is why that function needs both
     * arities.
     */
    public void startSession(final Capabilities desiredCapabilities) {
        final Object v = startSessionWithCapabilitiesVar.isBound() ? startSessionWithCapabilitiesVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, desiredCapabilities);
        }
        else {
            final Object v2 = startSessionVar.isBound() ? startSessionVar.get() : null;
            if (v2 != null) {
                ((IFn)v2).invoke(this, desiredCapabilities);
            }
            else {
                super.startSession(desiredCapabilities);
            }
        }
    }

    /**
     * While a function is bound, super.setElementConverter is skipped. Pair it with
     * -getElementConverter if later lookups must see the new converter.
     */
    public void setElementConverter(final JsonToWebElementConverter converter) {
        final Object v = setElementConverterVar.isBound() ? setElementConverterVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, converter);
        }
        else {
            super.setElementConverter(converter);
        }
    }

    /**
     * The inherited window close is skipped while a function is bound. Only the -close Var is
     * consulted, never -quit.
     */
    public void close() {
        final Object v = closeVar.isBound() ? closeVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this);
        }
        else {
            super.close();
        }
    }

    /**
     * Link-text plural finder, same pattern. The result only needs to be a java.util.List.
     */
    public List findElementsByLinkText(final String using) {
        final Object v = findElementsByLinkTextVar.isBound() ? findElementsByLinkTextVar.get() : null;
        if (v != null) {
            return ((List)((IFn)v).invoke(this, using));
        }
        return super.findElementsByLinkText(using);
    }

    public String getCurrentUrl() {
        final Object v = getCurrentUrlVar.isBound() ? getCurrentUrlVar.get() : null;
        if (v != null) {
            return ((String)((IFn)v).invoke(this));
        }
        return super.getCurrentUrl();
    }

    /**
     * Returns the function's FileDetector, which need not be the one passed to setFileDetector
     * unless the Clojure side keeps them in step.
     */
    public FileDetector getFileDetector() {
        final Object v = getFileDetectorVar.isBound() ? getFileDetectorVar.get() : null;
        if (v != null) {
            return (FileDetector)((IFn)v).invoke(this);
        }
        return super.getFileDetector();
    }

    /**
     * Also affects string concatenation and logging of this driver, since Java calls toString
     * implicitly there.
     */
    public String toString() {
        final Object v = toStringVar.isBound() ? toStringVar.get() : null;
        if (v != null) {
            return ((String)((IFn)v).invoke(this));
        }
        return super.toString();
    }

    /**
     * getKeyboard and getMouse each cast to their interaction interface, so the function must
     * return an object that implements it.
     */
    public Keyboard getKeyboard() {
        final Object v = getKeyboardVar.isBound() ? getKeyboardVar.get() : null;
        if (v != null) {
            return (Keyboard)((IFn)v).invoke(this);
        }
        return super.getKeyboard();
    }

    public String getWindowHandle() {
        final Object v = getWindowHandleVar.isBound() ? getWindowHandleVar.get() : null;
        if (v != null) {
            return ((String)((IFn)v).invoke(this));
        }
        return super.getWindowHandle();
    }

    /**
     * Same two-step lookup as findElement(String, String). For example, with only -findElements
     * defined, that function receives the three arguments (this, by, using).
     */
    public List findElements(final String by, final String using) {
        final Object v = findElementsWithStringStringVar.isBound() ? findElementsWithStringStringVar.get() : null;
        if (v != null) {
            return ((List)((IFn)v).invoke(this, by, using));
        }
        final Object v2 = findElementsVar.isBound() ? findElementsVar.get() : null;
        if (v2 != null) {
            return ((List)((IFn)v2).invoke(this, by, using));
        }
        return super.findElements(by, using);
    }

    /**
     * The function is called with five arguments: this, the search context, the element, and the
     * two strings.
     */
    public void setFoundBy(final SearchContext context, final WebElement element, final String by, final String using) {
        final Object v = setFoundByVar.isBound() ? setFoundByVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, context, element, by, using);
        }
        else {
            super.setFoundBy(context, element, by, using);
        }
    }

    /**
     * Cast to WebDriver.Navigation. A nil result is handed back to the caller as it is.
     */
    public WebDriver.Navigation navigate() {
        final Object v = navigateVar.isBound() ? navigateVar.get() : null;
        if (v != null) {
            return ((WebDriver.Navigation)((IFn)v).invoke(this));
        }
        return super.navigate();
    }

    /**
     * Name-based plural finder, same pattern as the other finders.
     */
    public List findElementsByName(final String using) {
        final Object v = findElementsByNameVar.isBound() ? findElementsByNameVar.get() : null;
        if (v != null) {
            return ((List)((IFn)v).invoke(this, using));
        }
        return super.findElementsByName(using);
    }

    /**
     * Returns whatever executor the function supplies. The inherited getter is not called, so a
     * function bound here decides which executor callers see.
     */
    public CommandExecutor getCommandExecutor() {
        final Object v = getCommandExecutorVar.isBound() ? getCommandExecutorVar.get() : null;
        if (v != null) {
            return (CommandExecutor)((IFn)v).invoke(this);
        }
        return super.getCommandExecutor();
    }

    /**
     * The function must return a SessionId, not a plain string, or the cast throws
     * ClassCastException.
     */
    public SessionId getSessionId() {
        final Object v = getSessionIdVar.isBound() ? getSessionIdVar.get() : null;
        if (v != null) {
            return (SessionId)((IFn)v).invoke(this);
        }
        return super.getSessionId();
    }

    /**
     * While a function is bound, the inherited handler is not replaced, so -getErrorHandler
     * decides what later callers see.
     */
    public void setErrorHandler(final ErrorHandler handler) {
        final Object v = setErrorHandlerVar.isBound() ? setErrorHandlerVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, handler);
        }
        else {
            super.setErrorHandler(handler);
        }
    }

    /**
     * Order for a single-string command: -execute-String with (this, command), then the shared
     * -execute with the same two arguments, then the inherited method. For example, with only
     * -execute defined, v is null and v2 handles the call.
     */
    public Response execute(final String command) {
        final Object v = executeWithStringVar.isBound() ? executeWithStringVar.get() : null;
        if (v != null) {
            return ((Response)((IFn)v).invoke(this, command));
        }
        final Object v2 = executeVar.isBound() ? executeVar.get() : null;
        if (v2 != null) {
            return ((Response)((IFn)v2).invoke(this, command));
        }
        return super.execute(command);
    }

    /**
     * The parameters Map is passed unchanged as a java.util.Map, so Clojure code can read it with
     * get. The same three-step order applies, with -execute-String-Map checked first.
     */
    public Response execute(final String command, final Map parameters) {
        final Object v = executeWithStringMapVar.isBound() ? executeWithStringMapVar.get() : null;
        if (v != null) {
            return ((Response)((IFn)v).invoke(this, command, parameters));
        }
        final Object v2 = executeVar.isBound() ? executeVar.get() : null;
        if (v2 != null) {
            return ((Response)((IFn)v2).invoke(this, command, parameters));
        }
        return super.execute(command, parameters);
    }

    /**
     * The function's result is returned without a cast, so it need not be an instance of this
     * class. CloneNotSupportedException is declared for the inherited path.
     */
    public Object clone() throws CloneNotSupportedException {
        final Object v = cloneVar.isBound() ? cloneVar.get() : null;
        if (v != null) {
            return ((IFn)v).invoke(this);
        }
        return super.clone();
    }

    public Mouse getMouse() {
        final Object v = getMouseVar.isBound() ? getMouseVar.get() : null;
        if (v != null) {
            return (Mouse)((IFn)v).invoke(this);
        }
        return super.getMouse();
    }

    /**
     * XPath plural finder, same pattern. The expression string is forwarded as it is.
     */
    public List findElementsByXPath(final String using) {
        final Object v = findElementsByXPathVar.isBound() ? findElementsByXPathVar.get() : null;
        if (v != null) {
            return ((List)((IFn)v).invoke(this, using));
        }
        return super.findElementsByXPath(using);
    }

    public WebElement findElementByLinkText(final String using) {
        final Object v = findElementByLinkTextVar.isBound() ? findElementByLinkTextVar.get() : null;
        if (v != null) {
            return ((WebElement)((IFn)v).invoke(this, using));
        }
        return super.findElementByLinkText(using);
    }

    /**
     * The raw Set return accepts any java.util.Set, including a Clojure set.
     */
    public Set getWindowHandles() {
        final Object v = getWindowHandlesVar.isBound() ? getWindowHandlesVar.get() : null;
        if (v != null) {
            return ((Set)((IFn)v).invoke(this));
        }
        return super.getWindowHandles();
    }

    public WebElement findElementByXPath(final String using) {
        final Object v = findElementByXPathVar.isBound() ? findElementByXPathVar.get() : null;
        if (v != null) {
            return ((WebElement)((IFn)v).invoke(this, using));
        }
        return super.findElementByXPath(using);
    }

    /**
     * The Level is passed to the function unchanged. The inherited level change does not happen
     * while a function is bound.
     */
    public void setLogLevel(final Level level) {
        final Object v = setLogLevelVar.isBound() ? setLogLevelVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, level);
        }
        else {
            super.setLogLevel(level);
        }
    }

    /**
     * Same resolution order as findElement(By): -findElements-By first, then -findElements with
     * (this, locator), then the inherited method.
     */
    public List findElements(final By locator) {
        final Object v = findElementsWithByVar.isBound() ? findElementsWithByVar.get() : null;
        if (v != null) {
            return ((List)((IFn)v).invoke(this, locator));
        }
        final Object v2 = findElementsVar.isBound() ? findElementsVar.get() : null;
        if (v2 != null) {
            return ((List)((IFn)v2).invoke(this, locator));
        }
        return super.findElements(locator);
    }

    /**
     * Completes the findElement pair. The shared -findElement is called here with three arguments
     * (this, by, using).
     */
    public WebElement findElement(final String by, final String using) {
        final Object v = findElementWithStringStringVar.isBound() ? findElementWithStringStringVar.get() : null;
        if (v != null) {
            return ((WebElement)((IFn)v).invoke(this, by, using));
        }
        final Object v2 = findElementVar.isBound() ? findElementVar.get() : null;
        if (v2 != null) {
            return ((WebElement)((IFn)v2).invoke(this, by, using));
        }
        return super.findElement(by, using);
    }

    /**
     * The function receives five arguments, this followed by sessionId, logType, logEntry and
     * when, all unchanged.
     */
    public void log(final SessionId sessionId, final String logType, final Object logEntry, final When when) {
        final Object v = logVar.isBound() ? logVar.get() : null;
        if (v != null) {
            ((IFn)v).invoke(this, sessionId, logType, logEntry, when);
        }
        else {
            super.log(sessionId, logType, logEntry, when);
        }
    }

    public WebElement findElementByName(final String using) {
        final Object v = findElementByNameVar.isBound() ? findElementByNameVar.get() : null;
        if (v != null) {
            return ((WebElement)((IFn)v).invoke(this, using));
        }
        return super.findElementByName(using);
    }

    public List findElementsByCssSelector(final String using) {
        final Object v = findElementsByCssSelectorVar.isBound() ? findElementsByCssSelectorVar.get() : null;
        if (v != null) {
            return ((List)((IFn)v).invoke(this, using));
        }
        return super.findElementsByCssSelector(using);
    }

    /**
     * Like executeScript, the arguments arrive as a single Object[], and the result is returned
     * uncast.
     */
    public Object executeAsyncScript(final String script, final Object[] args) {
        final Object v = executeAsyncScriptVar.isBound() ? executeAsyncScriptVar.get() : null;
        if (v != null) {
            return ((IFn)v).invoke(this, script, args);
        }
        return super.executeAsyncScript(script, args);
    }

    /**
     * Class-name plural finder, same pattern as the others.
     */
    public List findElementsByClassName(final String using) {
        final Object v = findElementsByClassNameVar.isBound() ? findElementsByClassNameVar.get() : null;
        if (v != null) {
            return ((List)((IFn)v).invoke(this, using));
        }
        return super.findElementsByClassName(using);
    }

    public List findElementsByTagName(final String using) {
        final Object v = findElementsByTagNameVar.isBound() ? findElementsByTagNameVar.get() : null;
        if (v != null) {
            return ((List)((IFn)v).invoke(this, using));
        }
        return super.findElementsByTagName(using);
    }

    public WebElement findElementByCssSelector(final String using) {
        final Object v = findElementByCssSelectorVar.isBound() ? findElementByCssSelectorVar.get() : null;
        if (v != null) {
            return ((WebElement)((IFn)v).invoke(this, using));
        }
        return super.findElementByCssSelector(using);
    }

    public ErrorHandler getErrorHandler() {
        final Object v = getErrorHandlerVar.isBound() ? getErrorHandlerVar.get() : null;
        if (v != null) {
            return (ErrorHandler)((IFn)v).invoke(this);
        }
        return super.getErrorHandler();
    }

    /**
     * The result is returned uncast, so the function must produce what the caller expects for the
     * given OutputType, such as a byte[] for OutputType.BYTES. A mismatch surfaces as
     * ClassCastException at the caller, not here.
     */
    public Object getScreenshotAs(final OutputType target) {
        final Object v = getScreenshotAsVar.isBound() ? getScreenshotAsVar.get() : null;
        if (v != null) {
            return ((IFn)v).invoke(this, target);
        }
        return super.getScreenshotAs(target);
    }

    public WebElement findElementByClassName(final String using) {
        final Object v = findElementByClassNameVar.isBound() ? findElementByClassNameVar.get() : null;
        if (v != null) {
            return ((WebElement)((IFn)v).invoke(this, using));
        }
        return super.findElementByClassName(using);
    }
    
    /**
     * Calls RemoteWebDriver.startSession directly and skips every Var. A Clojure -startSession can
     * do its own work and then delegate to the default without re-entering the override above.
     */
    public void superStartSession(final Capabilities desiredCapabilities, final Capabilities requiredCapabilities) {
        super.startSession(desiredCapabilities, requiredCapabilities);
    }

    /**
     * One-argument counterpart for wrapping the single-Capabilities startSession.
     */
    public void superStartSession(final Capabilities desiredCapabilities) {
        super.startSession(desiredCapabilities);
    }

    /**
     * Runs the inherited execute and bypasses -execute-String and -execute. This class has super
     * helpers only for startSession and execute.
     */
    public Response superExecute(final String command) {
        return super.execute(command);
    }
    
    /**
     * Two-argument counterpart. The parameters Map reaches the superclass unchanged.
     */
    public Response superExecute(final String command, final Map parameters) {
        return super.execute(command, parameters);
    }
}
