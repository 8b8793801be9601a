package com.calrabex.pursuitapp.android.api;

/**
 * Gson model for one item of the JSON:API "included" list of a single event reply; nothing reads
 * its members.
 */
public class Attachment {
}
