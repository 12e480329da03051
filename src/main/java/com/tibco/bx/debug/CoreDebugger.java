/*
 * Connects a debugging client, reached through an IDebugEventHandler, to the process engine and
 * its debugger kernel. Client calls such as breakpoints, testpoints, assertions, run, step,
 * suspend, terminate and variable access are resolved to engine objects and turned into kernel
 * breakpoint operations or scheduled life-cycle actions. Engine callbacks for processes, tasks,
 * links and breakpoint hits go the other way and become handler events, but only for process
 * instances recorded in processInstances when their start event arrived. The processTemplates map
 * caches the lookup from application, module and process coordinates to a definition URI, and
 * testpoints and assertions are keyed by "definitionURI:location". The constructor registers the
 * extension listener at once, but initialize must run before any breakpoint or stepping call,
 * because the kernel reference is only set there.
 */
package com.tibco.bx.debug;

import com.tibco.bx.BxLogger;
import com.tibco.bx.api.BxExtAppContext;
import com.tibco.bx.api.BxExtModuleContext;
import com.tibco.bx.api.BxModule;
import com.tibco.bx.api.BxProcessDefinition;
import com.tibco.bx.api.BxProcessInfo;
import com.tibco.bx.api.BxSystem;
import com.tibco.bx.api.BxWSDLResolver;
import com.tibco.bx.api.debug.TestManager;
import com.tibco.bx.api.services.BxEndpointReference;
import com.tibco.bx.api.services.BxExtExecServiceAgent;
import com.tibco.bx.api.services.BxExtServiceAgent;
import com.tibco.bx.api.services.BxWireEndpointReference;
import com.tibco.bx.bpel.converter.BxBpelHelpers;
import com.tibco.bx.core.BxMessageBundle;
import com.tibco.bx.core.behaviors.BxAttributes;
import com.tibco.bx.core.behaviors.BxFaultHandlerHost;
import com.tibco.bx.core.behaviors.BxFaultHelper;
import com.tibco.bx.core.behaviors.BxState;
import com.tibco.bx.core.behaviors.BxVariableHelper;
import com.tibco.bx.core.behaviors.activity.BxInvokeBehavior;
import com.tibco.bx.core.faults.BxException;
import com.tibco.bx.core.service.BxReferenceConfig;
import com.tibco.bx.debug.api.BreakWhen;
import com.tibco.bx.debug.api.ConditionLanguage;
import com.tibco.bx.debug.api.IDebugEventHandler;
import com.tibco.bx.debug.job.JobEventHandlerManager;
import com.tibco.bx.debug.model.common.ProcessTemplate;
import com.tibco.bx.debug.model.definition.ActivityDefinition;
import com.tibco.bx.debug.model.definition.LinkDefinition;
import com.tibco.bx.debug.model.instance.Variable;
import com.tibco.bx.debug.model.test.AssertionResult;
import com.tibco.bx.monitor.ActivityEventListener;
import com.tibco.bx.monitor.ProcessEventListener;
import com.tibco.bx.util.BxVersionHelper;
import com.tibco.expr.core.Expression;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.expr.core.util.ValueBridges;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.script.ScriptExpression;
import com.tibco.expr.script.ScriptExpressionFactory;
import com.tibco.expr.script.emf.ScriptEmfExpressionFactory;
import com.tibco.expr.script.emf.util.ScriptConfig;
import com.tibco.expr.script.emf.util.ScriptDescriptorReader;
import com.tibco.expr.script.util.ScriptSpecs;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmMultiInstanceTask;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnv;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnvManager;
import com.tibco.pvm.dataexch.bpel.expr.PmxBpelExprFactoryManager;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessage;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessagePart;
import com.tibco.pvm.util.config.model.PmConfigModelManager;
import com.tibco.pvm.util.debug.PmDebuggerKernel;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpointFactory;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpointManager;
import com.tibco.pvm.util.debug.util.PmBreakWhen;
import com.tibco.tpcl.org.eclipse.emf.OSGiEnabledPackageRegistry;
import com.tibco.xml.data.primitive.values.XsString;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.emf.ecore.EObject;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

/**
 * Implements the four listener interfaces so that init can register this object with the
 * DebugMonitor, and TestManager so that enableTestManager can install it on the system.
 */
