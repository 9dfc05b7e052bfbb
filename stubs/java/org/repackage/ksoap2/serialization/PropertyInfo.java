// Stands in for ksoap2's org.ksoap2.serialization.PropertyInfo (repackaged): name, namespace, value and type of a property
package org.repackage.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public String namespace;
	public Object value;
	/**
	 * This starts null here, whereas ksoap2's PropertyInfo starts type at OBJECT_CLASS.
	 */
	public Object type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
