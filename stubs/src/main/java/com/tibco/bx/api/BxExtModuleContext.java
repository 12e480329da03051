// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api;

import com.tibco.bx.api.services.BxEndpointReference;
import com.tibco.bx.api.services.BxWireEndpointReference;
import com.tibco.bx.core.service.BxReferenceConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

// The context of an exec module; the debugger implements it for the module it deploys.
public interface BxExtModuleContext {

	enum PropertyType {
		MODULE, ENVIRONMENT, SYSTEM
	}

	class VariableDetails {
	}

	BxProcessInfo getProcessTemplateInfo(String processTemplateName);

	Map<String, BxEndpointReference> getReferences(String processName);

	void startService(String serviceName, Set<String> endpointInstances);

	void stopService(String serviceName, Set<String> endpointInstances);

	<B> B getProperty(Class<B> bindingType, String resourceId);

	<B> B getProperty(Class<B> bindingType, String resourceId, String pool);

	Bundle getBundle();

	String getVersion();

	void readyToUndeploy();

	void releaseResources();

	boolean hasProperty(String resourceId);

	ClassLoader getClassLoader();

	String getActivityPropertyName();

	String getProcessPropertyName();

	String getProcessStackPropertyName();

	String getProperty(PropertyType property, String propertyName);

	List<BxWSDLResolver> getWSDLResolvers(String namespace, String processName);

	BxWSDLResolver getWSDLResolver(String processLocation, String namespace, String location);

	List<VariableDetails> getInlineSharedVariables();

	List<VariableDetails> getSharedVariables();

	boolean addSchemaToCache(Object schemaCache, String targetNameSpace, String schemaLocation);

	void addClonedSchemaToCache(Object schemaCache, Object schema);

	Object createSchemaCache(String schemaLocation, boolean lastInWins);

	Object createSchemaCache(String nameSpace);

	boolean isSchemaRegistered(Object schemaCache, String namespace, String location);

	Object getSchemaResolver();

	BxExtAppContext getAppContext();

	boolean isValidationEnabled(boolean errorLoggingEnabled, boolean validationEnabledExtns,
			Boolean isValidationReq);

	String getRuntimeApplicationPropertyName();

	String getRuntimeApplicationVersionPropertyName();

	BxWireEndpointReference createPrivateReference(BxReferenceConfig referenceConfig, String id);

	int getDefaultInvokeTimeout();

	void addSchemaToCache(Object schemaCache, Object schema);

	void onAsyncException(Exception ex);

	String getRuntimeApplicationFullVersionPropertyName();
}