public class CoreDebugger implements
		ActivityEventListener,
		ProcessEventListener,
		LinkListener,
		BreakpointListener, 
		TestManager{

	/**
	 * Fixed application coordinates that deployBWModule uses both to look up an existing exec
	 * service agent and to build a default module context.
	 */
	private static final String applicationName = "application-debugger";

	private static final String applicationVersion = "1.0";

	/**
	 * Module context that deployBWModule creates when the caller supplies none. Most lookups
	 * return null, false or do nothing; the useful parts are the process info, the app context and
	 * the fixed property names.
	 */
	class BxBWExtModuleContextImpl implements BxExtModuleContext {
		private BxProcessInfo info;
		private boolean isReadyToUndeploy = false;
		private BxExtAppContext appContext;

		/**
		 * The app context is built from the given name and version, which deployBWModule passes as
		 * the fixed debugger application coordinates and not the module's own application.
		 */
		public BxBWExtModuleContextImpl(BxProcessInfo info, String appName,
				String appVersion) {
			this.info = info;
			this.appContext = new BxBWExtAppContextImpl(appName, appVersion);
		}

		/**
		 * Returns the one info object given at construction, whatever template name is asked for.
		 */
		@Override
		public BxProcessInfo getProcessTemplateInfo(String processTemplateName) {
			return info;
		}

		@Override
		public Map<String, BxEndpointReference> getReferences(
				String processName) {
			return null;
		}

		@Override
		public void startService(String serviceName,
				Set<String> endpointInstances) {
		}

		@Override
		public void stopService(String serviceName,
				Set<String> endpointInstances) {
		}

		@Override
		public <B> B getProperty(Class<B> bindingType, String resourceId) {
			return null;
		}

		@Override
		public <B> B getProperty(Class<B> bindingType, String resourceId,
				String pool) {
			return null;
		}

		@Override
		public Bundle getBundle() {
			return null;
		}

		@Override
		public String getVersion() {
			return info.getModuleVersion();
		}

		/**
		 * Only sets the flag; within this class nothing reads it except isReadyToUndeploy.
		 */
		@Override
		public void readyToUndeploy() {
			isReadyToUndeploy = true;
		}

		@Override
		public void releaseResources() {
		}

		public boolean isReadyToUndeploy() {
			return isReadyToUndeploy;
		}

		@Override
		public boolean hasProperty(String resourceId) {
			return false;
		}

		@Override
		public ClassLoader getClassLoader() {
			return null;
		}
		
		@Override
		public String getActivityPropertyName() {
			return "ActivityName";
		}
		
		@Override
		public String getProcessPropertyName() {
			return "ProcessName";
		}

		@Override
		public String getProcessStackPropertyName() {
			return "ProcessStack";
		}

		/**
		 * The enum constant's name is put directly in front of the property name with no
		 * separator, so MODULE with "x" gives "MODULEx". Any other PropertyType gives null.
		 */
		@Override
		public String getProperty(PropertyType property, String propertyName) {
			switch (property) {
			case MODULE:
				return new StringBuilder(PropertyType.MODULE.name()).append(propertyName).toString();
			case ENVIRONMENT:
				return new StringBuilder(PropertyType.ENVIRONMENT.name()).append(propertyName).toString();
			case SYSTEM:
				return new StringBuilder(PropertyType.SYSTEM.name()).append(propertyName).toString();
			default:
				return null;
			}
		}

		@Override
		public List<BxWSDLResolver> getWSDLResolvers(String namespace, String processName) {
			return null;
		}

		@Override
		public BxWSDLResolver getWSDLResolver(String processLocation, String namespace,
				String location) {
			return null;
		}

		@Override
		public List<VariableDetails> getInlineSharedVariables() {
			return null;
		}

		@Override
		public List<VariableDetails> getSharedVariables() {
			return null;
		}

		@Override
		public boolean addSchemaToCache(Object schemaCache,
				String targetNameSpace, String schemaLocation) {
			return false;
		}

		@Override
		public void addClonedSchemaToCache(Object schemaCache, Object schema) {
		}

		@Override
		public Object createSchemaCache(String schemaLocation, boolean lastInWins) {
			return null;
		}

		@Override
		public Object createSchemaCache(String nameSpace) {
			return null;
		}

		@Override
		public boolean isSchemaRegistered(Object schemaCache,
				String namespace, String location) {
			return false;
		}

		@Override
		public Object getSchemaResolver() {
			return null;
		}

		@Override
		public BxExtAppContext getAppContext() {
			return appContext;
		}

		/**
		 * When extension validation is off the answer is always true. When it is on, an explicit
		 * isValidationReq wins; if that is null, validation is on only while error logging is off.
		 * Example: validationEnabledExtns true, isValidationReq null, errorLoggingEnabled true
		 * gives false.
		 */
		@Override
		public boolean isValidationEnabled(boolean errorLoggingEnabled,
				boolean validationEnabledExtns, Boolean isValidationReq) {
			if(validationEnabledExtns){
				if (isValidationReq != null) {
	                return isValidationReq.booleanValue();
	            } else {
	                return !errorLoggingEnabled;
	            }
			}
			return true;
		}

		
		@Override
		public String getRuntimeApplicationPropertyName() {
			return "ApplicationName";
		}

		@Override
		public String getRuntimeApplicationVersionPropertyName() {
			return "ApplicationVersion";
		}

		@Override
		public BxWireEndpointReference createPrivateReference(
				BxReferenceConfig referenceConfig, String id) {
			return null;
		}

		@Override
		public int getDefaultInvokeTimeout() {
			return 60;
		}

		@Override
		public void addSchemaToCache(Object schemaCache, Object schema) {
			
		}

		@Override
		public void onAsyncException(Exception ex) {
			
		}

		@Override
		public String getRuntimeApplicationFullVersionPropertyName() {
			return "BW.APPLICATION.FULLVERSION";
		}
	}

	/**
	 * Attached to every breakpoint this class creates, as the breakpoint's additional info;
	 * onBreak reads conditions back from it. location holds the task's EMF id, or the process name
	 * when the breakpoint is on the whole process.
	 */
	public class BreakpointInfo {
		String appName;
		String appVersion;
		String moduleName;
		String moduleVersion;
		String location;

		BreakpointConditions conditions;

		public BreakpointInfo(String location, String appName,
				String appVersion, String moduleName, String moduleVersion) {
			super();
			this.appName = appName;
			this.appVersion = appVersion;
			this.moduleName = moduleName;
			this.moduleVersion = moduleVersion;
			this.location = location;
		}

		/**
		 * Only called when a condition expression was given, so a null conditions field means an
		 * unconditional breakpoint, and onBreak then reports "__null__".
		 */
		public void setCondition(BreakpointConditions conds) {
			this.conditions = conds;
		}
	}

	/**
	 * Cache entry of processTemplates. uri is the definition's object URI: findProcessDefinition
	 * resolves it through the object finder, and getProcessTemplateInfo matches against it when a
	 * start event arrives.
	 */
	class ProcessTemplateInfo {
		String appName;
		String appVersion;
		String processName;
		String moduleName;
		String moduleVersion;
		String uri;

		public ProcessTemplateInfo(String uri, String processName,
				String appName, String appVersion, String moduleName,
				String moduleVersion) {
			super();
			this.uri = uri;
			this.processName = processName;
			this.appName = appName;
			this.appVersion = appVersion;
			this.moduleName = moduleName;
			this.moduleVersion = moduleVersion;
		}

		public String getAppName() {
			return appName;
		}

		public String getAppVersion() {
			return appVersion;
		}

		public String getProcessName() {
			return processName;
		}

		public String getModuleName() {
			return moduleName;
		}

		public String getModuleVersion() {
			return moduleVersion;
		}

		public String getUri() {
			return uri;
		}

	}

	private BxSystem system;
	private PmContext context;

	/**
	 * Keyed by ProcessTemplate.getKeyString(). It is filled by registerProcessTemplate,
	 * listActivityDefinitions and findProcessDefinition, and cleared by close.
	 */
	private Map<String, ProcessTemplateInfo> processTemplates = new HashMap<String, ProcessTemplateInfo>();
	
	/**
	 * Maps a process instance URI to its template key. Only instances present here have their
	 * task, link, state and breakpoint events forwarded; entries are added on the start event and
	 * removed by cleanProcessInstance or close.
	 */
	private Map<String, String> processInstances = new HashMap<String, String>();
	
	/**
	 * Kernel taken from the DebugMonitor in init; it stays null until initialize has run.
	 */
	private PmDebuggerKernel debugger;

	/**
	 * Stays null when no "N2" script manager is configured; addTestpoint uses it to compile
	 * JavaScript testpoint expressions.
	 */
	private ScriptExpressionFactory<TypedValue> scriptExprFactory;

	/**
	 * URIs of task instances that stepInto ran past; isSteppingInto and removeStepping query and
	 * clear single entries.
	 */
	private Set<String> steppingInto = new HashSet<String>();

	/**
	 * The value can be null when no expression was compiled. Because of that, hasTestpoint, which
	 * needs a non-null value, and isTestPoint, which only needs the key, can disagree.
	 */
	private Map<String, Expression> testpoints = new HashMap<String, Expression>();
	private Map<String, Expression> assertions = new HashMap<String, Expression>();
	/**
	 * Filled by collectAssertionReport and emptied by removeAllAssertions and setTesterFlag.
	 */
	private List<AssertionResult> assertionInfoList = new ArrayList<AssertionResult>();
	/**
	 * Keeps init to a single run and holds back template-registered notifications to the handler
	 * until the debugger is set up.
	 */
	private boolean hasInitialized;
	private boolean isClientReady;
	/**
	 * Only setStepping changes this, and only when isBW() is true; onEvent(task) reads it to
	 * decide whether to run to a fault handler.
	 */
	private boolean isStepping;
	private BxLogger LOG;
	private DebugMonitor debugMonitor;

	private DebugExtListener extListener;

	private boolean testFlag=false ;
	
	private IDebugEventHandler debugEventHandler;
	
	/**
	 * Static, so job activity data recorded by any CoreDebugger is shared by all of them.
	 * clearAllProcessInstanceData and getProcessInstanceData operate on the same store.
	 */
	public static JobEventHandlerManager manager= new JobEventHandlerManager();
	
	/**
	 * A CoreDebugger facade instance which is used by a client to communicate
	 * with the BXDebugger.
	 * 
	 * @param system
	 *            The BxSystem.
	 * @param debugEventHandler
	 *            Handler that receives the debug events for the client.
	 */
	public CoreDebugger(BxSystem system, IDebugEventHandler debugEventHandler) {
		// LOG is an instance field and still null at this point, so the system log is always
		// taken. The extension listener is registered before initialize, so it is active from
		// construction on.
		this.system = system;
		context = system.getContext();
		if (LOG == null) {
			LOG = system.getLog();
		}
		this.debugEventHandler=debugEventHandler;
		extListener = new DebugExtListener(context, this);
		this.system.registerEventListener(extListener);
	}
	/**
	 * init runs at most once; if it throws, hasInitialized stays false and the next call tries
	 * again. The finally block installs this object as test manager on every call, even when init
	 * fails.
	 */
	public void initialize() {
		try {
			if (!hasInitialized) {
				init();
				hasInitialized = true;
			}
		} finally {
			enableTestManager();
		}
	}

	/**
	 * The script factory uses the JavaScript spec with a type-agnostic value bridge. After the
	 * monitor is initialized its kernel is kept, and this object is added once for each listener
	 * interface; the casts choose the matching addListener overload.
	 */
	private void init() {
		if (PmConfigModelManager.getScriptManager("N2") != null) {
			this.scriptExprFactory = PmConfigModelManager.getScriptManager("N2")
					.newScriptExprFactory(ScriptSpecs.JS_LANG_SPEC,
							ValueBridges.<TypedValue> newTypeAgnosticBridge(),
							"BX");
		}

		debugMonitor = new DebugMonitor(context);
		debugMonitor.initialize();

		debugger = debugMonitor.getKernel();
		debugMonitor.addListener((BreakpointListener) this);
		debugMonitor.addListener((ActivityEventListener) this);
		debugMonitor.addListener((ProcessEventListener) this);
		debugMonitor.addListener((LinkListener) this);
	}
	public PmContext getContext() {
		return this.context;
	}



	/* Testmanager APIs */

	public void enableTestManager() {
		system.setTestManager(this);
	}

	/**
	 * Unregisters first, then drops all assertions (with their collected reports) and all
	 * testpoints.
	 */
	public void disableTestManager() {
		system.setTestManager(null);
		removeAllAssertions();
		removeAllTestpoints();
	}

	/**
	 * Resolves the process root task, or the task whose EMF id equals location, and returns false
	 * when the process or task can't be found. One permanent breakpoint is added on model event 2;
	 * for BOTH, which maps to null, or RETURN, three more are added on events 3, 20 and 90.
	 * Example: ENTRY adds one breakpoint, BOTH adds four, all carrying a null when. Runtime
	 * failures are logged and rethrown.
	 */
	public boolean addBreakpoint(String processName, String location, String appName,
			String appVersion, String moduleName, String moduleVersion,
			BreakWhen when, String condExpression, ConditionLanguage language){

		try {
			boolean isAdded = false;
			PmWuId pmId = getPmId(processName, appName, appVersion, moduleName,
					moduleVersion, location);

			if (pmId != null) {
				PmBreakWhen pmWhen = toPmType(when);
				BreakpointInfo breakpointInfo = new BreakpointInfo(
						location == null ? processName : location, appName,
						appVersion, moduleName, moduleVersion);
				BreakpointConditions conditions = null;
				if (condExpression != null) {
					conditions = new BreakpointConditions(language, condExpression);
					breakpointInfo.setCondition(conditions);
				}

				PmBreakpointManager breakpointManager = debugger.getBreakpointManager();

				addBreakpoint(breakpointManager, pmId, 2,
						pmWhen, breakpointInfo,
						PmBreakpoint.StopType.PERMANENT);

				// A null pmWhen stands for BOTH, so it takes the return-side registrations too.
				if (pmWhen == null || pmWhen == PmBreakWhen.RETURN) {
					addBreakpointForReturn(breakpointManager,
							pmId, pmWhen, breakpointInfo,
							PmBreakpoint.StopType.PERMANENT);
				}
				isAdded =  true;
			}
			return isAdded;
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "addBreakpoint" }, null, t);
			throw t;
		}
	}

	/**
	 * The breakpoint gets its BreakpointInfo before it is added to the manager, and
	 * onlyBreakOnProcess is applied to the same object right after adding. The factory's last
	 * argument is false here, while removal and matching specs pass true.
	 */
	private static void addBreakpoint(PmBreakpointManager breakpointManager,
			PmWuId pmId, int modelEventCode, PmBreakWhen pmWhen,
			BreakpointInfo breakpointInfo, PmBreakpoint.StopType stopType) {
		PmBreakpoint breakPoint = PmBreakpointFactory.createBreakpoint(pmId,
				PmObjectEvent.Type.MODEL, modelEventCode, pmWhen, stopType,
				false);
		breakPoint.setAdditionalInfo(breakpointInfo);
		breakpointManager.addBreakpoint(breakPoint);
		breakPoint.onlyBreakOnProcess();
	}

	/**
	 * Registers the return side on event codes 3, 20 and 90. removeBreakpointForReturn and
	 * setBreakpointEnable use the same three codes, so all of them must change together.
	 */
	private static void addBreakpointForReturn(
			PmBreakpointManager breakpointManager, PmWuId pmId,
			PmBreakWhen pmWhen, BreakpointInfo breakpointInfo,
			PmBreakpoint.StopType stopType) {
		addBreakpoint(breakpointManager, pmId, 3,
				pmWhen, breakpointInfo,
				stopType);

		addBreakpoint(breakpointManager, pmId,
				20, pmWhen,
				breakpointInfo, stopType);

		addBreakpoint(breakpointManager, pmId,
				90, pmWhen,
				breakpointInfo, stopType);
	}

	/**
	 * Called by stepInto for invoke tasks. It uses the ID of the task's prototype, the
	 * definition-level task, which is the same kind of ID getPmId returns, and always breaks on
	 * RETURN with a permanent stop type.
	 */
	private void addBreakpointForInvoke(PmProcessInstance processInstance,
			PmTask task) {
		String location = (String) BxAttributes.EMF_ID.getValue(context, task);
		String processName = processInstance.getName(context);

		PmModule pmModule = processInstance.getPrototype(context).getModule(
				context);

		String moduleName = pmModule.getName(context);
		String moduleVersion = BxVersionHelper.getVersion(context, pmModule);
		String appName = BxAttributes.APP_NAME.getStringValue(context,
				pmModule);
		String appVersion = BxAttributes.APP_VERSION.getStringValue(
				context, pmModule);

		PmWuId pmId = task.getPrototype(context).getId();

		BreakpointInfo breakpointInfo = new BreakpointInfo(
				location == null ? processName : location, appName, appVersion,
				moduleName, moduleVersion);

		addBreakpointForReturn(this.debugger.getBreakpointManager(),
				pmId, PmBreakWhen.RETURN, breakpointInfo,
				PmBreakpoint.StopType.PERMANENT);
	}

	/**
	 * Mirrors addBreakpoint with the same event codes. It returns true even when the process or
	 * task can't be resolved and nothing is removed.
	 */
	public boolean removeBreakpoint(String processName, String location, String appName,
			String appVersion, String moduleName, String moduleVersion,
			BreakWhen when) {
		
		try {
			boolean isRemoved = true;
			PmWuId processPmId = getPmId(processName, appName, appVersion,
					moduleName, moduleVersion, location);

			if (processPmId != null) {
				PmBreakWhen pmWhen = toPmType(when);
				PmBreakpointManager breakpointManager = this.debugger.getBreakpointManager();
				removeBreakpoint(breakpointManager,
						processPmId, 2, pmWhen,
						PmBreakpoint.StopType.PERMANENT);

				if (pmWhen == null || pmWhen == PmBreakWhen.RETURN) {
					removeBreakpointForReturn(breakpointManager,
							processPmId, pmWhen,
							PmBreakpoint.StopType.PERMANENT);
				}
			}
			return isRemoved;
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "removeBreakpoint" }, null, t);
			throw t;
		}
	}

	private static void removeBreakpointForReturn(
			PmBreakpointManager breakpointManager, PmWuId pmId,
			PmBreakWhen pmWhen, PmBreakpoint.StopType stopType) {
		removeBreakpoint(breakpointManager, pmId, 3,
				pmWhen, stopType);

		removeBreakpoint(breakpointManager, pmId, 20,
				pmWhen, stopType);

		removeBreakpoint(breakpointManager, pmId, 90,
				pmWhen, stopType);
	}

	/**
	 * Builds a specification breakpoint with the same filter as the added ones, then removes every
	 * match. Repeated addBreakpoint calls for the same target therefore all go in one call.
	 */
	private static void removeBreakpoint(
			PmBreakpointManager breakpointManager, PmWuId pmId,
			int modelEventCode, PmBreakWhen pmWhen, PmBreakpoint.StopType stopType) {
		PmBreakpoint breakPoint = PmBreakpointFactory.createBreakpoint(pmId,
				PmObjectEvent.Type.MODEL, modelEventCode, pmWhen, stopType, true);
		breakPoint.onlyBreakOnProcess();
		List<PmBreakpoint> matches = breakpointManager
				.matchSpecification(breakPoint, true);

		for (PmBreakpoint match : matches) {
			breakpointManager.removeBreakpoint(match);
		}
	}

	/**
	 * Clears every breakpoint in the kernel, including the one-run breakpoints set by runToTask,
	 * stepOut and addTemporaryBreakpoint.
	 */
	public boolean removeAllBreakpoints() {
		try {
			PmBreakpointManager breakpointManager = debugger.getBreakpointManager();
			breakpointManager.removeAllBreakpoints();
			return true;
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "removeAllBreakpoints" }, null, t);
			throw t;
		}
	}
	/**
	 * Enables or disables the breakpoints of the given process template.
	 * 
	 * @param processName
	 *            the name of the process.
	 * @param location
	 *            The emf ID.
	 * @param when
	 *            Where it should stop.
	 */
	public void setBreakpointEnable(String processName, String location, String appName,
			String appVersion, String moduleName, String moduleVersion,
			BreakWhen when, boolean isEnable) {
		
		// Unlike removal, the specification breakpoints here pass a null stop type and are built
		// inline instead of through the helpers.
		try {
			PmWuId pmId = getPmId(processName, appName, appVersion, moduleName, moduleVersion,
					location);
			
			if(pmId != null){
				// The entry-event breakpoint (code 2) and, for "both" or "return", the return-side
				// breakpoints (codes 3, 20, 90) that addBreakpoint registers.
				PmBreakpoint spec = PmBreakpointFactory.createBreakpoint(pmId,
						PmObjectEvent.Type.MODEL, 2, toPmType(when), null, true);
				spec.onlyBreakOnProcess();
	
				PmBreakpointManager breakpointManager = debugger.getBreakpointManager();
				List<PmBreakpoint> matches = breakpointManager.matchSpecification(spec, true);
	
				for (PmBreakpoint match : matches) {
					match.setEnabled(isEnable);
				}
				PmBreakWhen pmWhen = toPmType(when);
				if (pmWhen == null || pmWhen == PmBreakWhen.RETURN) {
					for (int code : new int[] { 3, 20, 90 }) {
						spec = PmBreakpointFactory.createBreakpoint(pmId,
								PmObjectEvent.Type.MODEL, code, pmWhen, null, true);
						spec.onlyBreakOnProcess();
						for (PmBreakpoint match : breakpointManager.matchSpecification(spec, true)) {
							match.setEnabled(isEnable);
						}
					}
				}
			}
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "setBreakpointEnable" }, null, t);
			throw t;
		}
		
	}

	/**
	 * The thread's context class loader is switched to the module's loader for the compile and
	 * restored in finally. A JavaScript expression is compiled only when the language is JSCRIPT
	 * and text is given; otherwise null is stored. The method returns false when the task can't be
	 * resolved, after any expression has already been compiled.
	 */
	public boolean addTestpoint(String processName, String location, String appName,
			String appVersion, String moduleName, String moduleVersion,
			String emulationExpression, ConditionLanguage expressionLanguage) {
		
		
		ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		PmProcessDefinition processDefinition = findProcessDefinition(
				processName, appName, appVersion, moduleName, moduleVersion);
		
		String processId = (String) BxAttributes.XPDL_ID.getValue(context, processDefinition);
		PmModule module = processDefinition.getModule(context);
		ClassLoader moduleClassLoader = system.getClassLoader(module);
		Thread.currentThread().setContextClassLoader(moduleClassLoader);
		try{
			Bundle bundle = system.getBundle(module);
			// Also makes the module's bundle the thread-local bundle of OSGiEnabledPackageRegistry
			// while the expression is compiled.
			if(bundle != null){
				OSGiEnabledPackageRegistry.setThreadLocalBundle(bundle);
			}
			ScriptExpression expression = null;
			
			if (emulationExpression != null && ConditionLanguage.JSCRIPT.equals(expressionLanguage)) {
				URL scriptDescriptorURL = (URL) BxAttributes.SCRIPT_DESCRIPTOR_URL.getValue(this.context, module);
				ScriptConfig scriptConfig = null;
				// A script configuration is only looked up for task-level testpoints that have a
				// descriptor. The parsed descriptor comes from the system cache, or else the file
				// is read and parsed again, and the entry is chosen by the process XPDL id.
				if(scriptDescriptorURL != null && location != null){
					Map<String, ScriptConfig> scriptConfigs = system.getParsedDescriptor(scriptDescriptorURL);
					if(scriptConfigs == null){
						String contents = BxBpelHelpers.readFile(scriptDescriptorURL );
						scriptConfigs = ScriptDescriptorReader.parseDescriptor(contents);
					}
					scriptConfig = scriptConfigs.get(processId);
				}
				// With a configuration and an EMF-capable factory, the expression is compiled
				// against that configuration; otherwise the plain factory is used.
				if(scriptConfig != null && this.scriptExprFactory instanceof ScriptEmfExpressionFactory){
					expression = ((ScriptEmfExpressionFactory) this.scriptExprFactory).newExpression(emulationExpression, scriptConfig);
				}else{
					expression = scriptExprFactory.newExpression(emulationExpression);
				}
				
			}
			
			PmWuId taskId = getPmId(processName, appName, appVersion, moduleName,
					moduleVersion, location);
			
			if (taskId == null) {
				return false;
			}
	
			// The key is definition URI + ':' + location, the form removeTestpoint and
			// hasTestpoint build too.
			String key = new StringBuilder().append(processDefinition.getId()
					.getURI(context)).append(':').append(location).toString();
			((Map) testpoints).put(key, expression);
		}finally{
			Thread.currentThread().setContextClassLoader(currentClassLoader);
		}
		return true;
	}

	/**
	 * Resolves the task the same way addTestpoint does and removes the key. It returns true even
	 * when no testpoint was stored under it.
	 */
	public boolean removeTestpoint(String processName, String location, String appName,
			String appVersion, String moduleName, String moduleVersion) {
		PmProcessDefinition processDefinition = findProcessDefinition(
				processName, appName, appVersion, moduleName, moduleVersion);

		PmWuId taskId = getPmId(processName, appName, appVersion, moduleName,
				moduleVersion, location);
		if (taskId != null) {
			String key = new StringBuilder().append(processDefinition.getId()
					.getURI(context)).append(':').append(location).toString();
			testpoints.remove(key);
			return true;
		} else {
			return false;
		}

	}

	public boolean removeAllTestpoints() {
		testpoints.clear();
		return true;
	}

	/**
	 * Finds the task whose XPDL id equals location, but stores the evaluator under the task's EMF
	 * id. Returns false when no task matches; the module class loader is restored in finally.
	 */
	public boolean addAssertion(String processName, String location, String appName,
			String appVersion, String moduleName, String moduleVersion,
			String assertionExpression, ConditionLanguage conditionLanguage) {
		
		ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		PmProcessDefinition processDefinition = findProcessDefinition(
				processName, appName, appVersion, moduleName, moduleVersion);
		PmModule module = processDefinition.getModule(context);
		ClassLoader moduleClassLoader = system.getClassLoader(module);
		Thread.currentThread().setContextClassLoader(moduleClassLoader);
		try{
			Bundle bundle = system.getBundle(module);
			if(bundle != null){
				OSGiEnabledPackageRegistry.setThreadLocalBundle(bundle);
			}
			PmTask pmTask = null;
	
			List<PmTask> tasks = processDefinition.getTasks(context, null);
			for (PmTask task : tasks) {
				if (location.equals(BxAttributes.XPDL_ID.getValue(context, task))) {
					pmTask = task;
					break;
				}
			}
	
			if(pmTask != null){
				// Only XSLT 1.0 and 2.0 give an evaluator; any other language stores null under
				// the key.
				Expression evaluator = createAssertionEvaluator(conditionLanguage,
						assertionExpression, pmTask, true);
				
				String key = new StringBuilder().append(processDefinition.getId().getURI(context)).append(':').append(BxAttributes.EMF_ID.getValue(context, pmTask)).toString();
				
				assertions.put(key, evaluator);
			} else {
				return false;
			}
		}finally{
			Thread.currentThread().setContextClassLoader(currentClassLoader); 
		}
		return true;
	}

	/**
	 * Resolves the task by EMF id through getPmId and removes the key built from location. It
	 * returns true when the task exists, whether or not an assertion was stored.
	 */
	public boolean removeAssertion(String processName, String location, String appName,
			String appVersion, String moduleName, String moduleVersion) {
		PmProcessDefinition processDefinition = findProcessDefinition(
				processName, appName, appVersion, moduleName, moduleVersion);

		PmWuId taskId = getPmId(processName, appName, appVersion, moduleName,
				moduleVersion, location);
		
		if (taskId != null) {
			String key = new StringBuilder().append(processDefinition.getId()
					.getURI(context)).append(':').append(location).toString();
			assertions.remove(key);
			return true;
		} else {
			return false;
		}
	}

	public boolean removeAllAssertions() {
		assertions.clear();
		assertionInfoList.clear();
		return true;
	}

	/**
	 * A null location selects the root task of the definition; otherwise the first task whose EMF
	 * id equals location. Null is returned when the definition or the task isn't found.
	 */
	private PmWuId getPmId(String processName, String appName, String appVersion,
			String moduleName, String moduleVersion, String location) {
		PmProcessDefinition processDefinition = findProcessDefinition(
				processName, appName, appVersion, moduleName, moduleVersion);
		if (processDefinition == null) {
			return null;
		}

		PmWuId pmId = null;
		if (location != null) {
			List<PmTask> tasks = processDefinition.getTasks(context, null);
			for (PmTask task : tasks) {
				String emfId = (String) BxAttributes.EMF_ID.getValue(context, task);
				if (emfId != null && emfId.equals(location)) {
					pmId = task.getId();
					break;
				}
			}

		} else {
			pmId = processDefinition.getRootTask(context).getId();
		}

		return pmId;
	}

	/**
	 * Same lookup as getPmId but returns the task itself.
	 */
	private PmTask getPmTask(String processName, String appName, String appVersion,
			String moduleName, String moduleVersion, String location) {
		PmProcessDefinition processDefinition = findProcessDefinition(
				processName, appName, appVersion, moduleName, moduleVersion);
		if (processDefinition == null) {
			return null;
		}

		PmTask pmTask = null;
		if (location != null) {
			List<PmTask> tasks = processDefinition.getTasks(context, null);
			for (PmTask task : tasks) {
				String emfId = (String) BxAttributes.EMF_ID.getValue(context, task);
				if (emfId != null && emfId.equals(location)) {
					pmTask = task;
					break;
				}
			}

		} else {
			pmTask = processDefinition.getRootTask(context);
		}

		return pmTask;
	}

	/**
	 * Each link is identified by its source and target EMF ids joined with ':'. Example: from "A"
	 * to "B" is matched by the location "A:B". Returns the first matching link's name, or null.
	 */
	private String getLinkName(String processName, String appName, String appVersion,
			String moduleName, String moduleVersion, String location) {
		PmProcessDefinition processDefinition = findProcessDefinition(
				processName, appName, appVersion, moduleName, moduleVersion);
		if (processDefinition == null) {
			return null;
		}

		String linkName = null;
		String loc = null;
		List<PmLink> links = processDefinition.getLinks(context, null);
		for (PmLink link : links) {
			PmTask fromTask = link.getFromTask(context);
			PmTask toTask = link.getToTask(context);

			loc = new StringBuilder()
					.append(BxAttributes.EMF_ID.getStringValue(context, fromTask))
					.append(":").append(BxAttributes.EMF_ID.getStringValue(context, toTask)).toString();
			if (loc.equals(location)) {
				linkName = link.getName(context);
				break;
			}
		}

		return linkName;
	}

	/**
	 * BOTH and any unmatched or null input map to null. Callers read null as both entry and
	 * return, and add the return-side breakpoints for it.
	 */
	private static PmBreakWhen toPmType(BreakWhen when) {
		if (when == BreakWhen.BOTH) {
			return null;
		} else if (when == BreakWhen.RETURN) {
			return PmBreakWhen.RETURN;
		} else if (when == BreakWhen.ENTRY) {
			return PmBreakWhen.ENTRY;
		}

		return null;
	}

	public String getName() {
		return null;
	}


	/* end of TestManager APIs */

	public void run(String instanceId) {
		try {
			PmProcessInstance instance = (PmProcessInstance) context
					.getObjectFinder().findObject(instanceId);
			if (instance != null) {
				debugger.run(instance);
			}
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "run" }, null, t);
			throw t;
		}
	}

	public void runToActivity(String instanceId, String location) {
		runToActivity(instanceId, location, BreakWhen.ENTRY);
	}

	/**
	 * Sets a one-run breakpoint at the activity and resumes the instance; errors are logged and
	 * rethrown.
	 */
	public void runToActivity(String instanceId, String location, BreakWhen when) {
		try {
			runToTask(instanceId, location , when, true);
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "runToActivity" }, null, t);
			throw t;
		}

	}
	/**
	 * Steps into...
	 * 
	 * @param activityInstanceId
	 *            The ID of the current activity instance.
	 */
	public boolean stepInto(String activityInstanceId) {
		// Returns false when the ID is not a task. For invoke tasks a permanent return breakpoint
		// is added first, so execution stops when the invoke returns; the task URI is recorded
		// before the whole process instance is resumed.
		try {

			PmObject activity = context.getObjectFinder().findObject(
					activityInstanceId);
			if (!(activity instanceof PmTask)) {
				return false;
			}

			PmTask task = (PmTask) activity;

			PmProcessInstance processInstance = (PmProcessInstance) task
					.getProcess(context);

			if (task.isBehaviorInstanceof(context, BxInvokeBehavior.class)) {
				addBreakpointForInvoke(processInstance, task);
			}

			steppingInto.add(task.getId().getURI(context));

			debugger.run(processInstance);
			return true;
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "stepInto" }, null, t);
			throw t;
		}
	}

	public boolean isSteppingInto(PmTask task) {
		return steppingInto.contains(task.getId().getURI(context));
	}

	public void removeStepping(PmTask task) {
		steppingInto.remove(task.getId().getURI(context));
	}

	/**
	 * Steps over...
	 * 
	 * @param instanceId
	 *            The ID of the current process instance.
	 */
	public void stepOver(String instanceId) {
		// Delegates a single step to the kernel; an unknown ID is ignored.
		try {
			PmProcessInstance instance = (PmProcessInstance) context
					.getObjectFinder().findObject(instanceId);
			if (instance != null) {
				debugger.step(instance);
			}

		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "stepOver" }, null, t);
			throw t;
		}
	}

	/**
	 * Steps out...
	 * 
	 * @param instanceId
	 *            The ID of the current process instance.
	 */
	public void stepOut(String instanceId) {
		// Finds the task to return to: the instance's spawner, else the object named by its
		// reply-to id, else the first parent-process task whose state code is 3001. A one-run
		// RETURN breakpoint at that task's EMF id is set in the parent, which also resumes the
		// parent, and then this instance is resumed. When no return task is found nothing happens.
		String location = null;
		PmProcessInstance parent = null;
		PmTask returnTask = null;
		try {
			PmProcessInstance instance = (PmProcessInstance) context
					.getObjectFinder().findObject(instanceId);
			if (instance != null) {
				parent = instance.getParentProcess(context);
				returnTask = (PmTask) instance.getSpawner(context);
				if (returnTask == null) {
					String replyToId = (String) BxAttributes.REPLY_TO_ID
							.getValue(context, instance);
					if (replyToId != null) {
						returnTask = (PmTask) context.getObjectFinder()
						.findObject(replyToId);
					}

				}

				if (returnTask == null && parent != null) {
					List<PmTask> tasks = instance
							.getParentProcess(context).getTasks(context, null);
					for (PmTask task : tasks) {
						if (3001 == task.getState(context)) {
							returnTask = task;
							break;
						}
					}
				}

				location = returnTask == null ? null : (String) BxAttributes.EMF_ID.getValue(context, returnTask);
			}

		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "stepOut" }, null, t);
			throw t;
		}
		
		
		if (location != null) {
			runToActivity(parent.getId().getURI(context), location, BreakWhen.RETURN);
			run(instanceId);
		}
	}

	/**
	 * Suspends...
	 * 
	 * @param instanceId
	 *            The ID of the current process instance.
	 */
	public void suspend(String instanceId) {
		// Suspension is scheduled as a life-cycle action and not applied at once; an unknown ID is
		// ignored.
		try {
			PmProcessInstance instance = (PmProcessInstance) context
					.getObjectFinder().findObject(instanceId);
			if (instance != null) {
				instance.scheduleLifeCycleAction(context,
						PmLifeCycle.Action.SUSPEND,
						null);
			}

		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "suspend" }, null, t);
			throw t;
		}
	}

	/**
	 * Resumes...
	 * 
	 * @param instanceId
	 *            The ID of the current process instance.
	 */
	public void resume(String instanceId) {
		// Scheduled like suspend; an unknown ID is ignored.
		try {
			PmProcessInstance instance = (PmProcessInstance) context
					.getObjectFinder().findObject(instanceId);
			if (instance != null) {
				instance.scheduleLifeCycleAction(context,
						PmLifeCycle.Action.RESUME,
						null);
			}

		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "resume" }, null, t);
			throw t;
		}
	}

	public void stopDebugging() {
		debugger.stopDebugging();
	}

	/**
	 * Inline subprocesses are cancelled before the instance itself, all as scheduled life-cycle
	 * actions.
	 */
	public void terminate(String instanceId) {
		try {
			PmProcessInstance instance = (PmProcessInstance) context
					.getObjectFinder().findObject(instanceId);
			if (instance != null) {
				terminateSubprocesses(instance);
				instance.scheduleLifeCycleAction(context,
						PmLifeCycle.Action.CANCEL,
						null);
			}
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "terminate" }, null, t);
			throw t;
		}
	}

	/**
	 * Depth first: the children of a subprocess are cancelled before the subprocess. Example: A
	 * with inline B, which has inline C, cancels C, then B, and terminate then cancels A. The size
	 * check only avoids a recursive call for an empty child list.
	 */
	private void terminateSubprocesses(PmProcessInstance instance) {
		List<PmProcessInstance> subProcesses = instance.getSubProcesses(
				context, PmProcessInstance.SubProcessType.INLINE);
		for (PmProcessInstance subInstance : subProcesses) {
			List<PmProcessInstance> childSubProcesses = subInstance
					.getSubProcesses(context,
							PmProcessInstance.SubProcessType.INLINE);
			if (childSubProcesses.size() > 0) {
				terminateSubprocesses(subInstance);
			}
			subInstance.scheduleLifeCycleAction(context,
					PmLifeCycle.Action.CANCEL,
					null);
		}
	}

	/* Testmanager and engine callback APIs */


	public boolean hasTestpoint(String processName, String location, String appName,
			String appVersion, String moduleName, String moduleVersion) {
		// True only when the process and task resolve and a non-null expression is stored, so a
		// testpoint saved without a compiled expression reports false here.
		PmProcessDefinition processDefinition = findProcessDefinition(
				processName, appName, appVersion, moduleName, moduleVersion);
		if (processDefinition != null) {
			PmId pmId = getPmId(processName, appName, appVersion, moduleName,
					moduleVersion, location);
			if (pmId != null) {
				String key = new StringBuilder().append(processDefinition.getId().getURI(context)).append(':').append(location).toString();

				if (testpoints.get(key) != null) {
					return  true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The key must already be in the "definitionURI:location" form that addTestpoint stores.
	 */
	public boolean isTestPoint(String key) {
		return testpoints.containsKey(key);
	}

	public Expression getTestPointEvaluator(String key) {
		return testpoints.get(key);
	}

	public boolean isAssertion(String key) {
		return assertions.containsKey(key);
	}

	/**
	 * Always returns false; assertion lookups go through isAssertion and getAssertionEvaluator.
	 */
	public boolean isAssertPoint(String key) {
		
		return false;
	}

	
	/**
	 * Always returns false.
	 */
	public boolean getAssertion(String key){

		return false;
	}
	

	public Expression getAssertionEvaluator(String key) {
		return assertions.get(key);
	
	}

	/**
	 * Walks every module and definition known to the session on each call, without caching. When a
	 * definition has no XPDL id, the module name is used as the process id.
	 */
	public List<ProcessTemplate> getProcessTemplates() {
		try {
			List<ProcessTemplate> result = new ArrayList<ProcessTemplate>();
			List<PmModule> modules = context.getSession().getModuleManager().getModules(context);
			for (PmModule module : modules) {
				List<PmProcessDefinition> processDefs = module.getDefinitions(context);
				for (PmProcessDefinition procDef : processDefs) {
					String processId = (String) BxAttributes.XPDL_ID.getValue(context, procDef);
					String processName = procDef.getName(context);
					String moduleName = module.getName(context);
					String appName = (String) BxAttributes.APP_NAME.getValue(context, module);
					String appVersion = (String) BxAttributes.APP_VERSION.getValue(context, module);
					if(processId==null){
						processId=moduleName;
					}
					String moduleVersion = BxVersionHelper.getVersion(context, module);
					ProcessTemplate processTemplate = new ProcessTemplate(processId,processName,appName,appVersion,moduleName, moduleVersion);
					result.add(processTemplate);
				}
			}
			return result;
		}
		catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "getProcessTemplates" }, null, t);
			throw t;
		}
	}

	 public void cleanProcessInstance(String instanceId){
		 this.processInstances.remove(instanceId);
	 }
	
	/**
	 * Uninstalls the test manager (clearing testpoints and assertions), unregisters the extension
	 * listener and empties both caches. Breakpoints in the kernel are left as they are.
	 */
	public void close() {
		disableTestManager();
		system.unregisterEventListener(this.extListener);
		processInstances.clear();
		processTemplates.clear();
	} 

	/**
	 * With an activity ID, the instance is that task's process and processInstanceId is not used;
	 * without one, processInstanceId is looked up directly. Variables are collected into a map by
	 * name, so later puts replace earlier ones, and the result order follows the HashMap. The
	 * bundle set here is cleared again in finally.
	 */
	public List<Variable> listVariables(String processInstanceId, String activityInstanceId) {
		List<Variable> variables = new ArrayList<Variable>();
		try {
			Map<String, Variable> resultMap = new HashMap<String, Variable>();
			PmTask task = null;
			PmProcessInstance instance = null;

			if (activityInstanceId != null) {
				task = (PmTask) context.getObjectFinder().findObject(activityInstanceId);
				if (task != null) {
					instance = (PmProcessInstance) task.getProcess(context);
				}
			} else {
				instance = (PmProcessInstance) context.getObjectFinder().findObject(processInstanceId);
			}
			if (instance != null) {
				setBundle(instance.getModule(context));
				List<PmAttribute> attributes = instance.getRootTask(context).getAttributes(context, new AttributeFilter());
				if (task != null) {
					// Variables of the nearest enclosing scope are collected first so that they
					// take precedence.
					PmTask scopeTask = getScopeTask(task);
					if (scopeTask != null) {
						BxState.State.findName(scopeTask.getState(context));
						attributes = scopeTask.getAttributes(context,
								new AttributeFilter());

						for (PmAttribute attribute : attributes) {
							resultMap.put(attribute.getName(), createVariable(attribute, scopeTask));	
						}
					}

					attributes = instance.getRootTask(context).getAttributes(
							context, new AttributeFilter());
					attributes.addAll(instance.getAttributes(context, new AttributeFilter()));

					// Root task and instance attributes only fill names that the scope hasn't
					// already supplied.
					for (PmAttribute attribute : attributes) {
						if(!resultMap.containsKey(attribute.getName())){
							resultMap.put(attribute.getName(), createVariable(attribute, instance));	
						}	
					}
					if(system.isBW()){
						
						// A faulted task with fault data gets an extra variable named
						// "__Exception", replacing any variable of that name.
						if (BxAttributes.FAULTED.getBooleanValue(context, task)) {
								BxException bxFault = (BxException) BxAttributes.FAULT.getValue(context, task);
								if(bxFault != null && bxFault.getFaultData() != null){
										Variable variable = createFaultVariable(task,bxFault,bxFault.getFaultData());
										resultMap.put("__Exception", variable);
								}
						} 
										
						PmTask catchTask = getCatchTask(task);

						// Attributes of an enclosing catch task are put without the presence
						// check, so they replace same-named scope or process variables.
						if (catchTask != null) {
							attributes = catchTask.getAttributes(context,
							new AttributeFilter());
							for (PmAttribute attribute : attributes) {
								resultMap.put(attribute.getName(), createVariable(attribute, catchTask));	
							}
							
						}
					}

				} else {
					// Without an activity only the root task's attributes are listed.
					for (PmAttribute attribute : attributes) {
						resultMap.put(attribute.getName(), createVariable(attribute, instance));
					}
				}
			}
			for (Variable var : resultMap.values()) {
				variables.add(var);
			}
			return variables;
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "listVariables" }, null, t);
			throw t;
		}
		finally { resetBundle(); }
			
	}

	/**
	 * Matches on the last EMF id segment, the text after the final '/', starting with "scope" in
	 * any case; an id without '/' is taken whole. Example: "p/Scope1" gives "Scope1", a match. The
	 * climb stops with null once the parent is the root task, so the root itself is never
	 * returned.
	 */
	private PmTask getScopeTask(PmTask task) {
		String emfId = (String) BxAttributes.EMF_ID.getValue(context, task);
		String name = emfId.substring(emfId.lastIndexOf("/") + 1);
		if (name.toLowerCase().startsWith("scope")) {
			return task;
		}
		PmTask parentTask = task.getParent(context);
		if (parentTask == null || parentTask.getParent(context) == null) {
			return null;
		} else {
			return getScopeTask(parentTask);
		}
	}

	/**
	 * Same walk as getScopeTask, matching a last segment that starts with "catch".
	 */
	private PmTask getCatchTask(PmTask task) {
		String emfId = (String) BxAttributes.EMF_ID.getValue(context, task);
		String name = emfId.substring(emfId.lastIndexOf("/") + 1);
		if (name.toLowerCase().startsWith("catch")) {
			return task;
		}
		PmTask parentTask = task.getParent(context);
		if (parentTask == null || parentTask.getParent(context) == null) {
			return null;
		} else {
			return getCatchTask(parentTask);
		}
	}

	/**
	 * Null values and empty lists give a null value string. Otherwise an ecore "CDS" value goes
	 * through the CDS serializer, a list through serializeList, an XML node through the data
	 * environment, and XSD or "java.lang" typed values through toString. Any other type keeps a
	 * null value. Failures are wrapped in a BxException, and the variable records the URI of the
	 * work unit it came from.
	 */
	private Variable createVariable(PmAttribute attribute, PmWorkUnit parent) {
		PmxBpelDataEnv dataEnv = PmxBpelDataEnvManager.getDataEnv(
				context, parent);
		String name = attribute.getName();

		String nameSpace = (String) attribute.getDataType().getTypeName()
				.getSpace();
		String type = attribute.getDataType().getTypeName().getLocalName();
		String value = null; 
		Object attrValue = attribute.getValue();
		
		try {
			if (attrValue != null  && (!(attrValue instanceof List) || ((List)attrValue).size() != 0)) {
				
				if(nameSpace.equals( URI_EMF_ECORE) && type.equals("CDS")){
					value = this.system.getBxCDSserializer().serialize((EObject) attrValue);
				} else if(attrValue instanceof List){
					value = serializeList((List) attrValue, attribute, dataEnv);		
				}	else if (dataEnv.isNode(attrValue) != null) {
					value = dataEnv.serializeNode(attrValue,false);
				} else if(URI_2001_SCHEMA_XSD.equals(nameSpace)){
					value = attrValue.toString();
				} else if("java.lang".equals(nameSpace)){
					value = attrValue.toString();
				}
			} else {
				value = null;
			}
		} catch (Exception e) {
			throw new BxException(
					BxMessageBundle.DATA_SETUP_FAILURE,
					new Object[] { e
							.getCause() }, e, null,
							null, null);
		}
		return new Variable(name, nameSpace, type, value,parent.getId().getURI(context));
	}
	
	/**
	 * Makes the module's bundle the thread-local bundle of OSGiEnabledPackageRegistry when there
	 * is one; public callers clear it again with resetBundle in a finally block.
	 */
	private void setBundle(PmModule module){
		Bundle bundle = system.getBundle(module);
		if(bundle != null){ 
			OSGiEnabledPackageRegistry.setThreadLocalBundle(bundle);
		}
	}
	
	private static void resetBundle(){
		OSGiEnabledPackageRegistry.setThreadLocalBundle(null);
	}
	
	/**
	 * Tasks other than the root that have a non-empty EMF id are sorted by that id in a TreeMap.
	 * Each definition is built in that order and then inserted at index 0, so the result ends up
	 * in reverse id order. A parent is only found if its id sorts before the child's, as "a" does
	 * before "a/b". The template is cached under its key at the end.
	 */
	public List<ActivityDefinition> listActivityDefinitions(String processName, String appName, String appVersion,
			String moduleName, String moduleVersion) {
		try {
			PmProcessDefinition definition = findProcessDefinition(
					processName, appName, appVersion, moduleName, moduleVersion);
			
			String processTemplateKey = new ProcessTemplate("",processName, appName, appVersion, moduleName, moduleVersion).getKeyString();
			
			List<PmTask> tasks = definition.getTasks(context, null);
			// The root is removed from this copy and not from the list the definition returned.
			List<PmTask> tasksTemp = new ArrayList<PmTask>();
			for(PmTask pmTask : tasks){
				tasksTemp.add(pmTask);
			}
			
			PmTask rootTask = definition.getRootTask(context);
			tasksTemp.remove(rootTask);

			TreeMap<String, PmTask> sortedMap = new TreeMap<String, PmTask>();

			String emfId = null;
			for (PmTask task : tasksTemp) {
				emfId = (String) BxAttributes.EMF_ID.getValue(context, task);
				if(emfId == null || "".equals(emfId)){
					continue;
				}
				sortedMap.put(emfId, task);
			}
			List<ActivityDefinition> result = new ArrayList<ActivityDefinition>();
			for (PmTask task : sortedMap.values()) {
				ActivityDefinition activityDefinition = createActivityDefinition(task,result,sortedMap);
				result.add(0,activityDefinition);
				List<PmLink> links = task.getSuccessorLinks(context);
				for (PmLink link : links) {
					// The first control successor of each outgoing link is taken as the link's
					// target.
					PmTask toTask = (PmTask) link.getSuccessors(context, PmControl.class).get(0);
					String linkId = (String) BxAttributes.XPDL_ID.getValue(context, link);
					String name = link.getName(context);
					String toTaskId = (String) BxAttributes.EMF_ID.getValue(context, toTask);
					LinkDefinition ld = new LinkDefinition(activityDefinition, linkId, name, toTaskId);
					activityDefinition.addLinkDefinition(ld );
				}
			}
			processTemplates.put(processTemplateKey,new ProcessTemplateInfo(definition.getId().getURI(context),processName,appName, appVersion, moduleName, moduleVersion));
			return result;
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "listActivityDefinitions" }, null, t);
			throw t;
		}
	}

	/**
	 * Tasks directly under the root get no parent. Otherwise the already-built definitions are
	 * searched for one whose definition key equals the parent's EMF id; if none is found the
	 * definition stays unattached.
	 */
	private ActivityDefinition createActivityDefinition(
			PmTask task, List<ActivityDefinition> result, TreeMap<String, PmTask> sortedMap) {
		
		String name = task.getName(context);

		String emfId = (String) BxAttributes.EMF_ID.getValue(context, task);
		String activityId = (String) BxAttributes.XPDL_ID.getValue(context, task);

		ActivityDefinition activityDefinition = new ActivityDefinition(emfId, name, activityId);
		PmTask parentTask = task.getParent(context);
		if(parentTask == null || parentTask.getParent(context) == null){
			return activityDefinition;
		}
		String parentKey = (String) BxAttributes.EMF_ID.getValue(context, parentTask);
		ActivityDefinition parent = null;
		for(ActivityDefinition ad : result){
			if(ad.getDefinitionKey().equals(parentKey)){
				parent = ad;
				break;
			}
		}
		if(parent != null ){
			parent.addChild(activityDefinition);
			activityDefinition.setParent(parent);
		}
		return activityDefinition;
	}
	/**
	 * Waits 300 ms on the caller's thread before scanning; an interrupt is printed and the scan
	 * goes on. Returns the URI of the first non-root, non-scope, non-flow task whose trimmed state
	 * name equals WAITING in any case, or null when there is none or the instance isn't found.
	 */
	public String getWaitingActivity(String instanceId) {
		PmProcessInstance instance = (PmProcessInstance)context.findObject( instanceId);
		if(instance != null){
			List<PmTask> tasks = instance.getTasks(context, null);
			tasks.remove(instance.getRootTask(context));
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			for (PmTask pmTask : tasks) {
				String id = pmTask.getId().getURI(context);
				String activityEmfId = (String) BxAttributes.EMF_ID.getValue(context, pmTask);
				// Only ordinary activities, neither scope nor flow, can be returned.
				if(isNeitherScopeNorFlow(activityEmfId)){
					String state = BxState.State.findName(pmTask.getState(context));
					// The last six characters of the state name are dropped before the comparison;
					// getActivityStates and onEvent(task) trim the same way.
					state = state.substring(0, state.length() - 6);
					if(state.toUpperCase().equals(BxState.State.WAITING.name())){
						return id;
					}
				}
			}	
		}
		return null;
	}
	
	
	
	/**
	 * Uses the same last-segment rule as getScopeTask. Example: "p/flow2" gives false, "p/Assign"
	 * gives true.
	 */
	private static Boolean isNeitherScopeNorFlow(String activityEmfId){
		String name = activityEmfId.substring(activityEmfId.lastIndexOf("/") + 1);
		if (name.toLowerCase().startsWith("scope")) {
			return false;
		}else if (name.toLowerCase().startsWith("flow")) {
			return false;
		}
		return true;
	}

	/**
	 * Maps each non-root task URI to its trimmed state name; an unknown instance gives an empty
	 * map.
	 */
	private Map<String, String> getActivityStates(String instanceId) {

		try {
			Map<String, String> map = new HashMap<String, String>();
			PmProcessInstance instance = (PmProcessInstance)context.getObjectFinder().findObject(
					instanceId);
			if(instance!=null){
				List<PmTask> tasks = instance.getTasks(context, null);
				tasks.remove(instance.getRootTask(context));
				for (PmTask pmTask : tasks) {
					String id = pmTask.getId().getURI(context);
					String state = BxState.State.findName(pmTask.getState(context));
					state = state.substring(0, state.length() - 6);
					map.put(id, state);
				}
			}

			return map;
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "getActivityStates" }, null, t);
			throw t;
		}
	}
	/**
	 * For a process instance the value goes to the root task, with its type taken from root task
	 * and instance attributes. For a task it goes to the nearest scope task, and false is returned
	 * when there is none. An unknown ID still returns true, and the bundle is cleared in finally.
	 */
	public boolean setVariable(String instanceId, String variableName, Object variableValue) {
		try {
			PmObject object = context.getObjectFinder().findObject(instanceId);
			if (object != null && object instanceof PmWorkUnit) {
				PmWorkUnit workUnit = (PmWorkUnit) object;
				// The data environment comes from the object that was looked up, before workUnit
				// is redirected to the root or scope task.
				PmxBpelDataEnv dataEnv = PmxBpelDataEnvManager.getDataEnv(
						context, workUnit);
				setBundle(workUnit.getModule(context));
				TypeName<String> typeName = null;
				
				if (object instanceof PmProcessInstance) {
					workUnit = ((PmProcessInstance)object).getRootTask(context);
					typeName = getVariableType((PmProcessInstance) object, variableName);
				} else if (object instanceof PmTask){
					workUnit = getScopeTask((PmTask) object);
					if (workUnit == null) {
						return false;
					}
					typeName = getVariableType((PmTask) workUnit, variableName);
				} else {
					return false;
				}
				
				String nameSpace = (String) typeName.getSpace();
				String localName =typeName.getLocalName();
				// A String value for a LIST or CDS_ARRAY type, matched in any case, is taken to be
				// serializeList output and decoded first.
				if(variableValue instanceof String &&  ( localName.toUpperCase().equals("LIST") || localName.toUpperCase().equals("CDS_ARRAY")) ){
					try{
						variableValue = deserializeList((String)variableValue, nameSpace, dataEnv);
					}catch(Throwable e){
						// When decoding fails the error is logged and the undecoded string is
						// written as the value.
						LOG.error((String)null, (String)null, (HashMap)null, e );
					}
				}

				BxVariableHelper.update(context,
						variableName, 
						variableValue, 
						workUnit);

			} 
			return true;
		} catch (RuntimeException t) {
			LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
					new Object[] { "setVariable" }, null, t);
			throw t;
		}
		finally { resetBundle(); }
		
	}

	/**
	 * Returns the type of the first attribute with the name, searching root task attributes before
	 * instance attributes, or null.
	 */
	private TypeName<String> getVariableType(PmProcessInstance instance,
			String variableName) {
		setBundle(instance.getModule(context));
		
		List<PmAttribute> attributes = instance.getRootTask(context).getAttributes(context, new AttributeFilter());
		attributes.addAll(instance.getAttributes(context, new AttributeFilter()));
		
		for (PmAttribute attribute : attributes) {
			if(attribute.getName().equals(variableName)){
				return attribute.getDataType().getTypeName();
			}
		}
		return null;

	}

	/**
	 * Looks only at the scope task's own attributes; null when the name is absent.
	 */
	private TypeName<String> getVariableType(PmTask scopeTask, String variableName) {
		setBundle(scopeTask.getModule(context));
		
		List<PmAttribute> attributes = scopeTask.getAttributes(context, new AttributeFilter());
		for (PmAttribute attribute : attributes) {
			if(attribute.getName().equals(variableName)){
				return attribute.getDataType().getTypeName();
			}
		}
		return null;

	}

	/**
	 * Caches the template under a key that includes its XPDL id and stores the template's own id
	 * as the URI. The handler hears of the registration, and gets a breakpoint cache event, only
	 * after initialize has run.
	 */
	public void registerProcessTemplate(BxProcessDefinition processTemplate) {
        String processName = processTemplate.getName();
        String moduleName = processTemplate.getModule().getName();
        String moduleVersion = processTemplate.getModule().getVersion();
        String appName = processTemplate.getModule().getAppName();
        String appVersion = processTemplate.getModule().getAppVersion();
        
        String processId = (String) BxAttributes.XPDL_ID.getValue(context, processTemplate.getProcessDefinition());
        
        String key = new ProcessTemplate(processId, processName, appName, appVersion, moduleName, moduleVersion).getKeyString();
        
        processTemplates.put(key, 
    			new ProcessTemplateInfo(processTemplate.getId(), processName, appName, appVersion,moduleName,moduleVersion));
        if(hasInitialized){
	        debugEventHandler.handleProcessTemplateRegisteredEvent(processId,
	        		processTemplate.getName(),	appName, appVersion,moduleName,moduleVersion);
	        
	        debugEventHandler.handleBreakpointCacheEvent(processId);
        }

    }
	

		/**
		 * Code 1 is a start: the instance is tracked under its template key and reported with its
		 * parent process and that parent's waiting activity. An instance whose definition URI
		 * matches no cached template is dropped and never tracked. Other codes go out only for
		 * tracked instances, with a state snapshot for suspended, cancelled, completed and failed.
		 * Errors are logged and never propagated.
		 */
		public void onEvent(PmProcessInstance instance, PmLifeCycleEvent event) {
			try {
				String instanceId = instance.getId().getURI(context);
				int eventCode = event.getEventCode();
				Map<String, String> map = new HashMap<String, String>();
				if(eventCode == 32 || eventCode == 16 || eventCode == 64 || eventCode == 2){
					map = getActivityStates(instanceId);
				}
				PmProcessDefinition pmProcessDefinition = instance.getDefinition(context);
				String status = findName(eventCode);
				
				if (eventCode == 1) {
					PmProcessInstance parentInstance = instance.getParentProcess(context);
					String parentProcessId = parentInstance != null ? parentInstance.getId().getURI(context) : null;
					String parentActivityId = null;
					if(parentProcessId != null){
						// getWaitingActivity sleeps 300 ms, so starting a subprocess holds up this
						// callback.
						parentActivityId = getWaitingActivity(parentProcessId);
					}
					String processTemplateKey = this.processInstances.get(instanceId);
					if( processTemplateKey == null){
						ProcessTemplateInfo pti = getProcessTemplateInfo(pmProcessDefinition.getId().getURI(context));
						if (pti == null) {
							return;
						}
						processTemplateKey = new ProcessTemplate(pti.uri, pti.processName,pti.appName, pti.appVersion, pti.moduleName, pti.moduleVersion).getKeyString();
					}
					this.processInstances.put(instanceId,processTemplateKey);
					this.debugEventHandler.handleProcessInstanceCreatedEvent(instanceId, processTemplateKey, status,parentProcessId,parentActivityId);
						
				}else{
					if(this.processInstances.get(instanceId)!=null){
						// String.valueOf gives "null" when the event carries no data.
						this.debugEventHandler.handleProcessInstanceStateChangedEvent(instanceId ,status, String.valueOf((Object) event.getData()), map);
					}
				}
	
			}  catch (Throwable e){
				LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,new Object[] { "onEvent(instance)" }, null, e);
			} 
		}

		/**
		 * Skipped when isBW() holds and no incoming link allows the task to run, for the root
		 * task, and for untracked instances. Multi-instance tasks are reported under their master
		 * id. When the parent is multi-instance the parent's master id is used and its instance
		 * number replaces the token number; tasks directly under the root report a null parent.
		 * Errors are logged and never propagated.
		 */
		public void onEvent(PmTask task, PmModelEvent event, int status) {
				try {
					PmTask parentTask = task.getParent(context);
					if(isBW() && !willRun(task)){
						return;
					}
					
					PmProcessInstance instance = (PmProcessInstance)task.getProcess(context);
					if(parentTask == null){
						return;
					}
					
					String instanceId = instance.getId().getURI(context);
					
					String processTemplateKey = this.processInstances.get(instanceId);
					if(processTemplateKey == null){
						return;	
					}
					
					String activityEmfId = (String) BxAttributes.EMF_ID.getValue(context, task);
					
					String activityInstanceId = null;
					
					if(task instanceof PmMultiInstanceTask){
						activityInstanceId = ((PmMultiInstanceTask)task).getMasterId(context).getURI(context);
					}else{
						activityInstanceId = task.getId().getURI(context);
					}
					
					// The token number is -1 when the task has no token.
					PmToken token = task.getToken(context);
					long tokenNumber = getTokenNumber(token);
					
					String parentInstanceId = null;
					if(parentTask instanceof PmMultiInstanceTask){
						parentInstanceId = ((PmMultiInstanceTask)parentTask).getMasterId(context).getURI(context);
						int instanceNum = ((PmMultiInstanceTask)parentTask).getInstanceNum(context);
						tokenNumber = instanceNum;
					}else if(parentTask.getParent(context) != null){
						parentInstanceId = parentTask.getId().getURI(context);
					}
						
					String state = BxState.State.findName(task.getState(context));
					state = state.substring(0, state.length() - 6);
					String trackId = TrackIdGenerator.getTrackId(task, context); 
					this.debugEventHandler.handleActivityEvent(instanceId, activityEmfId, activityInstanceId, parentInstanceId, state, status, trackId, tokenNumber);
					
					
					
					if(isBW()){
						
						 // For a task in state 5005 the applicable fault handler is found, and
						 // while stepping the process runs to its first descendant that has an
						 // XPDL id.
						 if(task.getState(context) == 5005){
			                    Object fault = BxAttributes.FAULT.getValue(context, task);
			                    
			                    PmTask faultHandler = getFaultHandler(task, task, fault);
			                    if(faultHandler != null){
			                        PmTask firstChild = getNearestChildInstanceof(context, faultHandler);
			                        if(firstChild != null)	{
			              
			                            String location = (String) BxAttributes.EMF_ID.getValue(context, firstChild);
			          
								           if(isStepping()){
							            	    runToFaultHandler(instanceId, location);
							               }
			                        }
			                    }
			                }
						
						// For status 2 the task's variables, plus any fault variables from the
						// event data, are stored in the shared job manager under the activity
						// instance id.
						if(status == 2){
							List<Variable> taskInfoVariable = listVariables(instanceId,activityInstanceId);
							if (event != null && event.getData() != null && event.getData() instanceof BxException){
								BxException bxFault = (BxException) event.getData();
								addFaultVariables(task, bxFault,taskInfoVariable);
								
							}
							manager.addJobActivities(activityInstanceId, taskInfoVariable);
						}
						
					}  
																	

				} catch (Throwable e) {
					LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,new Object[] { "onEvent(task)" }, null, e);
				}

		}

		/**
		 * WSDL messages give one variable per part that has contents. A plain String fault becomes
		 * type "StringExceptionType", and an XsString becomes the fault's local name plus "Type".
		 * Anything else is serialized as an XML node. The contains checks depend on Variable's
		 * equals.
		 */
		private void addFaultVariables(PmTask task, BxException bxFault,
				List<Variable> taskInfoVariables) {
			Variable variable;
			Object object = bxFault.getFaultData();
			if(object != null){
				variable = null;
				if(object instanceof PmxWSDLMessage){
					
					List<PmxWSDLMessagePart> partList = ((PmxWSDLMessage)object).getParts();
					
					for (PmxWSDLMessagePart part : partList) {
						
						Object faultData = part.getContents(context, task, true, true);
						
						if(faultData != null){
							variable = createFaultVariable(task, bxFault,faultData);
							if(variable != null && !taskInfoVariables.contains(variable)){
								taskInfoVariables.add(variable);
							}
						}
						
					}

				}else if(object instanceof String ){ 	
					String value = (String)object;
					
					QName qName = bxFault.getQName();
					variable = new Variable(qName.getLocalPart(), qName.getNamespaceURI(),"StringExceptionType", value, bxFault.getSource().getId().getURI(context));
				}else if(object instanceof XsString){
    					QName qName = bxFault.getQName();
    					String type = new StringBuilder(qName.getLocalPart()).append("Type").toString();
    					String serialize = ((XsString)object).castAsString();
    					variable = new Variable(qName.getLocalPart(),qName.getNamespaceURI(),type,serialize,bxFault.getSource().getId().getURI(context));
				} else{
					variable = createFaultVariable(task, bxFault,object);	
				}
				if( variable != null && !taskInfoVariables.contains(variable))
					taskInfoVariables.add(variable);
			}
		}
 
		/**
		 * Only XML node data yields a variable: its type is the node's local name plus "Type", so
		 * "MyFault" gives "MyFaultType". The source URI is that of the fault's source. Non-node
		 * data gives null.
		 */
		private Variable createFaultVariable(PmTask task, BxException bxFault,Object faultData) {
			
			PmxBpelDataEnv dataEnv = PmxBpelDataEnvManager.getDataEnv(
					context, task);		
			PmxDataMessageTypes msgType = dataEnv.isNode(faultData);
			if (msgType != null) {
				PmxSerializer<Object> serializer = dataEnv
						.getSerializerByType(msgType);
				QName qName = serializer.createQName(faultData);
				String type = new StringBuilder(qName.getLocalPart()).append("Type").toString();
				String serialize = serializer.serialize(null, faultData);
				return new Variable(qName.getLocalPart(),qName.getNamespaceURI(),type,serialize,bxFault.getSource().getId().getURI(context));
						
			}
			return null;
		}
		

		/**
		 * The link's target is its first control successor, and multi-instance ends are reported
		 * by master id. Links in untracked instances are ignored, and errors are logged and never
		 * propagated.
		 */
		@Override
		public void onEvent(PmLink link) {

			try {
				PmTask fromTask = link.getFromTask(context);

				PmTask toTask = (PmTask) link.getSuccessors(context, PmControl.class).get(0);

				PmProcessInstance instance = (PmProcessInstance)fromTask.getProcess(context);
				

				String instanceId = instance.getId().getURI(context);

				String processTemplateKey = this.processInstances.get(instanceId);

				if (processTemplateKey == null)	{
					return;
				}

				String name = link.getName(context);
				String linkId = (String) BxAttributes.XPDL_ID.getValue(context, link);
		        
				PmToken token = link.getToken(context);
				long tokenNumber = getTokenNumber(token);
				String trackId = getTrackId(link, context);
				
				String linkInstanceId = link.getId().getURI(context);
				
				String fromId = null;
				if(fromTask instanceof PmMultiInstanceTask){
					fromId = ((PmMultiInstanceTask)fromTask).getMasterId(context).getURI(context);
				}else{
					fromId = fromTask.getId().getURI(context);
				}
				
				String toId = null;
				if(toTask instanceof PmMultiInstanceTask){
					toId = ((PmMultiInstanceTask)toTask).getMasterId(context).getURI(context);
				}else{
					toId = toTask.getId().getURI(context);
				}
					
				this.debugEventHandler.handleLinkEvent(instanceId, linkInstanceId, linkId, name, fromId, toId, trackId, tokenNumber);
			} catch (Throwable e) {
				LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
						new Object[] { "onEvent(link)" }, null, e);
			}
		}
	 
		/**
		 * A link takes its track id from its source task.
		 */
		private static String getTrackId(PmLink link, PmContext context) {
			PmTask fromTask = link.getFromTask(context);
			return TrackIdGenerator.getTrackId(fromTask, context);
		}

		/**
		 * A hit on a root task is not reported: a new thread waits 50 ms and then steps the
		 * instance, which also lets one-run root breakpoints from addTemporaryBreakpoint pass on
		 * their own. For other tasks in tracked instances, the entry event type gives ENTRY and
		 * anything else RETURN. The condition text, or "__null__" when there is none, is passed to
		 * the handler and not evaluated here.
		 */
		@Override
		public void onBreak(final PmTask task, final PmBreakpoint breakpoint, String type) {
			try {
				final PmProcessInstance instance = (PmProcessInstance) task.getProcess(context);
				PmTask parentTask = task.getParent(context);
				
				if(parentTask == null){
					new Thread(new Runnable(){
						public void run(){
							try {
								Thread.sleep(50);
								debugger.step(instance);
							} catch (InterruptedException e) {
								LOG.error((String)null, (String)null, (HashMap)null, e );
							}
							
						}
						
					}).start();
					return;
				}
				String instanceId = instance.getId().getURI(context);
				String processTemplateKey = this.processInstances.get(instanceId);
				if (processTemplateKey == null)	{
					return;
				}
				
				BreakWhen breakWhen = type.equals("com.tibco.bx.eventEntry") ? BreakWhen.ENTRY : BreakWhen.RETURN;
				
				String activityInstanceId = task.getId().getURI(context);
				if(task instanceof PmMultiInstanceTask){
					activityInstanceId = ((PmMultiInstanceTask)task).getMasterId(context).getURI(context);
				}else{
					activityInstanceId = task.getId().getURI(context);
				}
				
				String expr = null;
				BreakpointInfo breakpointInfo = (BreakpointInfo) breakpoint.getAdditionalInfo();
				
				if(breakpointInfo != null && breakpointInfo.conditions != null){
					expr = breakpointInfo.conditions.getExpression();
				}else{
					expr = "__null__";
				}
				this.debugEventHandler.handleBreakpointEvent(activityInstanceId, breakWhen, expr);
			} catch (Throwable e) {
				LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,new Object[] { "onBreak" }, null, e);
			}
		}

		
	/**
	 * Linear scan of the cached templates; the first with an equal URI wins, and HashMap order
	 * decides between duplicates.
	 */
	public ProcessTemplateInfo getProcessTemplateInfo(String uri) {
		for (ProcessTemplateInfo pti : processTemplates.values()) {
			if (pti.uri.equals(uri)) {
				return pti;
			} 
		}
		
		return null;
	}

	/**
	 * Life-cycle event codes are mapped to the status names the handler receives; any other code
	 * gives "unknown".
	 */
	private static String findName(int code) {
		String name = null;
		switch (code) {
		case 1:
			name = "started";
			break;
		case 2:
			name = "suspended";
			break;
		case 4:
			name = "resumed";
			break;
		case 16:
			name = "cancelled";
			break;
		case 32:
			name = "completed";
			break;
		case 64:
			name = "failed";
			break;
		default:
			name = "unknown";
			break;
		}
		return name;
	}

	private static long getTokenNumber(PmToken token) {
		return (token == null) ? -1 : token.getId();
	}

	/**
	 * The key is built with an empty process id. A cached URI that no longer resolves to an object
	 * falls through to a lookup in the system module, whose result replaces the cache entry. Null
	 * is returned when the module or process is not found.
	 */
	private PmProcessDefinition findProcessDefinition(String processName,
			String appName, String appVersion, String moduleName,
			String moduleVersion) {

		ProcessTemplateInfo pti = null;
		String key = new ProcessTemplate("",processName,appName, appVersion, moduleName, moduleVersion).getKeyString();
		
		pti = this.processTemplates.get(key);
		PmProcessDefinition template = null;
		if (pti != null) {
			template = (PmProcessDefinition) context.getObjectFinder().findObject(
					pti.uri);
		}
		// Not cached or no longer found: look it up in the module and cache it.
		if (pti == null || template == null) {
			BxModule module = this.system.getModule(appName, appVersion, moduleName, moduleVersion);
			if (module != null) {
				BxProcessDefinition procDef = module.getProcessDefinition(processName);
				if (procDef != null) {
					pti = new ProcessTemplateInfo(procDef.getId(),processName, appName, appVersion, moduleName, moduleVersion);
					this.processTemplates.put(key,pti);
					template = procDef.getProcessDefinition();
				}
			}
		}
		return template;
	}
	/**
	 * Gives "[item, item]". Strings, EObjects and XML nodes are URL-encoded as UTF-8, so a comma
	 * inside an item becomes "%2C" and can't be mistaken for the ", " separator. Example: "a b"
	 * and "c" give "[a+b, c]". Other objects use toString unencoded, and an empty list gives "[]".
	 */
	private String serializeList(List list, PmAttribute attribute, PmxBpelDataEnv dataEnv) throws IOException{
	   Iterator i = list.iterator();
	    if (! i.hasNext()) {
	        return "[]";
	    }
	    
	    StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (;;) {
		    Object obj = i.next();
		    if (obj instanceof String) {
		    	sb.append( URLEncoder.encode((String)obj,UTF8_ENCODING) );
		    } else if(obj instanceof EObject){
		    	sb.append(URLEncoder.encode(this.system.getBxCDSserializer().serialize((EObject) obj),UTF8_ENCODING));
		    } else if (dataEnv.isNode(obj) != null) {
				sb.append(URLEncoder.encode(dataEnv.serializeNode(obj, false),UTF8_ENCODING));
		    }else{
		    	sb.append(obj.toString());
		    }
		    if (! i.hasNext()) {
		        return sb.append(']').toString();
		    }
		    sb.append(", ");
		}
	}

	/**
	 * The type namespace picks the decoder: ecore items go through the CDS deserializer, non-XSD
	 * items are parsed as XML nodes, and XSD items stay decoded strings. Example: "[a+b, c]" with
	 * the XSD namespace gives "a b" and "c".
	 */
	private List deserializeList(String encodedString, String nameSpace, PmxBpelDataEnv dataEnv) throws ParserConfigurationException, SAXException, IOException{
		List list = new ArrayList();
		// The outer brackets are stripped and the rest is split on ", ". An empty "[]" gives an
		// empty list.
		String[] itemStrs = encodedString.length() == 2 ? new String[0] : encodedString.substring(1, encodedString.length() - 1).split(", ");
		for (int i = 0; i < itemStrs.length; i++){
			Object item = null;
			if(URI_EMF_ECORE.equals(nameSpace)){
				item = this.system.getBxCDSserializer().deserialize(URLDecoder.decode(itemStrs[i],UTF8_ENCODING));
			} else if(!URI_2001_SCHEMA_XSD.equals(nameSpace)){
				item =  dataEnv.getDefaultSerializer().deserializeNode(URLDecoder.decode(itemStrs[i],UTF8_ENCODING));
			} else {
				item = URLDecoder.decode(itemStrs[i],UTF8_ENCODING);
			}
			 
			list.add(item);
		}
		
		return list;
	}

	public void createProcessInstance(BxExtExecServiceAgent agent,
			String serviceName, String operationName, String[] message,
			boolean listenForResponse) {
		// Passes the agent's application and module coordinates through to the management aide.
		this.system.getManagementAide().createProcessInstance(agent.getAppName(), agent.getAppVersion(), agent.getName(), agent.getVersion(), serviceName, operationName, message, listenForResponse);
	}
	
	public String createDirectSubprocess(String appName, String appVersion,
			String moduleName,String moduleVersion, String processName, String input,
			Boolean listenForResponse) {
		return this.system.getManagementAide().createDirectSubprocess(appName, appVersion, moduleName, moduleVersion, processName, input, listenForResponse);
	}

	/**
	 * The exec module is named after the module and process id, so module "M" and process "P" give
	 * "M/DebuggerComponent/P". An existing exec agent under the fixed debugger application is
	 * reused. Otherwise a default context carrying the module's original application name and
	 * version is built, and the agent is created, initialized and started only when asked.
	 */
	public BxExtExecServiceAgent deployBWModule(BxModule module, ProcessTemplate processTemplate, BxExtModuleContext moduleContext,
			boolean start) {
			
    		String moduleName = module.getName();
			String processName = processTemplate.getProcessId();
			String version = processTemplate.getModuleVersion();
			String execModuleName = new StringBuilder().append(moduleName)
					.append("/DebuggerComponent/").append(processName).toString();
			
			BxExtServiceAgent agent = this.system.getExtServiceManager().getServiceAgent(applicationName, applicationVersion, execModuleName, version);
			if (agent instanceof BxExtExecServiceAgent) {
				return (BxExtExecServiceAgent)agent;   
			}
			
			if(moduleContext == null){
				String origAppName = BxAttributes.APP_NAME.getStringValue(context, module.getPmModule());
	    		String origAppVersion = BxAttributes.APP_VERSION.getStringValue(context, module.getPmModule());
				BxProcessInfo info = new BxBWProcessInfoImpl(moduleName,version, processName, origAppName, origAppVersion);
				moduleContext = new BxBWExtModuleContextImpl(info, applicationName, applicationVersion);
			}
			
			
			BxExtExecServiceAgent serviceAgent = this.system.createBWExecModule(execModuleName, version, moduleContext);
			serviceAgent.init();
			if (start) {
				serviceAgent.start();
			}
			return serviceAgent;
	}

	/**
	 * Adds a one-run ENTRY breakpoint on the root task's event 2, with the process name in the
	 * location slot. onBreak answers a root-task hit by stepping the instance automatically.
	 */
	public void addTemporaryBreakpoint(PmProcessDefinition process) {
		PmBreakpointManager breakpointManager = debugger.getBreakpointManager();
		
		BreakpointInfo breakpointInfo = new BreakpointInfo(
			process.getName(context), 
			BxAttributes.APP_NAME.getStringValue(context, process.getModule(context)), 
			BxAttributes.APP_VERSION.getStringValue(context, process.getModule(context)), 
			process.getModule(context).getName(context), 
			BxVersionHelper.getVersion(context, process.getModule(context))
		 );
		PmBreakpoint breakPoint = PmBreakpointFactory.createBreakpoint(
			process.getRootTask(context).getId(), 
			PmObjectEvent.Type.MODEL, 
			2, 
			PmBreakWhen.ENTRY, 
			PmBreakpoint.StopType.ONE_RUN, 
			true);
		breakPoint.setAdditionalInfo(breakpointInfo);
		
		breakpointManager.addBreakpoint(breakPoint);
		
	}
	/**
	 * A task with no incoming links always runs. Otherwise at least one incoming link must be in
	 * state 5101.
	 */
	private boolean willRun(PmTask task){
		boolean willRun = false;
		List<PmLink> links = task.getPredecessorLinks(context);
		if(links.size() == 0){
			return true;
		}
		for (PmLink link : links) {
			if(link.getState(context) == 5101){
				willRun = true;
				break;
			}
		}
		return willRun;
	}
	
	public boolean isClientReady() {
		return isClientReady;
	}

	/**
	 * The flag is only stored and read here.
	 */
	public void setClientReady(boolean isClientReady) {
		this.isClientReady = isClientReady;
	}

	/**
	 * Fixed application context for the debugger's own exec modules; get3partVersion returns the
	 * same version string as getVersion.
	 */
	class BxBWExtAppContextImpl implements BxExtAppContext {

		private String name;
		private String version;

		public BxBWExtAppContextImpl(String name, String version) {
			this.name = name;
			this.version = version;
		}

		@Override
		public String get3partVersion() {
			return version;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getVersion() {
			return version;
		}

		@Override
		public boolean isLibrary() {
			return false;
		}
	}

	/**
	 * Plain holder for the coordinates deployBWModule hands to its default module context.
	 */
	class BxBWProcessInfoImpl implements BxProcessInfo {
		private String moduleName;
		private String moduleVersion;
		private String processName;
		private String applicationName;
		private String applicationVersion;

		public BxBWProcessInfoImpl(String moduleName,
				String moduleVersion, String processName, String applicationName,
				String applicationVersion) {
			this.moduleName = moduleName;
			this.moduleVersion = moduleVersion;
			this.processName = processName;
			this.applicationName = applicationName;
			this.applicationVersion = applicationVersion;
		}

		@Override
		public String getModuleName() {
			return moduleName;
		}

		@Override
		public String getModuleVersion() {
			return moduleVersion;
		}

		@Override
		public String getProcessName() {
			return processName;
		}

		@Override
		public String getAppName() {
			return applicationName;
		}

		@Override
		public String getAppVersion() {
			return applicationVersion;
		}

	}
	
	  /**
	   * When the helper finds no handler, or finds one that contains the original task, the search
	   * moves to the nearest ancestor with fault-handler-host behavior and is retried there. When
	   * no such ancestor remains, the last result is returned, which may be null or a handler
	   * containing the task.
	   */
	  private PmTask getFaultHandler(PmTask task,PmTask originalTask,
	            Object fault){
	        
	        PmTask faultHandler = BxFaultHelper.getFaultHandler(context, task, 
	                fault);
	        
	        if(faultHandler == null || inFaultHandler(faultHandler, originalTask)){
	            PmTask  parent = getNearestParentInstanceof(context, task,BxFaultHandlerHost.class);
	            if(parent != null){
	                return getFaultHandler(parent, originalTask, fault); 
	            }  
	        }
	        	        
	        return faultHandler;
	    }
	    
	    /**
	     * True when the task is anywhere below the handler, not only among its direct children.
	     */
	    private boolean inFaultHandler(PmTask faultHandler, PmTask pmTask) {
	    	
	    	List<PmTask> allTasks = getAllChildTasks(faultHandler);
	    	
	    	return allTasks.contains(pmTask);

		}
	    
	    /**
	     * Collects descendants depth first, each child followed by its own descendants; a null
	     * root gives an empty list.
	     */
	    private List<PmTask> getAllChildTasks(PmTask rootTask){
	    	List<PmTask> allTasks = new ArrayList<PmTask>();
	        if(rootTask != null){
	            List<PmTask> childTasks = rootTask.getChildTasks(context, null);
		    	if(childTasks != null){
		    		allTasks.addAll(childTasks);
		    		for (PmTask pmTask : childTasks) {
		    			allTasks.addAll(getAllChildTasks(pmTask));
					}
		    		return allTasks;
		    	}
	    	}
	    	return allTasks;
	    }
	    
	    /**
	     * The search starts at the parent, so the task itself is never returned; null when no
	     * ancestor matches.
	     */
	    protected PmTask getNearestParentInstanceof(PmContext context,
	            PmTask task, Class<?> clazz){
	        
	         PmTask parent = task.getParent(context);
	         while(parent != null && !parent.isBehaviorInstanceof(context, clazz)){
	                parent = parent.getParent(context);
	                
	            }
	        
	        return parent;
	    }
	    
	    /**
	     * Returns null when the task has no children.
	     */
	    protected PmTask getNearestChildInstanceof(PmContext context, PmTask task) {
	        
	      List<PmTask> children = task.getChildTasks(context, null);
	      for (PmTask child : children) {
	          String xpdlId = (String) BxAttributes.XPDL_ID.getValue(context, child);
	          if(xpdlId != null) {
                  return child;
              }
	          return getNearestChildInstanceof(context, child); // only the first child is followed down
          }
	      return null;
	    }
	    /**
	     * Sets a one-run ENTRY breakpoint without resuming, so the process keeps running or
	     * stepping as it was.
	     */
	    public void runToFaultHandler(String instanceId, String location) {
			try {
				runToTask(instanceId, location, BreakWhen.ENTRY, false);
			} catch (RuntimeException t) {
				LOG.error(BxMessageBundle.DEBUGGER_OPERATION_FAILED,
						new Object[] { "runToFaultHandler" }, null, t);
				throw t;
			}
		}
	 
	    /**
	     * The task is found in the instance's definition by EMF id. A one-run breakpoint is placed
	     * on event 2, plus the return-side codes for BOTH or RETURN, before the instance is
	     * optionally resumed. An unknown instance ID does nothing.
	     */
	    public void runToTask(String instanceId, String location, BreakWhen breakWhen, boolean runProcess) {
			PmProcessInstance processInstance = (PmProcessInstance) context.getObjectFinder().findObject(
					instanceId);
			if (processInstance != null) {

				PmProcessDefinition processDefinition = processInstance.getDefinition(context);
				List<PmTask> tasks = processDefinition.getTasks(context, null);
				PmTask runToTask = null;
				String loc = null;
				for (PmTask task : tasks) {
					loc = (String) BxAttributes.EMF_ID.getValue(context, task);
					if (loc != null && loc.equals(location)) {
						runToTask = task;
						break;
					}
				}

				PmBreakWhen pmWhen = toPmType(breakWhen);

				PmWuId pmId = runToTask.getId();

				PmModule module = processInstance.getModule(context);
				String moduleVersion = BxVersionHelper.getVersion(context,
						module);
				String appName = (String) BxAttributes.APP_NAME.getValue(
						context, module);
				String appVersion = (String) BxAttributes.APP_VERSION.getValue(
						context, module);

				BreakpointInfo breakpointInfo = new BreakpointInfo(loc, appName,
						appVersion, module.getName(context), moduleVersion);

				PmBreakpointManager breakpointManager = debugger
						.getBreakpointManager();

				PmBreakpoint breakPoint = PmBreakpointFactory.createBreakpoint(
						pmId, PmObjectEvent.Type.MODEL, 2, pmWhen,
						PmBreakpoint.StopType.ONE_RUN, true);
				breakPoint.setAdditionalInfo(breakpointInfo);
				breakpointManager.addBreakpoint(breakPoint);

				if (pmWhen == null || pmWhen == PmBreakWhen.RETURN) {
					addBreakpointForReturn(breakpointManager, pmId,
							pmWhen, breakpointInfo,
							PmBreakpoint.StopType.ONE_RUN);
				}
				if (runProcess) {
					debugger.run(processInstance);
				}
			}
		}
	    
	    public boolean isBW(){
	    	return this.system.isBW();
	    }
		public boolean isStepping() {
			return isStepping;
		}

		/**
		 * Calls are ignored unless isBW() is true, so isStepping stays false otherwise.
		 */
		public void setStepping(boolean isStepping) {
			if(isBW())
			 this.isStepping = isStepping;
		}
	
		
		/**
		 * True for a task whose BW_WIRE attribute is false. IDs that are unknown or not tasks give
		 * false.
		 */
		public boolean isExternalReference(String activityInstanceId) {
			PmObject object = context.getObjectFinder().findObject(
					activityInstanceId);
			if(object instanceof PmTask){
				PmTask task = ( PmTask )object;
				return !BxAttributes.BW_WIRE.getBooleanValue(context, task);
			}
			return false;
		}
		
	/**
	 * Clears the store shared by every CoreDebugger through the static manager.
	 */
	public void clearAllProcessInstanceData() {
		CoreDebugger.manager.getAllProcessInstanceData().clear();
	}
	/**
	 * Returns null when no data was recorded for the activity instance.
	 */
	public List<Variable> getProcessInstanceData(String activityInstanceId) {
		return CoreDebugger.manager.getAllProcessInstanceData().get(activityInstanceId);
	}	
	/**
	 * Returns the live map, so changes made through it alter which instances get events.
	 */
	public Map<String, String> getProcessInstances(){
		return this.processInstances;
	}

	 public IDebugEventHandler getDebugEventHandler(){
		 return this.debugEventHandler;
	 }	

	private static final String UTF8_ENCODING = "UTF-8";

	private static final String URI_2001_SCHEMA_XSD = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Compared with an attribute type's namespace to pick CDS serialization and deserialization.
	 */
	private static final String URI_EMF_ECORE = "org.eclipse.emf.ecore";
	
	/**
	 * Only XSLT 1.0 and 2.0 produce an evaluator, built for the task; any other language gives
	 * null.
	 */
	private Expression createAssertionEvaluator(ConditionLanguage lang, String text,
			PmWorkUnit task, boolean extractDocumentElement) {
		Expression evaluator = null;
		if (ConditionLanguage.XSLT10.equals(lang) || ConditionLanguage.XSLT20.equals(lang)) {
			 evaluator = PmxBpelExprFactoryManager.newExpression(context, task, text,true, true,true);
		}
		return evaluator;
	}

	public boolean isTestEnabled() {
		return testFlag;
	}

	public boolean getTesterFlag() {
        return testFlag;
    }

	/**
	 * Clears the collected reports on every call, even when the flag doesn't change.
	 */
	public void setTesterFlag(boolean flag) {
		testFlag = flag;
		assertionInfoList.clear() ; 
	}

	public void collectAssertionReport(String instanceId,
			String processName, String activityName, String assertionStatus, String message) {
		// Appends one result per call; reports accumulate until setTesterFlag or
		// removeAllAssertions.
		AssertionResult assertionInfo= new AssertionResult(instanceId, processName, activityName, assertionStatus, message);
		assertionInfoList.add( assertionInfo);
		
	}	public List<AssertionResult> listReports(){
		// Returns the live list, so callers see later reports and any clearing.
		return this.assertionInfoList;
	}
}
