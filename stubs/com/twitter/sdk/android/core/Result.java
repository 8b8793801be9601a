/*
 * Stand-in for com.twitter.sdk.android.core.Result (Twitter Kit, not served): the data of a
 * successful request. Nothing in the stand-in succeeds, so none is ever made.
 */
package com.twitter.sdk.android.core;

public class Result<T> {
}
