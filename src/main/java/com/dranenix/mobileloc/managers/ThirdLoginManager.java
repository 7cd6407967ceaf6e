/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.dranenix.mobileloc.managers;

public class ThirdLoginManager {
}
