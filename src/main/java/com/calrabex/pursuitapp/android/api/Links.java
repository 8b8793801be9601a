package com.calrabex.pursuitapp.android.api;

/**
 * Gson model for the JSON:API "links" object of a single event reply; nothing reads its members.
 */
public class Links {
}
