/*
 * Declares a public class with no members.
 */
package com.dalvonix.lib.ui;

public class ImageWithProcess{

}
