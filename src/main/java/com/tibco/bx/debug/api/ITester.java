package com.tibco.bx.debug.api;

import com.tibco.bx.debug.model.test.AssertionResult;

import java.util.List;

/**
 * The testing operations of the process debugger: test points, assertions and their reports.
 */
public interface ITester {

	boolean addTestpoint(String processId, String location, String emulationExpression,
			ConditionLanguage expressionLanguage);

	boolean removeTestpoint(String processId, String location);

	boolean removeAllTestpoints();

	boolean addAssertion(String processId, String location, String assertionExpression,
			ConditionLanguage conditionLanguage);

	boolean removeAssertion(String processId, String location);

	boolean removeAllAssertions();

	void uploadAssertions(List assertionList);

	boolean getTesterFlag();

	void addTesterFlag(boolean flag);

	List<AssertionResult> listReports();
}
