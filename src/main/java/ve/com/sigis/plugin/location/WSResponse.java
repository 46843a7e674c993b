/*
 * Serializable, read-only holder for a web-service reply: a numeric code, two messages, and string
 * arrays of parameters and exceptions. The fixed serialVersionUID keeps serialized forms
 * compatible while the fields stay unchanged.
 */
package ve.com.sigis.plugin.location;

import java.io.Serializable;

public class WSResponse implements Serializable{
	private static final long serialVersionUID = 5392819841359869822L;

	private int code;
	private String message;
	private String httpMessage;
	private String[] params;
	private String[] exceptions;

		public WSResponse() {
		super();
	}

	public int getCode() {
		return code;
	}

	public String getHttpMessage() {
		return httpMessage;
	}

	public String getMessage() {
		return message;
	}

	public String[] getParams() {
		return params;
	}

	public String[] getExceptions() {
		return exceptions;
	}
	
	
}
