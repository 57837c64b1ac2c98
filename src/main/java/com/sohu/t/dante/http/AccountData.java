/*
 * Plain holder of account fields, each starting as an empty string instead of null.
 */
package com.sohu.t.dante.http;

public class AccountData {
	public String id = "";
	public String name = "";
	public String icon_url = "";
	public String request_url = "";
	public String status = "";
	public String nick = "";
	
}
