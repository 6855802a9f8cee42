/*
 * Lists the four build kinds the SDK configuration can take.
 */
package com.cmcc.sso.config;

public enum BuildType {
	RELEASE, DEBUG, DEVELOP, TEST
}
