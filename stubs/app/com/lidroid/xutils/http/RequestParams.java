// Stand-in for xUtils 2 RequestParams: form fields of a post, encoded in the charset given.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	private final String charset;
	private final List<String[]> bodyParams = new ArrayList<String[]>();

	public RequestParams(String charset) {
		this.charset = charset;
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	public String getCharset() {
		return charset;
	}

	/** The fields as an application/x-www-form-urlencoded body. */
	public String formBody() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : bodyParams) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p[0], charset)).append('=');
			if (p[1] != null) {
				sb.append(URLEncoder.encode(p[1], charset));
			}
		}
		return sb.toString();
	}
}
