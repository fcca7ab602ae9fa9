/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.cylara.utils;

class NetworkProvider {
}
