/*
 * Holds each server endpoint as a constant made by appending a path to one base address. The base
 * is read from the system property newss.server when the class loads, with a localhost default.
 * The property must therefore be set before any constant is first used; changing it later has no
 * effect.
 */
package com.belromex.newss.util;

/**
 * 服务器接口地址，全部由系统属性 newss.server 给出的基地址拼成
 */
public class HttpUtil {
	/**
	 * The base must end with a slash, because the paths below are appended without one.
	 */
	public static final String BASE = System.getProperty("newss.server", "http://localhost:8080/");

	public static final String News_Category = BASE + "news/category";
	/**
	 * These end with ? so callers append query parameters directly, and the share and invite URLs
	 * end with / so an id can be appended.
	 */
	public static final String News_Home = BASE + "news/list?";
	public static final String News_next_Pull = BASE + "news/pull?";
	public static final String ShareURL = BASE + "news/share/";

	public static final String LoginURL = BASE + "user/login";
	public static final String LoginOutURL = BASE + "user/logout";
	public static final String RegisterURL = BASE + "user/register";
	public static final String Register_code = BASE + "user/code";
	public static final String SignURL = BASE + "user/sign";
	public static final String UpdateNiceName = BASE + "user/nicename";
	public static final String UpdateHead = BASE + "user/head";
	public static final String DefaultHeadURL = BASE + "img/head.png";

	public static final String TaskURL = BASE + "task/info";
	public static final String ShakeURL = BASE + "mall/shake";
	public static final String MallURL = BASE + "mall/index.html";
	public static final String Mall_ProductSuccessURL = BASE + "mall/success.html";
	public static final String InvitationURL = BASE + "invite/index.html";
	public static final String InvitationShareURL = BASE + "invite/u/";

	public static final String CheckUpdateURL = BASE + "app/check";
	public static final String HomeURL = BASE;
	public static final String HomeTwoURL = BASE + "index.html";
	public static final String TutorialURL = BASE + "page/tutorial.html";
	public static final String OpinionURL = BASE + "page/opinion.html";
}
