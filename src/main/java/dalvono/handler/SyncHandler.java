/*
 * Adapts a Jetty request handler so that each overridden lifecycle, bean-container, dump, identity
 * and request method is answered by a function looked up in the dalvono.handler.sync-handler
 * Clojure namespace. Each method reads its Var's current value. If that value is bound and
 * non-nil, the method invokes it with this object followed by the Java arguments; otherwise it
 * falls through to the inherited Handler.Abstract behaviour, except handle, which answers false.
 * Overloaded methods first try a Var named for the exact signature and then a shared Var named
 * only for the method. The static initializer loads the namespace before any Var is consulted, and
 * the constructor asks -init for the per-instance state that those functions read back through
 * this.
 */
package dalvono.handler;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.IOException;
import java.util.EventListener;
import java.util.List;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.thread.Invocable;

/**
 * Needed because the overridden container methods keep raw Class, Collection and List in their
 * signatures, so the functions behind them receive and return untyped values.
 */
@SuppressWarnings("rawtypes")
public class SyncHandler extends Handler.Abstract {
    /**
     * Each Var is looked up by name in the dalvono.handler.sync-handler namespace on every call,
     * so rebinding a function there takes effect on the next call without rebuilding this object.
     */
    private static final Var initVar = Var.internPrivate("dalvono.handler.sync-handler", "-init");
    /**
     * The remaining Vars follow one naming rule: a leading dash plus the Java method name, so
     * -stop answers stop(LifeCycle) and -isRunning answers isRunning().
     */
    private static final Var mainVar = Var.internPrivate("dalvono.handler.sync-handler", "-main");
    private static final Var stopVar = Var.internPrivate("dalvono.handler.sync-handler", "-stop");
    private static final Var isStoppedVar = Var.internPrivate("dalvono.handler.sync-handler", "-isStopped");
    private static final Var dumpObjectsVar = Var.internPrivate("dalvono.handler.sync-handler", "-dumpObjects");
    private static final Var handleVar = Var.internPrivate("dalvono.handler.sync-handler", "-handle");
    private static final Var getCachedBeansVar = Var.internPrivate("dalvono.handler.sync-handler", "-getCachedBeans");
    private static final Var updateBeanVar = Var.internPrivate("dalvono.handler.sync-handler", "-updateBean");
    private static final Var addManagedVar = Var.internPrivate("dalvono.handler.sync-handler", "-addManaged");
    private static final Var removeEventListenerVar = Var.internPrivate("dalvono.handler.sync-handler", "-removeEventListener");
    private static final Var getServerVar = Var.internPrivate("dalvono.handler.sync-handler", "-getServer");
    private static final Var containsVar = Var.internPrivate("dalvono.handler.sync-handler", "-contains");
    private static final Var setBeansVar = Var.internPrivate("dalvono.handler.sync-handler", "-setBeans");
    private static final Var removeBeanVar = Var.internPrivate("dalvono.handler.sync-handler", "-removeBean");
    private static final Var toStringVar = Var.internPrivate("dalvono.handler.sync-handler", "-toString");
    private static final Var isDumpableVar = Var.internPrivate("dalvono.handler.sync-handler", "-isDumpable");
    private static final Var doStopVar = Var.internPrivate("dalvono.handler.sync-handler", "-doStop");
    private static final Var getBeansVar = Var.internPrivate("dalvono.handler.sync-handler", "-getBeans");
    private static final Var getStateVar = Var.internPrivate("dalvono.handler.sync-handler", "-getState");
    private static final Var dumpSelfVar = Var.internPrivate("dalvono.handler.sync-handler", "-dumpSelf");
    private static final Var addBeanVar = Var.internPrivate("dalvono.handler.sync-handler", "-addBean");
    private static final Var destroyVar = Var.internPrivate("dalvono.handler.sync-handler", "-destroy");
    private static final Var isStoppingVar = Var.internPrivate("dalvono.handler.sync-handler", "-isStopping");
    private static final Var isUnmanagedVar = Var.internPrivate("dalvono.handler.sync-handler", "-isUnmanaged");
    private static final Var isStartedVar = Var.internPrivate("dalvono.handler.sync-handler", "-isStarted");
    private static final Var startVar = Var.internPrivate("dalvono.handler.sync-handler", "-start");
    private static final Var getContainedBeansVar = Var.internPrivate("dalvono.handler.sync-handler", "-getContainedBeans");
    private static final Var updateBeansVar = Var.internPrivate("dalvono.handler.sync-handler", "-updateBeans");
    private static final Var isAutoVar = Var.internPrivate("dalvono.handler.sync-handler", "-isAuto");
    private static final Var dumpVar = Var.internPrivate("dalvono.handler.sync-handler", "-dump");
    private static final Var isStartingVar = Var.internPrivate("dalvono.handler.sync-handler", "-isStarting");
    private static final Var setServerVar = Var.internPrivate("dalvono.handler.sync-handler", "-setServer");
    private static final Var cloneVar = Var.internPrivate("dalvono.handler.sync-handler", "-clone");
    private static final Var isRunningVar = Var.internPrivate("dalvono.handler.sync-handler", "-isRunning");
    private static final Var manageVar = Var.internPrivate("dalvono.handler.sync-handler", "-manage");
    private static final Var hashCodeVar = Var.internPrivate("dalvono.handler.sync-handler", "-hashCode");
    private static final Var isManagedVar = Var.internPrivate("dalvono.handler.sync-handler", "-isManaged");
    private static final Var removeBeansVar = Var.internPrivate("dalvono.handler.sync-handler", "-removeBeans");
    private static final Var doStartVar = Var.internPrivate("dalvono.handler.sync-handler", "-doStart");
    private static final Var addEventListenerVar = Var.internPrivate("dalvono.handler.sync-handler", "-addEventListener");
    private static final Var isFailedVar = Var.internPrivate("dalvono.handler.sync-handler", "-isFailed");
    private static final Var setEventListenersVar = Var.internPrivate("dalvono.handler.sync-handler", "-setEventListeners");
    private static final Var dumpStdErrVar = Var.internPrivate("dalvono.handler.sync-handler", "-dumpStdErr");
    private static final Var equalsVar = Var.internPrivate("dalvono.handler.sync-handler", "-equals");
    private static final Var unmanageVar = Var.internPrivate("dalvono.handler.sync-handler", "-unmanage");
    private static final Var getEventListenersVar = Var.internPrivate("dalvono.handler.sync-handler", "-getEventListeners");
    private static final Var getBeanVar = Var.internPrivate("dalvono.handler.sync-handler", "-getBean");
    private static final Var getInvocationTypeVar = Var.internPrivate("dalvono.handler.sync-handler", "-getInvocationType");
    /**
     * Vars from here down carry the parameter types in their names and are consulted before the
     * plain method-name Var, letting one overload get its own function while the others share a
     * common one.
     */
    private static final Var updateBeanObjectObjectVar = Var.internPrivate("dalvono.handler.sync-handler", "-updateBean-Object-Object");
    private static final Var updateBeanObjectObjectBooleanVar = Var.internPrivate("dalvono.handler.sync-handler", "-updateBean-Object-Object-boolean");
    private static final Var getBeansClassVar = Var.internPrivate("dalvono.handler.sync-handler", "-getBeans-Class");
    private static final Var getBeansVoidVar = Var.internPrivate("dalvono.handler.sync-handler", "-getBeans-void");
    private static final Var addBeanObjectVar = Var.internPrivate("dalvono.handler.sync-handler", "-addBean-Object");
    private static final Var addBeanObjectBooleanVar = Var.internPrivate("dalvono.handler.sync-handler", "-addBean-Object-boolean");
    private static final Var getContainedBeansClassCollectionVar = Var.internPrivate("dalvono.handler.sync-handler", "-getContainedBeans-Class-Collection");
    private static final Var getContainedBeansClassVar = Var.internPrivate("dalvono.handler.sync-handler", "-getContainedBeans-Class");
    private static final Var updateBeansCollectionCollectionVar = Var.internPrivate("dalvono.handler.sync-handler", "-updateBeans-Collection-Collection");
    /**
     * Array parameters are spelled Object<> in the Var name, so this Var is
     * -updateBeans-Object<>-Object<> rather than anything built from square brackets.
     */
    private static final Var updateBeansObjectArrayVar = Var.internPrivate("dalvono.handler.sync-handler", "-updateBeans-Object<>-Object<>");
    private static final Var dumpAppendableStringVar = Var.internPrivate("dalvono.handler.sync-handler", "-dump-Appendable-String");
    /**
     * The -void suffix marks the empty parameter list, selecting the no-argument dump() rather
     * than either Appendable overload.
     */
    private static final Var dumpVoidVar = Var.internPrivate("dalvono.handler.sync-handler", "-dump-void");
    private static final Var dumpAppendableVar = Var.internPrivate("dalvono.handler.sync-handler", "-dump-Appendable");
    /**
     * Holds the second element of the value returned by -init; it is assigned once in the
     * constructor and never reassigned, and the namespace functions reach it through the instance
     * they are passed as their first argument.
     */
    public final Object state;

