/*
 * Serializable pair of a report ID string and an upload date string.
 */
package com.lorrato.magiclamp.domain;

import java.io.Serializable;

public class GreenPoint implements Serializable{

	private static final long serialVersionUID = 1L;
	public String reportID;
	public String upLoadDate;
	
}
