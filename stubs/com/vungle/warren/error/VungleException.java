// Stand-in for the Vungle ads SDK (not served here): the error the ad callbacks receive.
package com.vungle.warren.error;

public class VungleException extends Exception {

    public VungleException(String message) {
        super(message);
    }
}
