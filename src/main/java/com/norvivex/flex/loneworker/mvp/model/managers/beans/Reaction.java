package com.norvivex.flex.loneworker.mvp.model.managers.beans;

public enum Reaction {

    /**
     * Reaction which reverts emergency. No emergency should be send after it.
     */
    Successful,
    /**
     * Reaction which causes to another emergency.
     */
    Failure
}
