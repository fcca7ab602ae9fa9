/*
 * Mutable holder for a single exception, so code can record an error and read it back afterwards.
 */
package com.cylara.utils;

class ErrorHolder {
    Exception error;
}
