/*
 * Signals, as an IOException, that a requested byte range cannot be served.
 */
package com.prirotra.gloo;

import java.io.IOException;

class RangeNotSatisfiableException extends IOException {


    public RangeNotSatisfiableException(String msg){
        super(msg);
    }
}
