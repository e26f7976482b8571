/*
 * Declares an empty final class with no fields or methods.
 */
package com.gartatro.app.sip;

public final class SipManagerKt {
}
