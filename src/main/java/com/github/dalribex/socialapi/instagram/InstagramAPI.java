/*
 * Declares an empty public class with no fields or methods.
 */
package com.github.dalribex.socialapi.instagram;

public class InstagramAPI {}
