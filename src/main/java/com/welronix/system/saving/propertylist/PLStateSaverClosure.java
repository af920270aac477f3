/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.welronix.system.saving.propertylist;

class PLStateSaverClosure {
}
