package com.teltevio.clientcore.synch;

/**
 * "Exception" used to notify that an operation has been cancelled.
 */
class CancelledException extends Exception {

}
