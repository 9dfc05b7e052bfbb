// Stands in for kobjects' org.kobjects.base64.Base64 (as bundled with ksoap2): Base64 text of bytes and back
package org.kobjects.base64;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
