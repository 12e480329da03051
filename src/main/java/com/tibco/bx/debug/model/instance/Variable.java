/*
 * Holds one variable as reported by the engine; all fields are final. Two reports equal each other
 * only if name, namespace, type, value and parent URI all match, so sets and maps of these see a
 * changed value as a different entry.
 */
package com.tibco.bx.debug.model.instance;

import java.util.Objects;

/**
 * A variable as the engine reports it; parentId is the URI of the work unit that holds it.
 */
public class Variable {

	private final String name;

	private final String namespace;

	private final String type;

	private final String value;

	private final String parentId;

	public Variable(String name, String namespace, String type, String value, String parentId) {
		this.name = name;
		this.namespace = namespace;
		this.type = type;
		this.value = value;
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getParentId() {
		return parentId;
	}

	/**
	 * Compares all five fields null-safely with Objects.equals, so two variables with every field
	 * null are equal. The instanceof test also accepts subclasses.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Variable)) {
			return false;
		}
		Variable other = (Variable) obj;
		// For example, "total" with value "5" and "total" with value "6" in the same work unit are
		// unequal.
		return Objects.equals(name, other.name) && Objects.equals(namespace, other.namespace)
				&& Objects.equals(type, other.type) && Objects.equals(value, other.value)
				&& Objects.equals(parentId, other.parentId);
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields as equals, which keeps equal objects in the same hash
		// bucket.
		return Objects.hash(name, namespace, type, value, parentId);
	}
}
