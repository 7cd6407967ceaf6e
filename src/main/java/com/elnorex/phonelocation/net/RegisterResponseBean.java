/*
 * Reply to Register, whose data has no typed shape, so data is a plain Object.
 */
package com.elnorex.phonelocation.net;

public class RegisterResponseBean extends ResponseBaseBean<Object> {
}
