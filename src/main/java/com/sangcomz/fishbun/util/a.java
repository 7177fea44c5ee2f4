/*
 * An empty public class with no fields or methods.
 */
package com.sangcomz.fishbun.util;

public class a {
}
