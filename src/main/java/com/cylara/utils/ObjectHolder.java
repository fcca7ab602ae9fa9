/*
 * A mutable box holding one Object reference, which code can share and reassign through its single
 * public field.
 */
package com.cylara.utils;

class ObjectHolder {
    public Object value;
}