    static {
        try {
            // Runs once, when the class is initialized, and loads the namespace resource through
            // this class's loader so the Vars above are bound before any constructor or override
            // reads them; without it every override would take its fallback path and construction
            // would fail.
            Util.loadWithClass("/dalvono/handler/sync_handler", SyncHandler.class);
        } catch (IOException | ClassNotFoundException e) {
            // A load failure makes class initialization fail, so later attempts to use the class
            // throw NoClassDefFoundError instead of running with unbound Vars.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Unlike the overrides, construction has no fallback: -init must be bound to a non-nil
     * function, and it is called with the request handler function and the log path exactly as
     * given, so null for either is passed straight through.
     */
    public SyncHandler(IFn handler, String logPath) {
        Var fn = initVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        // Both an unbound Var and one bound to nil reach this throw, so a namespace without -init
        // fails at construction rather than later at the first request.
        if (obj == null)
            throw new UnsupportedOperationException("dalvono.handler.sync-handler/-init not defined");
        obj = ((IFn)obj).invoke(handler, logPath);
        // -init returns [super-args state]; only the state is kept, and the superclass is always
        // built with its no-argument constructor.
        state = RT.nth(obj, 1);
    }

    /**
     * Forwards the command-line strings to -main as separate arguments through applyTo, so an
     * array of two strings becomes a two-argument call and an empty array becomes a call with no
     * arguments.
     */
    public static void main(String[] args) {
        Var fn = mainVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).applyTo(RT.seq(args));
        else
            throw new UnsupportedOperationException("dalvono.handler.sync-handler/-main not defined");
    }

    /**
     * Template followed by every override below: read the Var only when bound, call the function
     * with this first and the Java arguments after it, else delegate to the superclass; binding
     * the Var to nil therefore behaves the same as leaving it unbound.
     */
    @Override
    public void stop(LifeCycle component) throws Exception {
        Var fn = stopVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this, component);
        else
            super.stop(component);
    }

