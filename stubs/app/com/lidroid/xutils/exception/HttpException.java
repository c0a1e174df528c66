// Stand-in for the xUtils 2 HTTP error: a failed request (no answer, or an HTTP status of 300 or more).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(String detail, Throwable cause) {
		super(detail, cause);
	}
}
