/*
 * Stand-in for the Umeng update SDK, which no registry serves: the answer of an update check.
 * With no update server here no newer version is ever known, so it carries nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
