/*
 * Declares an empty package-private interface with no methods or constants.
 */
package com.sollaza.websis.custom;

interface DialogMarker {
}
