// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.dataexch.bpel.expr;

import com.tibco.bx.core.behaviors.BxVariableHelper;
import com.tibco.expr.core.Expression;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class PmxBpelExprFactoryManager {

	/**
	 * A boolean XPath expression over the work unit's variables ($name); the flags have no effect in
	 * this stand-in.
	 */
	public static Expression newExpression(PmContext context, PmWorkUnit workUnit, final String text,
			boolean flag1, boolean flag2, boolean flag3) {
		return new Expression() {
			public Object evaluate(PmContext context, PmWorkUnit target) {
				final Map<String, Object> variables = BxVariableHelper.getVariables(context, target);
				XPath xpath = XPathFactory.newInstance().newXPath();
				xpath.setXPathVariableResolver((QName name) -> variables.get(name.getLocalPart()));
				try {
					return xpath.evaluate(text, (Object) null, XPathConstants.BOOLEAN);
				} catch (XPathExpressionException e) {
					throw new IllegalArgumentException("XPath " + text + ": " + e.getMessage(), e);
				}
			}
		};
	}
}