    /**
     * Boolean-returning overrides cast the function's result to Boolean, so returning a
     * non-Boolean throws ClassCastException and returning nil throws NullPointerException when it
     * is unboxed.
     */
    @Override
    public boolean isStopping() {
        Var fn = isStoppingVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this)).booleanValue();
        else
            return super.isStopping();
    }

    /**
     * When -setServer is present the inherited setServer body is skipped entirely, so any
     * superclass bookkeeping for the server happens only if the function performs it itself.
     */
    @Override
    public void setServer(Server server) {
        Var fn = setServerVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this, server);
        else
            super.setServer(server);
    }

    @Override
    public void setBeans(java.util.Collection beans) {
        // The collection is handed over as the same reference the caller supplied; the function
        // decides whether to keep or copy it.
        Var fn = setBeansVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this, beans);
        else
            super.setBeans(beans);
    }

    @Override
    public boolean isStarting() {
        Var fn = isStartingVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this)).booleanValue();
        else
            return super.isStarting();
    }

    /**
     * The result is cast to List without checking element types, so any java.util.List the
     * function returns is accepted as is.
     */
    @Override
    public List getEventListeners() {
        Var fn = getEventListenersVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return (List)((IFn)obj).invoke(this);
        else
            return super.getEventListeners();
    }

    @Override
    public Object getBean(Class clazz) {
        Var fn = getBeanVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((IFn)obj).invoke(this, clazz);
        else
            return super.getBean(clazz);
    }

    /**
     * Two-level lookup: -dump-Appendable-String wins when present, then -dump, then the inherited
     * dump; because -dump also serves dump() and dump(Appendable), a shared function there is
     * called with one, two or three arguments and must accept each of those arities.
     */
    @Override
    public void dump(Appendable out, String indent) throws IOException {
        Var fn = dumpAppendableStringVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = dumpVar;
            if (fn.isBound())
                obj = fn.get();
            // Only when both Vars yield nothing does the inherited implementation run; the early
            // return keeps the final invoke from being reached with a null function.
            if (obj == null) {
                super.dump(out, indent);
                return;
            }
        }
        ((IFn)obj).invoke(this, out, indent);
    }

    /**
     * destroy has a single Var; a replacement function receives only this and any inherited
     * cleanup runs only if the function calls it.
     */
    @Override
    public void destroy() {
        Var fn = destroyVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this);
        else
            super.destroy();
    }

    @Override
    public void addManaged(LifeCycle bean) {
        Var fn = addManagedVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this, bean);
        else
            super.addManaged(bean);
    }

    /**
     * With the shared -dump function the call here passes only this and casts the result to
     * String, so that function must return a String for the one-argument arity while the two
     * Appendable overloads discard its result.
     */
    @Override
    public String dump() {
        Var fn = dumpVoidVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = dumpVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null)
                return super.dump();
        }
        return (String)((IFn)obj).invoke(this);
    }

    /**
     * The listener is forwarded unchanged, null included, and the function's Boolean result is
     * returned as the added flag.
     */
    @Override
    public boolean addEventListener(EventListener listener) {
        Var fn = addEventListenerVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this, listener)).booleanValue();
        else
            return super.addEventListener(listener);
    }

    @Override
    public boolean isAuto(Object bean) {
        Var fn = isAutoVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this, bean)).booleanValue();
        else
            return super.isAuto(bean);
    }

    @Override
    public boolean isStopped() {
        Var fn = isStoppedVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this)).booleanValue();
        else
            return super.isStopped();
    }

    /**
     * Collection overload of updateBeans; it shares the -updateBeans fallback with the array
     * overload, so a shared function receives either two Collections or two Object arrays and can
     * tell the overloads apart only by inspecting those types.
     */
    @Override
    public void updateBeans(java.util.Collection oldBeans, java.util.Collection newBeans) {
        Var fn = updateBeansCollectionCollectionVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = updateBeansVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null) {
                super.updateBeans(oldBeans, newBeans);
                return;
            }
        }
        ((IFn)obj).invoke(this, oldBeans, newBeans);
    }

    /**
     * Request entry point; Jetty treats a false return as the request not being handled, which is
     * also the answer when -handle is unbound or nil. Request, response and callback go through
     * unchanged, so completing the callback is left to the function.
     */
    @Override
    public boolean handle(Request request, Response response, Callback cb) {
        Var fn = handleVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this, request, response, cb)).booleanValue();
        else
            return false;
    }

    @Override
    public boolean isUnmanaged(Object bean) {
        Var fn = isUnmanagedVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this, bean)).booleanValue();
        else
            return super.isUnmanaged(bean);
    }

    /**
     * The result must be one of Jetty's Invocable.InvocationType constants; anything else fails
     * the cast, and nil is returned as null.
     */
    @Override
    public Invocable.InvocationType getInvocationType() {
        Var fn = getInvocationTypeVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return (Invocable.InvocationType)((IFn)obj).invoke(this);
        else
            return super.getInvocationType();
    }

    @Override
    public boolean removeEventListener(EventListener listener) {
        Var fn = removeEventListenerVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this, listener)).booleanValue();
        else
            return super.removeEventListener(listener);
    }

    /**
     * A -clone function's return value is returned without a cast, so any object, including nil,
     * comes back as the clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Var fn = cloneVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((IFn)obj).invoke(this);
        else
            return super.clone();
    }

    @Override
    public boolean contains(Object bean) {
        Var fn = containsVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this, bean)).booleanValue();
        else
            return super.contains(bean);
    }

    @Override
    public String toString() {
        Var fn = toStringVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return (String)((IFn)obj).invoke(this);
        else
            return super.toString();
    }

    @Override
    public void doStop() throws Exception {
        Var fn = doStopVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this);
        else
            super.doStop();
    }

    /**
     * Single-argument addBean tries -addBean-Object, then -addBean; the shared -addBean also
     * serves addBean(Object, boolean), so it is called with two or three arguments counting this.
     */
    @Override
    public boolean addBean(Object bean) {
        Var fn = addBeanObjectVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = addBeanVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null)
                return super.addBean(bean);
        }
        return ((Boolean)((IFn)obj).invoke(this, bean)).booleanValue();
    }

    /**
     * The two-argument updateBean falls back to the same -updateBean Var as the three-argument
     * form, which receives the managed flag as an extra boxed Boolean, so a shared function must
     * accept both arities.
     */
    @Override
    public void updateBean(Object oldBean, Object newBean) {
        Var fn = updateBeanObjectObjectVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = updateBeanVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null) {
                super.updateBean(oldBean, newBean);
                return;
            }
        }
        ((IFn)obj).invoke(this, oldBean, newBean);
    }

    /**
     * doStart and doStop are the hooks the inherited start and stop sequence calls; when a
     * function replaces one of them, the inherited doStart or doStop body is skipped unless the
     * function calls it itself.
     */
    @Override
    public void doStart() throws Exception {
        Var fn = doStartVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this);
        else
            super.doStart();
    }

    /**
     * Array overload; the two arrays are passed as two arguments, not spread, so a shared
     * -updateBeans function still sees three arguments here.
     */
    @Override
    public void updateBeans(Object[] oldBeans, Object[] newBeans) {
        Var fn = updateBeansObjectArrayVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = updateBeansVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null) {
                super.updateBeans(oldBeans, newBeans);
                return;
            }
        }
        ((IFn)obj).invoke(this, oldBeans, newBeans);
    }

    @Override
    public void dump(Appendable out) throws IOException {
        Var fn = dumpAppendableVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = dumpVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null) {
                super.dump(out);
                return;
            }
        }
        ((IFn)obj).invoke(this, out);
    }

    /**
     * Any Number is accepted and narrowed with intValue, so a Long of 4294967297 (2^32 + 1)
     * becomes 1; whatever the function computes must stay consistent with equals for hash-based
     * collections to work.
     */
    @Override
    public int hashCode() {
        Var fn = hashCodeVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Number)((IFn)obj).invoke(this)).intValue();
        else
            return super.hashCode();
    }

    /**
     * -getBeans-Class is preferred, then -getBeans, which is also the fallback for getBeans() and
     * so sees either this alone or this plus the class.
     */
    @Override
    public java.util.Collection getBeans(Class clazz) {
        Var fn = getBeansClassVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = getBeansVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null)
                return super.getBeans(clazz);
        }
        return (java.util.Collection)((IFn)obj).invoke(this, clazz);
    }

    @Override
    public String dumpSelf() {
        Var fn = dumpSelfVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return (String)((IFn)obj).invoke(this);
        else
            return super.dumpSelf();
    }

    /**
     * The objects array is passed as a single argument, not spread, so the function receives four
     * arguments: this, the Appendable, the indent and the array.
     */
    @Override
    public void dumpObjects(Appendable out, String indent, Object[] objects) throws IOException {
        Var fn = dumpObjectsVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this, out, indent, objects);
        else
            super.dumpObjects(out, indent, objects);
    }

    @Override
    public void dumpStdErr() {
        Var fn = dumpStdErrVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this);
        else
            super.dumpStdErr();
    }

    /**
     * The result is cast to Server, so a function returning any other type fails here rather than
     * at the caller.
     */
    @Override
    public Server getServer() {
        Var fn = getServerVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return (Server)((IFn)obj).invoke(this);
        else
            return super.getServer();
    }

    @Override
    public String getState() {
        Var fn = getStateVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return (String)((IFn)obj).invoke(this);
        else
            return super.getState();
    }

    /**
     * Unlike removeBean, this has no return value, so anything the function returns is discarded.
     */
    @Override
    public void removeBeans() {
        Var fn = removeBeansVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this);
        else
            super.removeBeans();
    }

    @Override
    public boolean removeBean(Object bean) {
        Var fn = removeBeanVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this, bean)).booleanValue();
        else
            return super.removeBean(bean);
    }

    @Override
    public boolean isManaged(Object bean) {
        Var fn = isManagedVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this, bean)).booleanValue();
        else
            return super.isManaged(bean);
    }

    /**
     * As with setBeans, the caller's collection reference is passed straight to the function.
     */
    @Override
    public void setEventListeners(java.util.Collection eventListeners) {
        Var fn = setEventListenersVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this, eventListeners);
        else
            super.setEventListeners(eventListeners);
    }

    @Override
    public boolean isFailed() {
        Var fn = isFailedVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this)).booleanValue();
        else
            return super.isFailed();
    }

    /**
     * Void overload: the supplied collection is passed to the function to be filled, and any value
     * the function returns is discarded.
     */
    @Override
    public void getContainedBeans(Class clazz, java.util.Collection out) {
        Var fn = getContainedBeansClassCollectionVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = getContainedBeansVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null) {
                super.getContainedBeans(clazz, out);
                return;
            }
        }
        ((IFn)obj).invoke(this, clazz, out);
    }

    @Override
    public boolean isRunning() {
        Var fn = isRunningVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this)).booleanValue();
        else
            return super.isRunning();
    }

    /**
     * The primitive managed flag is boxed with Boolean.valueOf before the call, so the function
     * sees it as a Boolean object after the two beans.
     */
    @Override
    public void updateBean(Object oldBean, Object newBean, boolean managed) {
        Var fn = updateBeanObjectObjectBooleanVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = updateBeanVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null) {
                super.updateBean(oldBean, newBean, managed);
                return;
            }
        }
        ((IFn)obj).invoke(this, oldBean, newBean, Boolean.valueOf(managed));
    }

    /**
     * Same boxing of managed as in updateBean; the function gets bean and flag after this, and its
     * result must be a Boolean.
     */
    @Override
    public boolean addBean(Object bean, boolean managed) {
        Var fn = addBeanObjectBooleanVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = addBeanVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null)
                return super.addBean(bean, managed);
        }
        return ((Boolean)((IFn)obj).invoke(this, bean, Boolean.valueOf(managed))).booleanValue();
    }

    /**
     * manage and unmanage each have one Var and no overload fallback; the bean is passed after
     * this unchanged.
     */
    @Override
    public void manage(Object bean) {
        Var fn = manageVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this, bean);
        else
            super.manage(bean);
    }

    @Override
    public java.util.Collection getBeans() {
        Var fn = getBeansVoidVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = getBeansVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null)
                return super.getBeans();
        }
        return (java.util.Collection)((IFn)obj).invoke(this);
    }

    /**
     * The function reference is held in fn0 because the parameter already uses the name obj; the
     * compared object is passed after this unchanged, null included.
     */
    @Override
    public boolean equals(Object obj) {
        Var fn = equalsVar;
        Object fn0 = null;
        if (fn.isBound())
            fn0 = fn.get();
        if (fn0 != null)
            return ((Boolean)((IFn)fn0).invoke(this, obj)).booleanValue();
        else
            return super.equals(obj);
    }

    @Override
    public boolean isDumpable(Object bean) {
        Var fn = isDumpableVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this, bean)).booleanValue();
        else
            return super.isDumpable(bean);
    }

    @Override
    public void unmanage(Object bean) {
        Var fn = unmanageVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this, bean);
        else
            super.unmanage(bean);
    }

    @Override
    public boolean isStarted() {
        Var fn = isStartedVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return ((Boolean)((IFn)obj).invoke(this)).booleanValue();
        else
            return super.isStarted();
    }

    /**
     * The component to start is passed after this; with no function the inherited start(LifeCycle)
     * runs instead.
     */
    @Override
    public void start(LifeCycle component) throws Exception {
        Var fn = startVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            ((IFn)obj).invoke(this, component);
        else
            super.start(component);
    }

    /**
     * Shares the -getContainedBeans fallback with the two-argument overload, which expects the
     * function to fill a supplied collection, whereas this overload returns the function's result
     * cast to Collection.
     */
    @Override
    public java.util.Collection getContainedBeans(Class clazz) {
        Var fn = getContainedBeansClassVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj == null) {
            fn = getContainedBeansVar;
            if (fn.isBound())
                obj = fn.get();
            if (obj == null)
                return super.getContainedBeans(clazz);
        }
        return (java.util.Collection)((IFn)obj).invoke(this, clazz);
    }

    /**
     * getCachedBeans has a single Var and no overload fallback; the class argument is forwarded as
     * given and the result is cast to Collection.
     */
    @Override
    public java.util.Collection getCachedBeans(Class type) {
        Var fn = getCachedBeansVar;
        Object obj = null;
        if (fn.isBound())
            obj = fn.get();
        if (obj != null)
            return (java.util.Collection)((IFn)obj).invoke(this, type);
        else
            return super.getCachedBeans(type);
    }

}
