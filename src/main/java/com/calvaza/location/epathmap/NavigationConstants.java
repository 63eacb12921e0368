/*
 * Declares an empty package-private final class with no constants or methods.
 */
package com.calvaza.location.epathmap;

final class NavigationConstants {
}
