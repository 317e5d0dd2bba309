/*
 * Holds one account's login name, numeric ids, password, IP address with its type, and contact
 * details as a serializable bean with plain getters and setters; nothing is validated or derived.
 */
package com.elviro.vpn.common.type;

import java.io.Serializable;

public class User implements Serializable {

	private String username;
	private Integer uid;
	/**
	 * groupid defaults to 0 and iptype to 4. The four-argument constructor replaces iptype but
	 * leaves groupid at 0, the contact strings empty and uid null.
	 */
	private Integer groupid = 0;
	private String password;
	private String ip;
	private Integer iptype = 4;
	private String email = "";
	private String fullname = "";
	private String address = "";
	private String detail = "";

	public User() {
	}

	/**
	 * Shows only uid and username, leaving the password and the other fields out of the text.
	 */
	public String toString(){
		return "id=" + uid + ",username=" + username;
	}
	
	public User(String username, String password, String ip, Integer iptype) {
		this.username = username;
		this.password = password;
		this.ip = ip;
		this.iptype = iptype;
	}

	/**
	 * Assigns every argument as given, so nulls replace the defaults; a null email, for example,
	 * makes getEmail return null.
	 */
	public User(String username, Integer uid, Integer groupid, String password, String ip, Integer iptype, String email,
			String fullname, String address, String detail) {
		this.username = username;
		this.uid = uid;
		this.groupid = groupid;
		this.password = password;
		this.ip = ip;
		this.iptype = iptype;
		this.email = email;
		this.fullname = fullname;
		this.address = address;
		this.detail = detail;

	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public Integer getGroupid() {
		return groupid;
	}

	public void setGroupid(Integer groupid) {
		this.groupid = groupid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getIptype() {
		return iptype;
	}

	public void setIptype(Integer iptype) {
		this.iptype = iptype;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}
