/*
 * Four translation states, declared as initial, parsing, done and failed.
 */
package com.lorrorix.visualization.enums;

public enum TranslateState {

	INIT,

	PARSING,

	DONE,

	FAILED
}
