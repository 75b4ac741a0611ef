package com.belratix;

// One notification kept in the backlog
public class S8Notification {
	public String title;
	public String message;
	public int category;
}
