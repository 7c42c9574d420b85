/*
 * Declares an empty package-private DebugUtils class with no members.
 */
package org.chromium.arc.ime;

class DebugUtils {}
