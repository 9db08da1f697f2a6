/* Stand-in for Umeng's update SDK: what the update service answers about a new version. */
package com.umeng.update;

public class UpdateResponse {
	public String version;
	public String updateLog;
	public String size;
	public String target_size;
	public String path;
}
