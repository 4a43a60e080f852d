/*
 * Stages of a lazily loaded value: not started, in progress, done.
 */
package com.github.garlatra.gecko.data;

public enum LoadFileStage {
    PRE,
    LOADING,
    FINISHED
}
