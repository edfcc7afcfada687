/*
 * Stand-in for the Facebook SDK's Response (a sign-in service, not rebuilt).
 */
package com.facebook;

public class Response {
}
