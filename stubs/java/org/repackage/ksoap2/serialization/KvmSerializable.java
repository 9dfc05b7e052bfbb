// Stands in for ksoap2's org.ksoap2.serialization.KvmSerializable (repackaged): an object the parser fills by property
package org.repackage.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {
	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
