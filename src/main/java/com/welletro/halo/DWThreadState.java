/*
 * Names four thread states: not started, running, done and aborted.
 */
package com.welletro.halo;

public enum DWThreadState {
	STATE_NOT_STARTED,
	STATE_RUNNING,
	STATE_DONE,
	STATE_ABORT
}
