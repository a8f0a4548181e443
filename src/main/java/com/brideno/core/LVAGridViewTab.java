/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.brideno.core;

public class LVAGridViewTab {

}
