/*
 * Declares an empty class with no fields or methods.
 */
package com.veldavia.sinkirupang.p1.common;

public class LoginData {

}
