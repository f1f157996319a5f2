/*
 * Declares an empty public class with no fields or methods.
 */
package com.github.dalribex.socialapi.facebook;

public class FacebookAPI {}
