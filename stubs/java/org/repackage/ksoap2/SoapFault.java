// Stands in for ksoap2's org.ksoap2.SoapFault (repackaged): a SOAP Fault received as an exception
package org.repackage.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public String faultstring;

	public SoapFault(String faultstring) {
		super(faultstring);
		this.faultstring = faultstring;
	}
}
